/*
 * Keeps a view in step with asynchronous tasks on a remote server, over one socket that carries
 * Java serialized objects both ways, and sends cancel and cleanup commands for single tasks.
 * connect() starts a daemon thread running run(), and the two hand off through wait/notify on this
 * controller's monitor, so connect() returns only after the socket and streams have been opened or
 * have failed. The reader thread reads events in a loop and passes each to processEvent, which
 * updates taskInfos and queues view changes on the display thread. Each command sent is kept in
 * taskCommands under its command token until a completion event with that token arrives.
 * disconnect() closes the streams to end the read loop, then waits until the reader thread has
 * cleared the thread field.
 */
package org.evnovex.jaf.asynctask.client.swtjface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.Validate;
import org.joda.time.LocalDateTime;
import org.evnovex.jaf.asynctask.shared.AsyncTaskInfo;
import org.evnovex.jaf.asynctask.shared.AsyncTaskStatus;
import org.evnovex.jaf.asynctask.shared.event.AbstractAsyncTaskEvent;
import org.evnovex.jaf.asynctask.shared.event.AsyncTaskInfoEvent;
import org.evnovex.jaf.asynctask.shared.event.AsyncTaskMessageEvent;
import org.evnovex.jaf.asynctask.shared.event.AsyncTaskProgressEvent;
import org.evnovex.jaf.asynctask.shared.event.AsyncTaskStatusEvent;
import org.evnovex.jaf.asynctask.shared.event.AsyncTaskSubTitleEvent;
import org.evnovex.jaf.asynctask.shared.serverpush.AbstractAsyncTaskCommand;
import org.evnovex.jaf.asynctask.shared.serverpush.AsyncTaskCancelCommand;
import org.evnovex.jaf.asynctask.shared.serverpush.AsyncTaskCleanupCommand;
import org.evnovex.jaf.asynctask.shared.serverpush.AsyncTaskCommandCompletionEvent;
import org.evnovex.jaf.swtjface.SwtJfaceUtils;
import org.evnovex.jaf.swtjface.dialogs.ErrorMessages;
import org.springframework.security.core.context.SecurityContextHolder;

public class AsyncTasksController implements Runnable {

	private final AsyncTasksView asyncTasksView;
	private final String host;
	private final int port;
	/**
	 * Task details keyed by task token, filled on the reader thread by info events, read by later
	 * events and by the view through getTaskInfo; the LinkedHashMap keeps arrival order.
	 */
	private final Map<String, AsyncTaskInfo<Serializable>> taskInfos = new LinkedHashMap<String, AsyncTaskInfo<Serializable>>();
	/**
	 * Commands written but not yet confirmed, keyed by command token; processing a completion
	 * event on the display thread removes the matching entry.
	 */
	private final Map<String, AbstractAsyncTaskCommand> taskCommands = new LinkedHashMap<String, AbstractAsyncTaskCommand>();
	private boolean connecting;
	/**
	 * Non-null only from the end of the connect() handshake until the reader thread's final block,
	 * so isConnected() reports on it.
	 */
	private Thread thread;
	/**
	 * Volatile because the read loop checks it outside the monitor.
	 */
	private volatile boolean disconnecting;
	private Socket socket;
	private ObjectInputStream objectInputStream;
	private ObjectOutputStream objectOutputStream;

	public AsyncTasksController(final AsyncTasksView asyncTasksView, final String host, final int port)
			throws IOException {
		Validate.notNull(asyncTasksView);
		this.asyncTasksView = asyncTasksView;
		this.host = host;
		this.port = port;
		asyncTasksView.initialize(this);
	}

	public final synchronized boolean isConnecting() {
		return connecting;
	}

	public final synchronized boolean isConnected() {
		return thread != null;
	}

	public final synchronized boolean isDisconnecting() {
		return disconnecting;
	}

	public final synchronized void connect() {
		// Rejects a second connect while a reader is alive or a connect or disconnect is still
		// running.
		if (isConnecting() || isConnected() || isDisconnecting()) {
			throw new IllegalStateException();
		}
		connecting = true;
		asyncTasksView.removeAllTaskItems();
		asyncTasksView.refreshView();
		try {
			// The thread starts while connect() holds the monitor, so run() blocks on its
			// synchronized block until the wait() below releases it.
			final Thread thread = new Thread(this);
			thread.setDaemon(true);
			thread.start();
			// wait until the reader thread has opened the connection, then let it proceed
			wait();
			// Reached even when opening the socket failed, since run() notifies in a finally
			// block; in that case run()'s outer finally then clears this field again.
			this.thread = thread;
			notify();
		} catch (final Throwable exception) {
			// Wraps InterruptedException and any other failure, because connect() declares no
			// checked exceptions.
			throw new RuntimeException(exception);
		} finally {
			connecting = false;
			asyncTasksView.refreshView();
		}
	}

