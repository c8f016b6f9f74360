package org.evnovex.jaf.asynctask.client.swtjface;

/**
 * The listener interface for receiving events on <code>AsyncTasksView</code>.
 */
public interface AsyncTasksViewListener {

  /** 
   * Invoked when a task finishes.
   * @param event the <code>AsyncTasksViewEvent</code> with details about the task
   */
  void taskFinished(AsyncTasksViewEvent event);

}
