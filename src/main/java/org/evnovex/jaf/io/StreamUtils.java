package org.evnovex.jaf.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang.Validate;

/**
 * Utilitarian class for working with binary streams.
 */
public final class StreamUtils {
	private static final int DEFAULT_BUFFER_SIZE = 1024;

	private StreamUtils() {
	}

	/**
	 * Copies binary data from the specified input stream to the specified
	 * output stream using default size of buffer and returns number of copied
	 * bytes.
	 */
	public static int copy(InputStream inputStream, OutputStream outputStream) throws IOException {
		Validate.notNull(inputStream);
		Validate.notNull(outputStream);

		return copy(inputStream, outputStream, DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Copies binary data from the specified input stream to the specified
	 * output stream using the specified size of buffer and returns number of
	 * copied bytes.
	 */
	public static int copy(InputStream inputStream, OutputStream outputStream, int bufferSize) throws IOException {
		Validate.notNull(inputStream);
		Validate.notNull(outputStream);
		Validate.isTrue(bufferSize > 0);

		return copy(inputStream, outputStream, new byte[bufferSize]);
	}

	/**
	 * Copies binary data from the specified input stream to the specified
	 * output stream using the specified buffer and returns number of copied
	 * bytes.
	 */
	public static int copy(InputStream inputStream, OutputStream outputStream, byte[] buffer) throws IOException {
		Validate.notNull(inputStream);
		Validate.notNull(outputStream);
		Validate.notNull(buffer);
		Validate.isTrue(buffer.length != 0);

		int copied = 0;

		int read;
		// A read may return fewer bytes than the buffer holds, so only the bytes actually read are
		// written. The loop ends only at end of stream, and neither stream is closed here.
		while ((read = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, read);
			copied += read;
		}

		// The count is an int, so copies over Integer.MAX_VALUE bytes overflow it.
		return copied;
	}
}
