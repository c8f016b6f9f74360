/*
 * Transfers files in parts: a start call returns a ticket, parts move through it, and then
 * finishing returns a file handle or cancelling abandons the transfer.
 */
package org.evnovex.jaf.files;

import org.joda.time.LocalDateTime;

public interface FileTransferService
{
	FileInfo getFileInfo(FileHandle fileHandle);

	FileTicket startFileDownload(FileHandle fileHandle);

	FileTicket startFileUpload(String fileName, LocalDateTime lastModified, long size);

	byte[] downloadFilePart(FileTicket fileTicket, int partLength);

	void uploadFilePart(FileTicket fileTicket, byte[] filePart);

	void cancelFileTransfer(FileTicket fileTicket);

	FileHandle finishFileTransfer(FileTicket fileTicket);
}
