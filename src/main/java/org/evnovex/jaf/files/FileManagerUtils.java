/*
 * Copies whole streams into and out of a FileManager in parts. Reading opens a READ ticket, copies
 * each part to the output stream and always closes the ticket. Writing fills either a new temp
 * file or an existing handle, and cancels the ticket on failure. The overloads without a buffer
 * share one static 64 kB buffer and take turns by synchronizing on it.
 */
package org.evnovex.jaf.files;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang.Validate;
import org.joda.time.LocalDateTime;

public class FileManagerUtils
{
	private static final int DEF_PART_LENGTH = 64 * 1024;			// 64 kB
	/**
	 * In this class it is used only inside synchronized(BUFFER), since two copies running at once
	 * would overwrite each other's data.
	 */
	private static final byte[] BUFFER = new byte[DEF_PART_LENGTH];

	private FileManagerUtils()
	{
	}

	// read

	public static void read(final FileManager fileManager,
		final FileHandle fileHandle, final OutputStream outputStream) throws IOException
	{
		Validate.notNull(fileManager);
		Validate.notNull(fileHandle);
		Validate.notNull(outputStream);

		read(fileManager, fileHandle, outputStream, DEF_PART_LENGTH);
	}

	public static void read(final FileManager fileManager,
		final FileHandle fileHandle, final OutputStream outputStream, final int partLength) throws IOException
	{
		Validate.notNull(fileManager);
		Validate.notNull(fileHandle);
		Validate.notNull(outputStream);
		Validate.isTrue(partLength > 0);

		FileTicket fileTicket = fileManager.open(fileHandle, FileMode.READ);
		try
		{
			byte[] part;
			// Parts are requested until an empty array comes back; a short part that is not empty
			// does not end the loop.
			while ((part = fileManager.read(fileTicket, partLength)).length != 0)
			{
				outputStream.write(part);
			}
		}
		finally
		{
			// Closing in finally releases the ticket even when reading or the output stream fails.
			fileManager.close(fileTicket);
		}
	}

	// write

	public static FileHandle write(final InputStream inputStream,
		final FileManager fileManager, final String fileName, final LocalDateTime lastModified) throws IOException
	{
		Validate.notNull(inputStream);
		Validate.notNull(fileManager);
		Validate.notNull(fileName);

		FileHandle fileHandle;
		synchronized (BUFFER /* synchronize on shared buffer */)
		{
			fileHandle = write(inputStream, fileManager, fileName, lastModified, BUFFER);
		}
		return fileHandle;
	}

	public static FileHandle write(final InputStream inputStream,
		final FileManager fileManager, final String fileName, final LocalDateTime lastModified, final byte[] buffer) throws IOException
	{
		Validate.notNull(inputStream);
		Validate.notNull(fileManager);
		Validate.notNull(fileName);
		Validate.notNull(buffer);

		// The handle comes from close, which is reached only after the whole stream has been
		// written.
		FileTicket fileTicket = fileManager.createTemp(fileName, lastModified);
		try
		{
			write(inputStream, fileManager, fileTicket, buffer);
			return fileManager.close(fileTicket);
		}
		catch (Exception exception)
		{
			// A failure while cancelling is dropped, so the exception that is thrown is the
			// original one.
			try
			{
				fileManager.cancel(fileTicket);
			}
			catch (Exception ignore /* suppress exception */ )
			{
			}
			// An I/O failure keeps its declared type.
			if (exception instanceof IOException)
			{
				throw (IOException) exception;
			}
			throw new RuntimeException(exception);
		}
	}

	public static void write(final InputStream inputStream,
		final FileManager fileManager, final FileHandle fileHandle) throws IOException
	{
		Validate.notNull(inputStream);
		Validate.notNull(fileManager);
		Validate.notNull(fileHandle);

		synchronized (BUFFER /* synchronize on shared buffer */)
		{
			write(inputStream, fileManager, fileHandle, BUFFER);
		}
	}

	public static void write(final InputStream inputStream,
		final FileManager fileManager, final FileHandle fileHandle, final byte[] buffer) throws IOException
	{
		Validate.notNull(inputStream);
		Validate.notNull(fileManager);
		Validate.notNull(fileHandle);
		Validate.notNull(buffer);

		FileTicket fileTicket = fileManager.open(fileHandle, FileMode.WRITE);
		try
		{
			write(inputStream, fileManager, fileTicket, buffer);
			fileManager.close(fileTicket);
		}
		catch (Exception exception)
		{
			try
			{
				fileManager.cancel(fileTicket);
			}
			catch (Exception ignore /* suppress exception */)
			{
			}
			// Unlike the temp-file overload, every failure here is rethrown as RuntimeException,
			// IOException included.
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Each pass keeps reading until the buffer is full or the stream ends, because read may return
	 * fewer bytes than asked. With a 65,536-byte buffer and a 150,000-byte stream, the parts are
	 * 65,536, 65,536 and 18,928 bytes. An empty stream writes nothing.
	 */
	private static void write(final InputStream inputStream,
		final FileManager fileManager, final FileTicket fileTicket, final byte[] buffer) throws IOException
	{
		Validate.notNull(inputStream);
		Validate.notNull(fileManager);
		Validate.notNull(fileTicket);
		Validate.notNull(buffer);

		int bufferLength = buffer.length;
		Validate.isTrue(bufferLength > 0);
		int read; // bytes read
		do
		{
			byte[] dataPart; // data part
			int offset = 0; // bytes read (buffer offset)
			while ((read = inputStream.read(buffer, offset, bufferLength - offset)) != -1)
			{
				offset += read;
				// The break leaves read positive, so another pass follows; at the end of the
				// stream that pass reads nothing and writes nothing.
				if (offset == bufferLength)
				{
					break;
				}
			}
			if (offset != 0)
			{
				// A short last part is copied to an exact-length array. A full part hands over the
				// buffer itself, which the next pass overwrites.
				if (offset != bufferLength)
				{
					dataPart = new byte[offset];
					System.arraycopy(buffer, 0, dataPart, 0, offset);
				}
				else
				{
					dataPart = buffer;
				}
				fileManager.write(fileTicket, dataPart);
			}
		}
		while (read != -1);
	}
}
