/*
 * A file store addressed by URIs and handles. open or createTemp gives a ticket, read and write
 * move data through it, and then close ends it with a handle or cancel abandons it.
 * FileManagerUtils treats an empty array from read as the end of data.
 */
package org.evnovex.jaf.files;

import java.io.IOException;

import org.joda.time.LocalDateTime;

public interface FileManager
{
	FileHandle bind(String fileUri);

	FileHandle getFileHandle(String fileUri);

	String getFileUri(FileHandle fileHandle);

	String unbind(FileHandle fileHandle);

	FileInfo getFileInfo(FileHandle fileHandle);

	FileTicket createTemp(String fileName, LocalDateTime lastModified) throws IOException;

	void deleteTemp(String tempFileUri) throws IOException;

	FileTicket open(FileHandle fileHandle, FileMode fileMode) throws IOException;

	byte[] read(FileTicket fileTicket, int dataLength) throws IOException;

	void write(FileTicket fileTicket, byte[] data) throws IOException;

	void cancel(FileTicket fileTicket) throws IOException;

	FileHandle close(FileTicket fileTicket) throws IOException;
}
