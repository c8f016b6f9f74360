/*
 * Keeps a one-to-one binding between URIs and handles, the tickets open on each handle, and a
 * stream record per ticket, while subclasses supply storage access and id creation through the
 * abstract hooks. A read ticket streams straight from the file; a write ticket fills a local
 * buffer file that is copied onto the target only when close succeeds. Open allows many readers at
 * once, but a write only when no ticket is open, and no read while a writer is open. Files made by
 * createTemp are bound and opened for writing in one step, and are unbound and deleted when their
 * last ticket is cancelled or their last read ticket closes. Nested locks are taken in the order
 * fileUris, filesTickets, streamDatas, tempWriteFileTickets, then fileHandles before tempFileUris.
 */
package org.evnovex.jaf.files.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.joda.time.LocalDateTime;
import org.evnovex.jaf.files.FileHandle;
import org.evnovex.jaf.files.FileManager;
import org.evnovex.jaf.files.FileMode;
import org.evnovex.jaf.files.FileTicket;
import org.evnovex.jaf.io.StreamUtils;

public abstract class AbstractFileManager implements FileManager {

	/**
	 * Prefix for the buffer files that write tickets collect their bytes in.
	 */
	private static final String TEMP_FILE_PREFIX = "jfm";

	/**
	 * Pairs a ticket's open stream with the handle it was opened on, so cancel and close can find
	 * the handle's ticket list from the ticket alone.
	 */
	private static class StreamData<S extends Closeable> {

		private final FileHandle fileHandle;

		private final S stream;

		private final long createdTimeMillis;

		/**
		 * Stays 0 until getStream is first called; because cancel and close also call getStream,
		 * it records the last use.
		 */
		private long accessedTimeMillis;

		public StreamData(FileHandle fileHandle, S stream) {
			Validate.notNull(fileHandle);
			Validate.notNull(stream);

			this.fileHandle = fileHandle;
			this.stream = stream;
			this.createdTimeMillis = System.currentTimeMillis();
		}

		public FileHandle getFileHandle() {
			return fileHandle;
		}

		public S getStream() {
			accessedTimeMillis = System.currentTimeMillis();
			return stream;
		}

		public long getCreatedTimeMillis() {
			return createdTimeMillis;
		}

		public long getAccessedTimeMillis() {
			return accessedTimeMillis;
		}

	}

	private static class InputStreamData extends StreamData<InputStream> {

		public InputStreamData(FileHandle handle, InputStream inputStream) {
			super(handle, inputStream);
		}

	}

	private static class OutputStreamData extends StreamData<OutputStream> {

		/**
		 * Local file that holds everything written through this ticket until close copies it onto
		 * the target.
		 */
		private final File bufferFile;

		public OutputStreamData(FileHandle handle, OutputStream outputStream, File bufferFile) {
			super(handle, outputStream);
			Validate.notNull(bufferFile);

			this.bufferFile = bufferFile;
		}

		public File getBufferFile() {
			return bufferFile;
		}

	}

	/**
	 * Together with fileHandles this forms the binding; bind and unbind change both maps under the
	 * fileUris lock so they stay in step.
	 */
	private final Map<FileHandle, String> fileUris = new HashMap<FileHandle, String>();

	private final Map<String, FileHandle> fileHandles = new HashMap<String, FileHandle>();

	/**
	 * Entry created by bind and removed by unbind; each list is also locked by unbind while its
	 * size is checked.
	 */
	private final Map<FileHandle, List<FileTicket>> filesTickets = new HashMap<FileHandle, List<FileTicket>>();

	private final Map<FileTicket, StreamData<? extends Closeable>> streamDatas = new HashMap<FileTicket, StreamData<? extends Closeable>>();

	/**
	 * Write tickets created by createTemp, with the time to stamp on the file at close; the value
	 * may be null.
	 */
	private final Map<FileTicket, LocalDateTime> tempWriteFileTickets = new HashMap<FileTicket, LocalDateTime>();

	/**
	 * URIs made by createTemp and not yet passed to deleteTemp; cancel and close use it to tell
	 * temp files from bound ordinary files.
	 */
	private final Set<String> tempFileUris = new HashSet<String>();

