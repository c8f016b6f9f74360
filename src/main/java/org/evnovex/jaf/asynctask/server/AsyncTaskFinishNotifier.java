package org.evnovex.jaf.asynctask.server;

import java.io.Serializable;

import org.evnovex.jaf.asynctask.shared.AsyncTaskInfo;

/**
 * Async task finish notifier.
 */
public interface AsyncTaskFinishNotifier {

	/**
	 * Notifies about a task finished.
	 * 
	 * @param taskInfo
	 *            task info
	 */
	void taskFinished(AsyncTaskInfo<? extends Serializable> taskInfo);
}
