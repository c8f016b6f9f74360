package org.evnovex.jaf.asynctask.client.swtjface;

import java.io.Serializable;

import org.apache.commons.lang.Validate;
import org.eclipse.swt.internal.SWTEventObject;
import org.evnovex.jaf.asynctask.shared.AsyncTaskInfo;

/**
 * Emitted when an underlying task finishes.
 */
public class AsyncTasksViewEvent extends SWTEventObject {

  private static final long serialVersionUID = 1726029585446565296L;

  private final String taskToken;
  private final AsyncTaskInfo<Serializable> taskInfo;

  /** 
   * Creates a new instance. 
   * @param asyncTasksView the <code>AsyncTasksView</code>
   * @param taskToken the task token
   * @param taskInfo the <code>AsyncTaskInfo</code>
   */
  public AsyncTasksViewEvent(AsyncTasksView asyncTasksView, String taskToken, AsyncTaskInfo<Serializable> taskInfo) {
    // The source is passed to super before validation, and the superclass constructor rejects a
    // null source on its own.
    super(asyncTasksView);
    Validate.notNull(asyncTasksView);
    Validate.notNull(taskToken);
    Validate.notNull(taskInfo);
    this.taskToken = taskToken;
    this.taskInfo = taskInfo;
  }

  /** 
   * @return the task token
   */
  public final String getTaskToken() {
    return taskToken;
  }

  /** 
   * @return the <code>AsyncTaskInfo</code>
   */
  public final AsyncTaskInfo<?> getTaskInfo() {
    // The field holds AsyncTaskInfo<Serializable>, but it is exposed with a wildcard type so
    // callers cannot rely on the payload type.
    return taskInfo;
  }

}
