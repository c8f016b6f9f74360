package org.evnovex.jaf.asynctask.server;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.commons.lang.Validate;
import org.joda.time.LocalDateTime;
import org.evnovex.jaf.app.AppUser;
import org.evnovex.jaf.app.BaseAppContext;
import org.evnovex.jaf.app.BaseUserContext;
import org.evnovex.jaf.asynctask.shared.AsyncTaskEventListener;
import org.evnovex.jaf.asynctask.shared.AsyncTaskInfo;
import org.evnovex.jaf.asynctask.shared.AsyncTaskStatus;
import org.evnovex.jaf.asynctask.shared.event.AbstractAsyncTaskEvent;
import org.evnovex.jaf.asynctask.shared.event.AsyncTaskMessageEvent;
import org.evnovex.jaf.asynctask.shared.event.AsyncTaskProgressEvent;
import org.evnovex.jaf.asynctask.shared.event.AsyncTaskStatusEvent;
import org.evnovex.jaf.asynctask.shared.event.AsyncTaskSubTitleEvent;
import org.evnovex.jaf.lang.AppException;
import org.evnovex.jaf.lang.CollectionUtilsEx;
import org.evnovex.jaf.lang.ExecutionMessage;
import org.evnovex.jaf.lang.LogicUtils;
import org.evnovex.jaf.spring.exception.ExceptionProcessor;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Async task future.<br>
 * <br>
 * This is a future of an {@link AbstractAsyncTask}. This class is based on a future and provides
 * other additional features.
 * 
 * @param <V>
 *            return value type
 */
public class AsyncTaskFuture<V extends Serializable> extends FutureTask<V> {

	/** Task token. */
	private final String taskToken;

	/** Task info. */
	private final AsyncTaskInfo<V> taskInfo;

	/** Exception processor to process task execution exceptions. */
	private final ExceptionProcessor exceptionProcessor;

	/** Application context. */
	private final BaseAppContext appContext;

	/** User context. */
	private final BaseUserContext<AppUser<? extends Serializable>> userContext;

	/** Authentication. */
	private final Authentication authentication;

	/** Event listeners. */
	private final List<AsyncTaskEventListener> eventListeners;

	/** Event listeners array. */
	private AsyncTaskEventListener[] eventListenersArray;


	/**
	 * Creates an async task future.
	 * 
	 * @param taskToken
	 *            task token
	 * @param taskTitle
	 *            task title
	 * @param callable
	 *            callable
	 * @param autoCleanup
	 *            auto cleanup flag
	 * @param exceptionProcessor
	 *            exception processor to process task execution exceptions
	 */
	AsyncTaskFuture(final String taskToken, final String taskTitle,
			final AbstractAsyncTask<V> callable, final boolean autoCleanup,
			final ExceptionProcessor exceptionProcessor)
	{
		// Supering...
		super(callable);

		// Validations...
		Validate.notNull(taskToken);
		Validate.notNull(taskTitle);

		// Initializing...
		this.taskToken = taskToken;
		this.taskInfo = new AsyncTaskInfo<V>(taskTitle, autoCleanup);
		this.exceptionProcessor = exceptionProcessor;
		// The application, user and security contexts are captured on the submitting thread,
		// because the pool thread that runs the task would not see those thread locals otherwise.
		this.appContext = BaseAppContext.getBaseCurrent();
		this.userContext = BaseUserContext.getBaseCurrent();
		this.authentication = SecurityContextHolder.getContext().getAuthentication();
		// The future is complete except for the callable's binding. setFuture can call prepare()
		// and add listeners, so it must run last.
		this.eventListeners = new ArrayList<AsyncTaskEventListener>();

		// Setting this future...
		callable.setFuture(this);
	}


	/**
	 * Gets task token.
	 * 
	 * @return task token
	 */
	public final String getTaskToken() {
		return this.taskToken;
	}