	@Override
	public FileHandle bind(String fileUri) {
		Validate.notNull(fileUri);

		FileHandle fileHandle;
		synchronized (fileUris) {
			// containsValue scans every binding, so binding the same URI twice is refused rather
			// than replacing the first handle.
			if (fileUris.containsValue(fileUri)) {
				throw new IllegalStateException(
						String.format("File '%s' is already bound", fileUri));
			}

			fileHandle = createFileHandle();
			fileUris.put(fileHandle, fileUri);

			synchronized (fileHandles) {
				fileHandles.put(fileUri, fileHandle);
			}

			synchronized (filesTickets) {
				filesTickets.put(fileHandle, new ArrayList<FileTicket>());
			}
		}

		return fileHandle;
	}

	@Override
	public FileHandle getFileHandle(String fileUri) {
		Validate.notNull(fileUri);

		FileHandle fileHandle;
		// Returns null for an unbound URI, whereas getFileUri throws for an unknown handle.
		synchronized (fileHandles) {
			fileHandle = fileHandles.get(fileUri);
		}

		return fileHandle;
	}

	@Override
	public String getFileUri(FileHandle fileHandle) {
		Validate.notNull(fileHandle);

		String fileUri;
		synchronized (fileUris) {
			fileUri = fileUris.get(fileHandle);
			if (fileUri == null) {
				throw new IllegalStateException(String.format(
						"Unknown file handle '%s'", fileHandle));
			}
		}

		return fileUri;
	}

	@Override
	public String unbind(FileHandle fileHandle) {
		Validate.notNull(fileHandle);

		String fileUri;
		synchronized (fileUris) {
			// Throws for an unknown handle before any map is changed; the fileUris lock is
			// reentrant, so the nested call does not block.
			fileUri = getFileUri(fileHandle);

			synchronized (filesTickets) {
				List<FileTicket> fileTickets = filesTickets.get(fileHandle);

				synchronized (fileTickets) {
					int fileTicketsCount = fileTickets.size();
					// Open tickets must be cancelled or closed first, otherwise their stream
					// records would point at a handle that no longer exists.
					if (fileTicketsCount != 0) {
						throw new IllegalStateException(
								String.format(
										"Could not unbind the file '%s'. There are %d opened tickets, have to be canceled or closed before",
										fileUri, fileTicketsCount));
					}
				}

				filesTickets.remove(fileHandle);
			}

			fileUris.remove(fileHandle);

			synchronized (fileHandles) {
				fileHandles.remove(fileUri);
			}
		}

		return fileUri;
	}

	@Override
	public FileTicket createTemp(String fileName, LocalDateTime lastModified)
			throws IOException {
		Validate.notNull(fileName);

		String tempFileUri = createTempFile(fileName);
		try {
			synchronized (tempFileUris) {
				tempFileUris.add(tempFileUri);
			}

			// The nested tries undo in reverse order: if open throws, the binding is removed
			// first, then the outer catch deletes the file, which deleteTemp only allows once the
			// URI is unbound.
			FileHandle tempFileHandle = bind(tempFileUri);
			try {
				FileTicket tempFileTicket = open(tempFileHandle, FileMode.WRITE);

				synchronized (tempWriteFileTickets) {
					// A null lastModified makes close leave the file's timestamp as the copy set
					// it.
					tempWriteFileTickets.put(tempFileTicket, lastModified);
				}

				return tempFileTicket;
			} catch (IOException exception) {
				unbind(tempFileHandle);

				throw exception;
			}
		} catch (IOException exception) {
			deleteTemp(tempFileUri);

			throw exception;
		}
	}

	@Override
	public void deleteTemp(String tempFileUri) throws IOException {
		Validate.notNull(tempFileUri);

		synchronized (fileHandles) {
			synchronized (tempFileUris) {
				if (!tempFileUris.contains(tempFileUri)) {
					throw new IllegalStateException(String.format(
							"Could not find temporary file with uri '%s'",
							tempFileUri));
				}

				FileHandle fileHandle = fileHandles.get(tempFileUri);
				// Deleting a file that is still bound is refused, so callers unbind before calling
				// this.
				if (fileHandle != null) {
					throw new IllegalStateException(
							String.format(
									"Could not delete temporary file with uri '%s'. It is still binded to file handle '%s'",
									tempFileUri, fileHandle));
				}

				tempFileUris.remove(tempFileUri);

				deleteTempFile(tempFileUri);
			}
		}
	}