	@Override
	public final void run() {
		// Set when the loop ended because disconnect() closed the streams, so the exception this
		// causes is not printed.
		boolean disconnected = false;
		try {
			try {
				synchronized (this) {
					try {
						socket = new Socket(host, port);
						// The output stream is created and flushed before the input stream,
						// because the ObjectInputStream constructor blocks until it reads the
						// peer's stream header.
						objectOutputStream = new ObjectOutputStream(socket.getOutputStream());
						objectOutputStream.writeObject(SecurityContextHolder.getContext());
						objectOutputStream.flush();
						objectInputStream = new ObjectInputStream(socket.getInputStream());
					} finally {
						// handshake with connect(): signal it and wait until the thread field is set
						notify();
						// Releases the monitor so connect() can set the thread field, then waits
						// for its notify.
						wait();
					}
				}
				// Left only by a break or by an exception, for example when readObject throws
				// after disconnect() closed the stream.
				while (true) {
					try {
						final AbstractAsyncTaskEvent taskEvent = (AbstractAsyncTaskEvent) objectInputStream.readObject();
						// An event that arrives after a disconnect has begun, or after the view is
						// disposed, is dropped.
						if (disconnecting || asyncTasksView.isDisposed()) {
							break;
						}
						processEvent(taskEvent);
					} catch (final SocketTimeoutException exception) {
						if (disconnecting) {
							break;
						}
					}
				}
			} finally {
				synchronized (this) {
					try {
						// During disconnect() the connection is already closed and that call is
						// waiting, so it is closed here only when the loop ended some other way.
						if (!disconnecting) {
							closeConnection();
						}
					} finally {
						thread = null;
						disconnected = disconnecting;
						// Wakes disconnect(), which waits until the thread field has been cleared.
						notify();
					}
				}
			}
		} catch (final Throwable exception) {
			if (!disconnected) {
				exception.printStackTrace();
			}
		} finally {
			// However the reader ends, the remaining task items are frozen on the display thread;
			// disposal is checked again there because the view may be disposed before the runnable
			// runs.
			if (!asyncTasksView.isDisposed()) {
				SwtJfaceUtils.asyncExec(asyncTasksView.getDisplay(), new Runnable() {
					@Override
					public void run() {
						if (!asyncTasksView.isDisposed()) {
							asyncTasksView.frozeAllTaskItems();
							asyncTasksView.refreshView();
						}
					}
				});
			}
		}
	}

	public final synchronized void disconnect() {
		// When no reader thread is running, nothing happens.
		if (isConnecting() || isDisconnecting()) {
			throw new IllegalStateException();
		}
		if (isConnected()) {
			disconnecting = true;
			asyncTasksView.refreshView();
			try {
				try {
					// Closing the streams makes the reader's blocked readObject throw; wait() then
					// frees the monitor so the reader can run its final block and notify.
					closeConnection();
				} finally {
					wait();
				}
			} catch (final Throwable exception) {
				throw new RuntimeException(exception);
			} finally {
				disconnecting = false;
			}
		}
	}

	/**
	 * The nested finally blocks try every close and set every field to null even when an earlier
	 * close throws; if several closes throw, the last exception propagates.
	 */
	private synchronized void closeConnection() throws IOException {
		try {
			try {
				if (objectInputStream != null) {
					objectInputStream.close();
				}
			} finally {
				objectInputStream = null;
				if (objectOutputStream != null) {
					objectOutputStream.close();
				}
			}
		} finally {
			objectOutputStream = null;
			if (socket != null) {
				try {
					socket.close();
				} finally {
					socket = null;
				}
			}
		}
	}

