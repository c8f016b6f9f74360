/*
 * Exercises FsFileManager directly and through FileTransferServiceImpl and FileManagerUtils. The
 * tests cover chunked upload and download, binding of existing files, which tickets may be open on
 * a handle at the same time, the lifecycle of temporary files, and the lock order between cancel
 * and deleteTemp. Each test gets a new manager through the instance field, and a TemporaryFolder
 * holds its plain files. Two tests use reflection to read private maps of AbstractFileManager, one
 * to check it is empty and one to hold its monitor.
 */
package org.evnovex.jaf.files.impl;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.evnovex.jaf.files.FileHandle;
import org.evnovex.jaf.files.FileInfo;
import org.evnovex.jaf.files.FileManagerUtils;
import org.evnovex.jaf.files.FileMode;
import org.evnovex.jaf.files.FileTicket;
import org.joda.time.LocalDateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FsFileManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final FsFileManager fileManager = new FsFileManager();

	/**
	 * Byte i is i * 7 cut to a byte, so a part written at a wrong offset does not compare equal.
	 * For example, byte 37 is 259, which becomes 3.
	 */
	private static byte[] bytes(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i != length; i++) {
			data[i] = (byte) (i * 7);
		}
		return data;
	}

	@Test
	public void chunkedUploadAndDownload() throws Exception {
		FileTransferServiceImpl service = new FileTransferServiceImpl();
		service.setFileManager(fileManager);
		byte[] data = bytes(2500);
		LocalDateTime lastModified = new LocalDateTime(2020, 5, 6, 7, 8, 9);

		FileTicket upload = service.startFileUpload("report.pdf", lastModified, data.length);
		// 2500 bytes go in as parts of 1000, 1000 and 500. Math.min caps the last part at the
		// array's end.
		for (int offset = 0; offset < data.length; offset += 1000) {
			service.uploadFilePart(upload, Arrays.copyOfRange(data, offset, Math.min(offset + 1000, data.length)));
		}
		FileHandle handle = service.finishFileTransfer(upload);
		FileInfo info = service.getFileInfo(handle);
		assertEquals("report.pdf", info.getName());
		assertEquals(2500L, info.getSize());
		assertEquals(lastModified, info.getLastModified());

		FileTicket download = service.startFileDownload(handle);
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] part;
		// An empty part ends the download.
		while ((part = service.downloadFilePart(download, 1000)).length != 0) {
			received.write(part, 0, part.length);
		}
		// The URI is read before finishing, because finishing the last read of an uploaded file
		// unbinds and deletes it.
		String uri = fileManager.getFileUri(handle);
		// The last reader of an uploaded (temporary) file removes it.
		assertNull(service.finishFileTransfer(download));
		assertArrayEquals(data, received.toByteArray());
		assertFalse(new File(uri).exists());
		assertNull(fileManager.getFileHandle(uri));
		// Unbound handles leave no ticket lists behind.
		Field filesTicketsField = AbstractFileManager.class.getDeclaredField("filesTickets");
		filesTicketsField.setAccessible(true);
		assertTrue(((Map<?, ?>) filesTicketsField.get(fileManager)).isEmpty());
	}

	@Test
	public void incompleteUploadIsCanceled() throws Exception {
		final FileTransferServiceImpl service = new FileTransferServiceImpl();
		service.setFileManager(fileManager);
		// 10 bytes are declared but only 4 are written. finish therefore cancels the upload and
		// throws. After that the ticket is gone: another part gives IllegalArgumentException and
		// another finish gives IllegalStateException.
		final FileTicket upload = service.startFileUpload("a.txt", null, 10);
		service.uploadFilePart(upload, bytes(4));
		try {
			service.finishFileTransfer(upload);
			fail();
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("has been canceled"));
		}
		try {
			service.uploadFilePart(upload, bytes(4));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		expectIllegalState(new Callable<Object>() { public Object call() { return service.finishFileTransfer(upload); } });
	}

	@Test
	public void streamsThroughFileManagerUtils() throws Exception {
		// 70000 bytes written to a temporary file are read back with 4096 passed to read.
		byte[] data = bytes(70000);
		FileHandle temp = FileManagerUtils.write(new ByteArrayInputStream(data), fileManager, "t.bin", null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileManagerUtils.read(fileManager, temp, out, 4096);
		assertArrayEquals(data, out.toByteArray());

		File file = folder.newFile("plain.txt");
		// The plain file is bound so it can be written and read through the manager. Unbinding
		// returns its path.
		FileHandle handle = fileManager.bind(file.getPath());
		FileManagerUtils.write(new ByteArrayInputStream("hello".getBytes("UTF-8")), fileManager, handle);
		assertEquals("hello", FileUtils.readFileToString(file, "UTF-8"));
		out.reset();
		FileManagerUtils.read(fileManager, handle, out);
		assertEquals("hello", out.toString("UTF-8"));
		assertEquals(file.getPath(), fileManager.unbind(handle));
		try {
			// A stream that fails on its first read checks that the IOException reaches the caller
			// with its message unchanged.
			FileManagerUtils.write(new InputStream() {
				@Override
				public int read() throws IOException {
					throw new IOException("unreadable");
				}
			}, fileManager, "u.bin", null);
			fail();
		} catch (IOException expected) {
			assertEquals("unreadable", expected.getMessage());
		}
	}

	@Test
	public void ticketRules() throws Exception {
		File file = folder.newFile("f.txt");
		FileUtils.writeStringToFile(file, "old", "UTF-8");
		final FileHandle handle = fileManager.bind(file.getPath());
		final String uri = file.getPath();
		// Binding a path that is already bound is an illegal state.
		expectIllegalState(new Callable<Object>() { public Object call() { return fileManager.bind(uri); } });

		// Two read tickets may be open together. While any read is open, opening for write,
		// unbinding and writing through a read ticket are illegal.
		final FileTicket read1 = fileManager.open(handle, FileMode.READ);
		FileTicket read2 = fileManager.open(handle, FileMode.READ);
		expectIllegalState(new Callable<Object>() { public Object call() throws Exception { return fileManager.open(handle, FileMode.WRITE); } });
		expectIllegalState(new Callable<Object>() { public Object call() { return fileManager.unbind(handle); } });
		expectIllegalState(new Callable<Object>() { public Object call() throws Exception { fileManager.write(read1, bytes(1)); return null; } });
		assertSame(handle, fileManager.close(read1));
		fileManager.cancel(read2);

		// A write ticket excludes reads and reading through it. Canceling it leaves the file's old
		// content.
		final FileTicket write = fileManager.open(handle, FileMode.WRITE);
		expectIllegalState(new Callable<Object>() { public Object call() throws Exception { return fileManager.open(handle, FileMode.READ); } });
		expectIllegalState(new Callable<Object>() { public Object call() throws Exception { return fileManager.read(write, 1); } });
		fileManager.write(write, "new".getBytes("UTF-8"));
		fileManager.cancel(write);
		assertEquals("old", FileUtils.readFileToString(file, "UTF-8"));

		// A temporary file is deleted only once unbound; a canceled one is unbound and deleted at once.
		FileTicket temp = fileManager.createTemp("t.txt", null);
		fileManager.write(temp, bytes(3));
		final FileHandle tempHandle = fileManager.close(temp);
		final String tempUri = fileManager.getFileUri(tempHandle);
		// deleteTemp is refused while the temporary file is still bound, and also after it has
		// been deleted.
		expectIllegalState(new Callable<Object>() { public Object call() throws Exception { fileManager.deleteTemp(tempUri); return null; } });
		fileManager.unbind(tempHandle);
		fileManager.deleteTemp(tempUri);
		assertFalse(new File(tempUri).exists());
		expectIllegalState(new Callable<Object>() { public Object call() throws Exception { fileManager.deleteTemp(tempUri); return null; } });
		FileTicket canceled = fileManager.createTemp("c.txt", null);
		fileManager.cancel(canceled);
		try {
			// A name with "../" is rejected.
			fileManager.createTemp("../escape.txt", null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * A thread inside deleteTemp holds fileHandles and then wants tempFileUris; cancel of a temporary
	 * file must not take them the other way round.
	 */
	@Test(timeout = 10000)
	public void cancelAndDeleteTempKeepOneLockOrder() throws Exception {
		FileTicket unbound = fileManager.createTemp("u.txt", null);
		fileManager.write(unbound, bytes(1));
		String unboundUri = fileManager.unbind(fileManager.close(unbound));
		final FileTicket canceled = fileManager.createTemp("c.txt", null);
		Field fileHandlesField = AbstractFileManager.class.getDeclaredField("fileHandles");
		fileHandlesField.setAccessible(true);
		Thread canceling = new Thread() {
			@Override
			public void run() {
				try {
					fileManager.cancel(canceled);
				} catch (Exception exception) {
					throw new RuntimeException(exception);
				}
			}
		};
		// This thread holds the fileHandles monitor and waits until the cancel thread blocks on a
		// monitor. deleteTemp then runs here and wants tempFileUris. If cancel held tempFileUris
		// before waiting for fileHandles, both threads would wait forever and the timeout would
		// fail the test.
		synchronized (fileHandlesField.get(fileManager)) {
			canceling.start();
			while (canceling.getState() != Thread.State.BLOCKED) {
				Thread.sleep(5);
			}
			fileManager.deleteTemp(unboundUri);
		}
		canceling.join();
		assertFalse(new File(unboundUri).exists());
	}

	/**
	 * fail() throws AssertionError, which this catch does not take, so a call that returns
	 * normally fails the test.
	 */
	private static void expectIllegalState(Callable<?> call) throws Exception {
		try {
			call.call();
			fail();
		} catch (IllegalStateException expected) {
		}
	}
}
