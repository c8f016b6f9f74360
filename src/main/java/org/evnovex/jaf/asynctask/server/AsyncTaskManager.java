package org.evnovex.jaf.asynctask.server;

import java.io.Serializable;
import java.math.BigDecimal;

import org.joda.time.LocalDateTime;
import org.evnovex.jaf.asynctask.shared.AsyncTaskEventListener;
import org.evnovex.jaf.asynctask.shared.AsyncTaskInfo;
import org.evnovex.jaf.asynctask.shared.AsyncTaskStatus;
import org.evnovex.jaf.lang.ExecutionMessage;

/**
 * Async task manager main interface.
 */
public interface AsyncTaskManager {

	/**
	 * Adds event listener to the async task manager in order to participate in its events.
	 * 
	 * @param eventListener
	 *            task event listener, cannot be {@code null}
	 */
	void addTaskEventListener(AsyncTaskEventListener eventListener);


	/**
	 * Removes event listener from the async task manager.
	 * 
	 * @param eventListener
	 *            task event listener, cannot be {@code null}
	 */
	void removeTaskEventListener(AsyncTaskEventListener eventListener);


	/**
	 * Submits a task into the manager.
	 * 
	 * @param taskContext
	 *            task context, {@code null} for the default context
	 * @param taskTitle
	 *            title of the task, cannot be empty
	 * @param task
	 *            a task to be executed, cannot be {@code null}
	 * @param autoCleanup
	 *            auto cleanup flag
	 * @return task id to access the {@code task} later
	 */
	String submitTask(String taskContext, String taskTitle, AbstractAsyncTask<? extends Serializable> task,
			boolean autoCleanup);


	/**
	 * Gets tokens of actual tasks.
	 * 
	 * @return task tokens, can be empty
	 */
	String[] getActualTaskTokens();


	/**
	 * Gets task info synchronously. This does not block the caller.
	 * 
	 * @param taskToken
	 *            task token, cannot be {@code null}
	 * @return task info, can be {@code null} if the task with task token passed cannot be found or
	 *         does not exist any more
	 */
	AsyncTaskInfo<Serializable> getTaskInfo(String taskToken);


	/**
	 * Gets task status synchronously. This does not block the caller.
	 * 
	 * @param taskToken
	 *            task token, cannot be {@code null}
	 * @return task status, can be {@code null} if the task with task token passed cannot be found or
	 *         does not exist any more
	 */
	AsyncTaskStatus getTaskStatus(String taskToken);


	/**
	 * Gets task start date synchronously. This does not block the caller.
	 * 
	 * @param taskToken
	 *            task token, cannot be {@code null}
	 * @return task start date, can be {@code null} if the task with task token passed cannot be
	 *         found or does not exist any more
	 */
	LocalDateTime getTaskStartedAt(String taskToken);


	/**
	 * Gets task progress synchronously. This does not block the caller.
	 * 
	 * @param taskToken
	 *            task token, cannot be {@code null}
	 * @return task progress, can be {@code null} if the task with task token passed cannot be found
	 *         or does not exist any more
	 */
	BigDecimal getTaskProgress(String taskToken);


	/**
	 * Gets task sub title synchronously. This does not block the caller.
	 * 
	 * @param taskToken
	 *            task token, cannot be {@code null}
	 * @return task subTitle, can be {@code null} if the task with task token passed cannot be found
	 *         or does not exist any more
	 */
	String getTaskSubTitle(String taskToken);


	/**
	 * Gets all task messages synchronously. This does not block the caller.
	 * 
	 * @param taskToken
	 *            task token, cannot be {@code null}
	 * @return task messages, can be {@code null} if the task with task token passed cannot be found
	 *         or does not exist any more
	 */
	ExecutionMessage[] getTaskAllMessages(String taskToken);


	/**
	 * Gets index of the last message of the task synchronously. This does not block the caller.
	 * 
	 * @param taskToken
	 *            task token, cannot be {@code null}
	 * @return last message index
	 */
	long getTaskLastMessageIndex(String taskToken);


	/**
	 * Gets new task messages from the specified index synchronously. This does not block the caller.
	 * 
	 * @param taskToken
	 *            task token, cannot be {@code null}
	 * @param fromIndex
	 *            index of the first message to return, inclusive
	 * @return task messages
	 */
	ExecutionMessage[] getTaskNewMessages(String taskToken, long fromIndex);


	/**
	 * Gets task finish date synchronously. This does not block the caller.
	 * 
	 * @param taskToken
	 *            task token, cannot be {@code null}
	 * @return task finish date, can be {@code null} if the task with task token passed cannot be
	 *         found or does not exist any more
	 */
	LocalDateTime getTaskFinishedAt(String taskToken);


	/**
	 * Gets task result synchronously. This does not block the caller.
	 * 
	 * @param taskToken
	 *            task token, cannot be {@code null}
	 * @return task result, can be {@code null} even if the task with task token passed can be found
	 */
	Serializable getTaskResult(String taskToken);


	/**
	 * Gets task exception synchronously. This does not block the caller.
	 * 
	 * @param taskToken
	 *            task token, cannot be {@code null}
	 * @return task exception, can be {@code null} even if the task with task token passed can be
	 *         found
	 */
	Throwable getTaskException(String taskToken);


	/**
	 * Checks if the task can be affected from the current context.
	 * 
	 * @param taskToken
	 *            task token, cannot be {@code null}
	 * @return if the task can be affected from the current context
	 */
	boolean isTaskAffectable(String taskToken);


	/**
	 * Cancels a task synchronously.
	 * 
	 * @param taskToken
	 *            task token, cannot be {@code null}
	 * @return if a task has really been cancelled
	 */
	boolean cancelTask(String taskToken);


	/**
	 * Removes a task from the async task manager synchronously. This does not block the caller.
	 * 
	 * @param taskToken
	 *            task token, cannot be {@code null}
	 */
	void cleanupTask(String taskToken);


	/**
	 * Removes tasks from the async task manager synchronously. This does not block the caller.
	 * 
	 * @param taskTokens
	 *            task tokens, cannot be empty and cannot contain {@code null}
	 */
	void cleanupTasks(String... taskTokens);

}