	/**
	 * Gets task info.
	 * 
	 * @return task info
	 */
	public final AsyncTaskInfo<V> getTaskInfo() {
		return this.taskInfo;
	}


	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("synthetic-access")
	public final void run() {
		// A task cancelled while still queued is not run and keeps its CANCELED status.
		if (isDone())
			return;

		// Processing running status...
		this.taskInfo.setStatus(AsyncTaskStatus.RUNNING);
		this.taskInfo.setStartedAt(new LocalDateTime());

		// ...informing about status change...
		synchronized (this.eventListeners) {
			// The isEmpty check skips creating the event object when nobody listens. fireEvent
			// takes the same lock again, which works because Java monitors are reentrant.
			if (!this.eventListeners.isEmpty())
				fireEvent(new AsyncTaskStatusEvent(this.taskToken, this.taskInfo));
		}

		// Setting thread locals...
		BaseAppContext.setCurrent(this.appContext);
		BaseUserContext.setCurrent(this.userContext);
		// The captured contexts are put on the executing thread only for the duration of
		// super.run(). The finally block clears them so a reused pool thread carries no identity
		// into the next task.
		SecurityContextHolder.getContext().setAuthentication(this.authentication);
		// The running status is fired before the thread locals are set, so listeners receive it
		// without the task's security context.
		try {
			// Supering...
			super.run();
		}
		finally {
			// Clearing thread locals...
			SecurityContextHolder.clearContext();
			BaseUserContext.setCurrent(null);
			BaseAppContext.setCurrent(null);
		}
	}


	/**
	 * Task done. Collects information about the results of task execution.
	 */
	@Override
	@SuppressWarnings("synthetic-access")
	protected final void done() {
		// Collecting...
		this.taskInfo.setFinishedAt(new LocalDateTime());
		// get() does not block here because done() runs only after the task has completed, been
		// cancelled or failed. It converts each outcome into one of the final statuses.
		try {
			// Processing task result...
			this.taskInfo.setResult(get());
			this.taskInfo.setStatus(AsyncTaskStatus.COMPLETED);
		}
		catch (InterruptedException interruptedException) {
			this.taskInfo.setStatus(AsyncTaskStatus.INTERRUPTED);
		}
		catch (CancellationException canellationException) {
			this.taskInfo.setStatus(AsyncTaskStatus.CANCELED);
		}
		catch (ExecutionException executionException) {
			// Getting cause...
			Throwable exception = executionException.getCause();
			// With no exception processor, the raw cause is stored as the task exception.
			if (this.exceptionProcessor != null)
				exception = this.exceptionProcessor.processException(exception, null);

			// Processing task exception...
			this.taskInfo.setException(exception);
			this.taskInfo.setStatus(AsyncTaskStatus.FAILED);
		}


		// ...informing about status change...
		synchronized (this.eventListeners) {
			if (!this.eventListeners.isEmpty())
				fireEvent(new AsyncTaskStatusEvent(this.taskToken, this.taskInfo));
		}
	}


	/**
	 * Sets current sub title.
	 * 
	 * @param subTitle
	 *            sub title
	 */
	@SuppressWarnings("synthetic-access")
	void setSubTitle(final String subTitle) {
		// Validations...
		Validate.notEmpty(subTitle);

		// Processing only different sub title...
		if (!LogicUtils.areEqual(this.taskInfo.getSubTitle(), subTitle)) {
			// Applying...
			this.taskInfo.setSubTitle(subTitle);

			// Informing about sub title changed...
			synchronized (this.eventListeners) {
				// Events fire only for an actual change of subtitle, so repeating the same
				// subtitle sends nothing.
				if (!this.eventListeners.isEmpty())
					fireEvent(new AsyncTaskSubTitleEvent(this.taskToken, subTitle));
			}
		}
	}