	/**
	 * Runs on the reader thread; an info event is stored here at once, while every view change is
	 * queued on the display thread.
	 */
	private void processEvent(final AbstractAsyncTaskEvent event) {
		if (!asyncTasksView.isDisposed()) {
			final String taskToken = event.getTaskToken();
			if (event instanceof AsyncTaskInfoEvent) {
				final AsyncTaskInfoEvent asyncTaskInfoEvent = (AsyncTaskInfoEvent) event;
				taskInfos.put(event.getTaskToken(), asyncTaskInfoEvent.getTaskInfo());
				SwtJfaceUtils.asyncExec(asyncTasksView.getDisplay(), new Runnable() {
					@Override
					public void run() {
						if (!asyncTasksView.isDisposed()) {
							asyncTasksView.addTaskItem(taskToken, asyncTaskInfoEvent.isTaskAffectable());
						}
					}
				});
			} else {
				// Looked up when the event is read, so an event for a task without an earlier info
				// event yields null here.
				final AsyncTaskInfo<Serializable> taskInfo = taskInfos.get(taskToken);
				if (event instanceof AsyncTaskCommandCompletionEvent) {
					final AsyncTaskCommandCompletionEvent taskCommandCompletionEvent = (AsyncTaskCommandCompletionEvent) event;
					SwtJfaceUtils.asyncExec(asyncTasksView.getDisplay(), new Runnable() {
						@Override
						public void run() {
							final String commandToken = taskCommandCompletionEvent.getCommandToken();
							// Removing the entry means a repeated completion event for the same
							// token reaches the unknown-token exception below.
							final AbstractAsyncTaskCommand taskCommand = taskCommands.remove(commandToken);
							if (taskCommand != null) {
								final String commandTaskToken = taskCommand.getTaskToken();
								asyncTasksView.unfrozeTaskItem(commandTaskToken);
								// A confirmed cleanup also removes the task's item, while a
								// confirmed cancel only unfreezes it.
								if (taskCommand instanceof AsyncTaskCleanupCommand) {
									asyncTasksView.removeTaskItem(commandTaskToken);
								}
							} else {
								throw new RuntimeException(String.format(
										"Unknown async task command with token '%s' has been received", commandToken));
							}
						}
					});
				} else {
					SwtJfaceUtils.asyncExec(asyncTasksView.getDisplay(), new Runnable() {
						@Override
						public void run() {
							if (!asyncTasksView.isDisposed()) {
								if (event instanceof AsyncTaskMessageEvent) {
									final AsyncTaskMessageEvent taskMessageEvent = (AsyncTaskMessageEvent) event;
									taskInfo.addMessage(taskMessageEvent.getMessage());
								} else if (event instanceof AsyncTaskProgressEvent) {
									final AsyncTaskProgressEvent taskProgressEvent = (AsyncTaskProgressEvent) event;
									taskInfo.setProgress(taskProgressEvent.getProgress());
								} else if (event instanceof AsyncTaskStatusEvent) {
									final AsyncTaskStatusEvent taskStatusEvent = (AsyncTaskStatusEvent) event;
									AsyncTaskStatus taskStatus = taskStatusEvent.getStatus();
									// The status moves only forward in the enum's declaration
									// order: if the current status is the third constant and the
									// event carries the second, it is ignored.
									if (taskInfo.getStatus().ordinal() < taskStatus.ordinal()) {
										taskInfo.setStatus(taskStatus);
									}
									LocalDateTime taskStartedAt = taskStatusEvent.getStartedAt();
									// Each of these values is set only once, and the first
									// non-null value received is kept.
									if ((taskInfo.getStartedAt() == null) && (taskStartedAt != null)) {
										taskInfo.setStartedAt(taskStartedAt);
									}
									LocalDateTime taskFinishedAt = taskStatusEvent.getFinishedAt();
									if ((taskInfo.getFinishedAt() == null) && (taskFinishedAt != null)) {
										taskInfo.setFinishedAt(taskFinishedAt);
									}
									Throwable taskException = taskStatusEvent.getException();
									if ((taskInfo.getException() == null) && (taskException != null)) {
										taskInfo.setException(taskException);
									}
									Serializable taskResult = taskStatusEvent.getResult();
									if ((taskInfo.getResult() == null) && (taskResult != null)) {
										taskInfo.setResult(taskResult);
									}
								} else if (event instanceof AsyncTaskSubTitleEvent) {
									final AsyncTaskSubTitleEvent taskSubTitleEvent = (AsyncTaskSubTitleEvent) event;
									taskInfo.setSubTitle(taskSubTitleEvent.getSubTitle());
								} else {
									throw new RuntimeException(
											"Unknown async task event type: " + event.getClass().toString());
								}
								// Reached after every known event type, so the item shows the
								// updated info.
								asyncTasksView.refreshTaskItem(taskToken);
							}
						}
					});
				}
			}
		}
	}

	AsyncTaskInfo<Serializable> getTaskInfo(final String taskToken) {
		return taskInfos.get(taskToken);
	}

	/**
	 * The item stays frozen until the completion event with this random command token unfreezes
	 * it.
	 */
	void cancel(final String taskToken) {
		asyncTasksView.frozeTaskItem(taskToken);
		try {
			sendCommand(new AsyncTaskCancelCommand(taskToken, UUID.randomUUID().toString()));
		} catch (final IOException exception) {
			asyncTasksView.unfrozeTaskItem(taskToken);
			// The command was not sent, which the user is told.
			ErrorMessages.show(asyncTasksView.getShell(), "Cancel", exception);
		}
	}

	void cleanup(final String taskToken) {
		asyncTasksView.frozeTaskItem(taskToken);
		try {
			sendCommand(new AsyncTaskCleanupCommand(taskToken, UUID.randomUUID().toString()));
		} catch (final IOException exception) {
			asyncTasksView.unfrozeTaskItem(taskToken);
			// The command was not sent, which the user is told.
			ErrorMessages.show(asyncTasksView.getShell(), "Cleanup", exception);
		}
	}

	/**
	 * Called on the caller's thread while the reader uses the input stream; the command is
	 * recorded only after write and flush succeed, so a failed send leaves no pending entry.
	 */
	private void sendCommand(final AbstractAsyncTaskCommand taskCommand) throws IOException {
		objectOutputStream.writeObject(taskCommand);
		objectOutputStream.flush();
		taskCommands.put(taskCommand.getCommandToken(), taskCommand);
	}
}
