/*
 * Stores files on the local file system, where every URI is an absolute path and handles and
 * tickets are random UUID strings. Each temp file gets its own new temp directory, so deleting the
 * file lets the now empty directory be deleted too, and a file name that would resolve outside
 * that directory is refused.
 */
package org.evnovex.jaf.files.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.commons.lang.Validate;
import org.joda.time.LocalDateTime;
import org.evnovex.jaf.files.FileHandle;
import org.evnovex.jaf.files.FileInfo;
import org.evnovex.jaf.files.FileTicket;
import org.evnovex.jaf.io.FileUtilsEx;

public class FsFileManager extends AbstractFileManager {

	private static final String TEMP_FOLDER_PREFIX = "jfm";

	@Override
	public FileInfo getFileInfo(FileHandle handle) {
		Validate.notNull(handle);

		File file = new File(getFileUri(handle));
		// A missing file yields length 0 and a last-modified time of 0.
		return new FileInfo(file.getName(), file.length(),
				new LocalDateTime(file.lastModified()));
	}

	@Override
	protected String createTempFile(String fileName) throws IOException {
		Validate.notNull(fileName);

		File tempDirectory = FileUtilsEx.createTempDirectory(TEMP_FOLDER_PREFIX);
		tempDirectory.deleteOnExit();

		File tempFile = new File(tempDirectory, fileName);
		// Comparing canonical paths rejects names such as "../x" or "a/b" whose file would not sit
		// directly inside the new directory; the directory is removed before throwing.
		File tempFileParent = tempFile.getCanonicalFile().getParentFile();
		if (tempFileParent == null
				|| !tempFileParent.equals(tempDirectory.getCanonicalFile())) {
			tempDirectory.delete();
			throw new IllegalArgumentException(String.format(
					"Invalid file name '%s'", fileName));
		}
		// Registered after its directory, and deleteOnExit runs in reverse order of registration,
		// so the file goes before the directory at exit.
		tempFile.deleteOnExit();

		return tempFile.getAbsolutePath();
	}

	@Override
	protected void deleteTempFile(String fileUri) throws IOException {
		Validate.notNull(fileUri);

		File tempFile = new File(fileUri);
		tempFile.delete();

		File tempDirectory = tempFile.getParentFile();
		if (tempDirectory != null) {
			// Deleting the directory only succeeds once it is empty, which holds after the file
			// above is gone.
			tempDirectory.delete();
		}
	}

	@Override
	protected InputStream openFileInputStream(String fileUri)
			throws IOException {
		Validate.notNull(fileUri);

		return new FileInputStream(new File(fileUri));
	}

	@Override
	protected OutputStream openFileOutputStream(String fileUri)
			throws IOException {
		Validate.notNull(fileUri);

		// FileOutputStream replaces the file's existing content, so close overwrites the target
		// with the buffer.
		return new FileOutputStream(fileUri);
	}

	@Override
	protected FileHandle createFileHandle() {
		return new FileHandle(UUID.randomUUID().toString());
	}

	@Override
	protected FileTicket createFileTicket() {
		return new FileTicket(UUID.randomUUID().toString());
	}

}