	/**
	 * Sets current progress.
	 * 
	 * @param progress
	 *            progress
	 */
	@SuppressWarnings("synthetic-access")
	void setProgress(BigDecimal progress) {
		// Validations...
		Validate.notNull(progress);

		// Processing only different progress...
		if (!LogicUtils.areEqual(this.taskInfo.getProgress(), progress)) {
			// Applying...
			this.taskInfo.setProgress(progress);

			// Informing about progress changed...
			synchronized (this.eventListeners) {
				// Progress equality is checked with LogicUtils.areEqual, so a repeated value such
				// as 50.00 from addWorkDone does not fire an event.
				if (!this.eventListeners.isEmpty())
					fireEvent(new AsyncTaskProgressEvent(this.taskToken, progress));
			}
		}
	}


	/**
	 * Adds message to the task info.
	 * 
	 * @param executionMessage
	 *            execution message, cannot be {@code null}
	 */
	@SuppressWarnings("synthetic-access")
	void addMessage(ExecutionMessage executionMessage) {
		// Validations...
		Validate.notNull(executionMessage);

		// Processing the exception in this message, if any, and create new message with same
		// content but with changed exception to its processed exception...
		{
			Throwable executionMessageException = executionMessage.getException();
			if (executionMessageException != null && this.exceptionProcessor != null) {
				AppException processedExecutionMessageException =
						this.exceptionProcessor.processException(executionMessageException, null);
				// A new message is built only when the processor returned a different exception
				// object; otherwise the caller's message is kept unchanged. The new one keeps the
				// type and time, but its creator is this method.
				if (executionMessageException != processedExecutionMessageException)
					executionMessage =
							new ExecutionMessage(executionMessage.getType(), executionMessage.getText(),
									processedExecutionMessageException, executionMessage.getCreatedAt());
			}
		}

		// Adding message...
		this.taskInfo.addMessage(executionMessage);

		// Informing about message added...
		synchronized (this.eventListeners) {
			if (!this.eventListeners.isEmpty())
				fireEvent(new AsyncTaskMessageEvent(this.taskToken, executionMessage));
		}
	}


	/**
	 * Adds task event listener to this future.
	 * 
	 * @param eventListener
	 *            task event listener
	 */
	public final void addEventListener(final AsyncTaskEventListener eventListener) {
		// Validations...
		Validate.notNull(eventListener);

		// Registering...
		synchronized (this.eventListeners) {
			this.eventListeners.add(eventListener);
			// Dropping the cached array forces fireEvent to rebuild it from the current list.
			this.eventListenersArray = null;
		}
	}


	/**
	 * Removes event listener from this future..
	 * 
	 * @param eventListener
	 *            task event listener
	 */
	public final void removeEventListener(final AsyncTaskEventListener eventListener) {
		// Validations...
		Validate.notNull(eventListener);

		// Unregistering...
		synchronized (this.eventListeners) {
			this.eventListeners.remove(eventListener);
			this.eventListenersArray = null;
		}
	}


	/**
	 * Fires event to all listeners registered with this future.
	 * 
	 * @param taskEvent
	 *            task event
	 */
	private void fireEvent(final AbstractAsyncTaskEvent taskEvent) {
		// Validations...
		Validate.notNull(taskEvent);

		// Synchronized...
		AsyncTaskEventListener[] eventListenersArray;
		// The array is built lazily and reset to null on add or remove, so listeners added or
		// removed during delivery don't change the snapshot being iterated.
		synchronized (this.eventListeners) {
			// Initializing event listeners array...
			if (this.eventListenersArray == null)
				this.eventListenersArray = CollectionUtilsEx.toArray(this.eventListeners,
						AsyncTaskEventListener.class);

			// Getting event listeners array...
			eventListenersArray = this.eventListenersArray;
		}

		// ...propagating event to listeners in not synchronized block to minimize locking time...
		for (final AsyncTaskEventListener eventListener : eventListenersArray)
			eventListener.processEvent(taskEvent);
	}

}