	@Override
	public FileTicket open(FileHandle handle, FileMode mode)
			throws IOException {
		Validate.notNull(handle);
		Validate.notNull(mode);

		FileTicket fileTicket;
		synchronized (fileUris) {
			String fileUri = getFileUri(handle);

			synchronized (filesTickets) {
				List<FileTicket> fileTickets = filesTickets.get(handle);

				synchronized (streamDatas) {
					// Example: with two read tickets open, another READ passes and a WRITE throws;
					// with one write ticket open, any mode throws.
					for (FileTicket openedFileTicket : fileTickets) {
						StreamData<? extends Closeable> streamData = streamDatas
								.get(openedFileTicket);

						if (mode == FileMode.WRITE
								|| streamData instanceof OutputStreamData) {
							throw new IllegalStateException(String.format(
									"Could not start %s operation, file %s is in use",
									mode.name(), fileUri));
						}
					}

					StreamData<? extends Closeable> streamData;
					if (mode == FileMode.READ) {
						streamData = new InputStreamData(handle,
								openFileInputStream(fileUri));
					} else {
						// Writes go to a fresh buffer in the default temp directory; deleteOnExit
						// only covers buffers not deleted by cancel or close.
						File bufferFile = File.createTempFile(
								TEMP_FILE_PREFIX, null);
						bufferFile.deleteOnExit();

						streamData = new OutputStreamData(handle,
								new BufferedOutputStream(new FileOutputStream(
										bufferFile)), bufferFile);
					}

					// The ticket is registered only after its stream opened, so a failing open
					// leaves no ticket behind.
					fileTicket = createFileTicket();
					streamDatas.put(fileTicket, streamData);
					fileTickets.add(fileTicket);
				}
			}
		}

		return fileTicket;
	}

	@SuppressWarnings("resource")
	@Override
	public byte[] read(FileTicket fileTicket, int length) throws IOException {
		Validate.notNull(fileTicket);
		Validate.isTrue(length > 0);

		StreamData<? extends Closeable> streamData;
		synchronized (streamDatas) {
			streamData = streamDatas.get(fileTicket);
		}

		Validate.notNull(streamData,
				String.format("File ticket '%s' is unknown", fileTicket));
		if (!(streamData instanceof InputStreamData)) {
			throw new IllegalStateException(
					String.format(
							"Incorrect using of file ticket '%s', it is opened for writing",
							fileTicket));
		}

		InputStreamData inputStreamData = (InputStreamData) streamData;
		InputStream inputStream = inputStreamData.getStream();

		// Loops because one stream read may return fewer bytes than asked; it stops when the
		// buffer is full or at end of stream.
		byte[] buffer = new byte[length];
		int offset = 0;
		while (true) {
			int read = inputStream.read(buffer, offset, length - offset);
			if (read == -1) {
				break;
			}

			offset += read;
			if (offset == length) {
				break;
			}
		}

		byte[] data;
		// Example: length 10 with 4 bytes left returns a 4-byte array; at end of stream it returns
		// an empty array, and a full buffer is returned without copying.
		if (offset == length) {
			data = buffer;
		} else {
			data = new byte[offset];
			if (offset != 0) {
				System.arraycopy(buffer, 0, data, 0, offset);
			}
		}

		return data;
	}

	@Override
	public void write(FileTicket fileTicket, byte[] data) throws IOException {
		Validate.notNull(fileTicket);
		Validate.notNull(data);
		// Empty arrays are rejected here, matching the check in the transfer service.
		Validate.isTrue(data.length != 0);

		StreamData<? extends Closeable> streamData;
		synchronized (streamDatas) {
			streamData = streamDatas.get(fileTicket);
		}

		Validate.notNull(streamData,
				String.format("File ticket '%s' is unknown", fileTicket));
		if (streamData instanceof OutputStreamData) {
			OutputStreamData outputStreamData = (OutputStreamData) streamData;
			OutputStream outputStream = outputStreamData.getStream();
			// Only the buffer file receives the bytes; the target file is untouched until close.
			outputStream.write(data);

			return;
		}

		throw new IllegalStateException(
				String.format(
						"Incorrect using of file ticket '%s', it is opened for reading",
						fileTicket));
	}

