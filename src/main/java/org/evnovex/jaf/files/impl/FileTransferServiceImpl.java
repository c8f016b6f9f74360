/*
 * Turns the file manager's tickets into size-checked transfers by keeping, per ticket, the number
 * of bytes still expected. Starting a download records the file's current size; starting an upload
 * records the declared size; each part subtracts its length. Finishing closes the ticket only when
 * exactly zero remains, otherwise it cancels it and throws. IOExceptions are rethrown wrapped in
 * RuntimeException, and setFileManager must be called before any other method.
 */
package org.evnovex.jaf.files.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.joda.time.LocalDateTime;
import org.evnovex.jaf.files.FileHandle;
import org.evnovex.jaf.files.FileInfo;
import org.evnovex.jaf.files.FileManager;
import org.evnovex.jaf.files.FileMode;
import org.evnovex.jaf.files.FileTicket;
import org.evnovex.jaf.files.FileTransferService;

public class FileTransferServiceImpl implements FileTransferService {

	/**
	 * Bytes still expected per ticket; goes negative when more than the expected size passes
	 * through.
	 */
	private final Map<FileTicket, Long> transfers = new HashMap<FileTicket, Long>();

	private FileManager fileManager;

	@Override
	public FileInfo getFileInfo(FileHandle fileHandle) {
		Validate.notNull(fileHandle);

		return fileManager.getFileInfo(fileHandle);
	}

	@Override
	public FileTicket startFileDownload(FileHandle fileHandle) {
		Validate.notNull(fileHandle);

		// The size is read before opening, so it is the size the count is checked against at
		// finish.
		FileInfo fileInfo = fileManager.getFileInfo(fileHandle);

		FileTicket fileTicket;
		try {
			fileTicket = fileManager.open(fileHandle, FileMode.READ);
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}

		synchronized (transfers) {
			transfers.put(fileTicket, fileInfo.getSize());
		}

		return fileTicket;
	}

	@Override
	public FileTicket startFileUpload(String fileName,
			LocalDateTime lastModified, long fileSize) {
		Validate.notNull(fileName);
		Validate.isTrue(fileSize >= 0);

		FileTicket fileTicket;
		try {
			fileTicket = fileManager.createTemp(fileName, lastModified);
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}

		synchronized (transfers) {
			transfers.put(fileTicket, fileSize);
		}

		return fileTicket;
	}

	@Override
	public byte[] downloadFilePart(FileTicket ticket, int length) {
		Validate.notNull(ticket);
		Validate.isTrue(length > 0);

		byte[] filePart;
		try {
			filePart = fileManager.read(ticket, length);
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}

		synchronized (transfers) {
			Long left = transfers.get(ticket);
			if (left == null) {
				throw new IllegalStateException(String.format(
						"Illegal file ticket '%s' is specified", ticket));
			}

			// Example: a 10-byte file read in parts of 8 leaves 2, then the second read returns
			// only 2 bytes, leaving 0.
			transfers.put(ticket, left - filePart.length);
		}

		return filePart;
	}

	@Override
	public void uploadFilePart(FileTicket ticket, byte[] data) {
		Validate.notNull(ticket);
		Validate.notNull(data);
		Validate.isTrue(data.length != 0);

		try {
			fileManager.write(ticket, data);
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}

		synchronized (transfers) {
			Long left = transfers.get(ticket);
			if (left == null) {
				throw new IllegalStateException(String.format(
						"Illegal file ticket '%s' is specified", ticket));
			}

			// Example: declared 100, sending 60 and then 50 leaves -10, which finish treats as a
			// failed transfer.
			transfers.put(ticket, left - data.length);
		}
	}

	@Override
	public void cancelFileTransfer(FileTicket ticket) {
		Validate.notNull(ticket);

		try {
			fileManager.cancel(ticket);
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		} finally {
			// The count is dropped even when cancel throws, so the ticket is no longer known to
			// this service.
			synchronized (transfers) {
				transfers.remove(ticket);
			}
		}
	}

	@Override
	public FileHandle finishFileTransfer(FileTicket ticket) {
		Validate.notNull(ticket);

		Long left;
		synchronized (transfers) {
			// Removed before closing, so finishing the same ticket twice fails on the null check.
			left = transfers.remove(ticket);
		}
		if (left == null) {
			throw new IllegalStateException(String.format(
					"Illegal file ticket '%s' is specified", ticket));
		}

		// Example: declared 100 and sent 90 leaves 10, so the ticket is cancelled and the error
		// reports 10 bytes.
		if (left == 0) {
			try {
				return fileManager.close(ticket);
			} catch (IOException exception) {
				throw new RuntimeException(exception);
			}
		} else {
			try {
				fileManager.cancel(ticket);
			} catch (IOException exception) {
				throw new RuntimeException(exception);
			}

			throw new RuntimeException(
					String.format(
							"File transfer of file ticket '%s' is not completed or exceeded (%d bytes) and has been canceled",
							ticket, left));
		}
	}

	public void setFileManager(FileManager fileManager) {
		this.fileManager = fileManager;
	}

}