	@Override
	public void cancel(FileTicket fileTicket) throws IOException {
		Validate.notNull(fileTicket);

		synchronized (fileUris) {
			synchronized (filesTickets) {
				synchronized (streamDatas) {
					// The record is removed first, so cancelling or closing the same ticket again
					// fails the notNull check.
					StreamData<? extends Closeable> streamData = streamDatas
							.remove(fileTicket);

					Validate.notNull(streamData,
							String.format("File ticket '%s' is unknown",
									fileTicket));
					// The finally chain deletes the buffer and unregisters the ticket even when
					// closing the stream throws.
					try {
						streamData.getStream().close();
					} finally {
						try {
							if (streamData instanceof OutputStreamData) {
								OutputStreamData outputStreamData = (OutputStreamData) streamData;

								File bufferFile = outputStreamData
										.getBufferFile();
								bufferFile.delete();
							}
						} finally {
							FileHandle fileHandle = streamData.getFileHandle();

							List<FileTicket> fileTickets = filesTickets
									.get(fileHandle);

							fileTickets.remove(fileTicket);

							synchronized (tempWriteFileTickets) {
								if (tempWriteFileTickets
										.containsKey(fileTicket)) {
									tempWriteFileTickets.remove(fileTicket);
								}
							}

							// Once the last ticket on a temp file is cancelled, the file is
							// unbound and deleted, so a cancelled upload leaves nothing behind.
							// fileHandles (taken by unbind) is locked before tempFileUris, as
							// in deleteTemp.
							if (fileTickets.isEmpty()) {
								synchronized (fileHandles) {
									synchronized (tempFileUris) {
										// unbind succeeds here because the ticket list was just
										// emptied.
										String fileUri = fileUris.get(fileHandle);

										if (tempFileUris.contains(fileUri)) {
											unbind(fileHandle);

											deleteTemp(fileUri);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public FileHandle close(FileTicket fileTicket) throws IOException {
		Validate.notNull(fileTicket);

		FileHandle fileHandle;
		synchronized (fileUris) {
			synchronized (filesTickets) {
				synchronized (streamDatas) {
					StreamData<? extends Closeable> streamData = streamDatas
							.remove(fileTicket);

					Validate.notNull(streamData,
							String.format("File ticket '%s' is unknown",
									fileTicket));
					fileHandle = streamData.getFileHandle();

					// Stays false if closing the stream throws, which suppresses the copy and the
					// timestamp below.
					boolean streamClosed = false;
					try {
						streamData.getStream().close();
						streamClosed = true;
					} finally {
						String fileUri = fileUris.get(fileHandle);

						synchronized (tempWriteFileTickets) {
							try {
								if (streamData instanceof OutputStreamData) {
									OutputStreamData outputStreamData = (OutputStreamData) streamData;

									File bufferFile = outputStreamData
											.getBufferFile();
									try {
										// A buffer whose stream failed to close may be partial, so
										// the target is left as it was.
										if (streamClosed) {
											InputStream inputStream = new BufferedInputStream(
													new FileInputStream(bufferFile));
											try {
												// The whole buffer is copied onto the target through
												// the subclass's output stream; both streams are
												// closed even if the copy fails.
												OutputStream outputStream = openFileOutputStream(fileUri);
												try {
													StreamUtils.copy(inputStream,
															outputStream);
												} finally {
													outputStream.close();
												}
											} finally {
												inputStream.close();
											}
										}

									} finally {
										bufferFile.delete();
									}

									LocalDateTime lastModified = tempWriteFileTickets
											.get(fileTicket);
									// Only tickets created by createTemp carry a time, and only
									// after a clean close.
									if (streamClosed && lastModified != null) {
										File file = new File(fileUri);

										file.setLastModified(lastModified
												.toDateTime().getMillis());
									}
								}
							} finally {
								List<FileTicket> fileTickets = filesTickets
										.get(fileHandle);

								fileTickets.remove(fileTicket);

								if (tempWriteFileTickets.containsKey(fileTicket)) {
									tempWriteFileTickets.remove(fileTicket);
								}

								// A temp file survives the close of its write ticket so it can be
								// read afterwards; it is removed once its last read ticket closes.
								if (streamData instanceof InputStreamData
										&& fileTickets.isEmpty()) {
									synchronized (fileHandles) {
										synchronized (tempFileUris) {
											if (tempFileUris.contains(fileUri)) {
												unbind(fileHandle);

												deleteTemp(fileUri);

												// A null return tells the caller the handle no
												// longer exists.
												fileHandle = null;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return fileHandle;
	}

	/**
	 * Returns a URI that must be bindable and later accepted by deleteTempFile.
	 */
	protected abstract String createTempFile(String fileName)
			throws IOException;

	protected abstract void deleteTempFile(String fileUri) throws IOException;

	protected abstract InputStream openFileInputStream(String fileUri)
			throws IOException;

	protected abstract OutputStream openFileOutputStream(String fileUri)
			throws IOException;

	/**
	 * Handles and tickets are used as map keys, so each call has to return a distinct value.
	 */
	protected abstract FileHandle createFileHandle();

	protected abstract FileTicket createFileTicket();

}
