package org.evnovex.jaf.asynctask.shared.event;

import java.io.Serializable;

import org.evnovex.jaf.asynctask.shared.AsyncTaskInfo;

/**
 * An event that carries the asynchronous task information.
 */
public class AsyncTaskInfoEvent extends AbstractAsyncTaskEvent {

    private static final long serialVersionUID = -5408578510607884062L;

    /**
     * A task information.
     */
    private final AsyncTaskInfo<Serializable> taskInfo;

    /**
     * Whether the task is affectable by the
     * execution context that provides this event.
     */
    private final boolean taskAffectable;

    /**
     * Constructor. It initializes all necessary properties.
     *
     * @param taskToken      An asynchronous task id in a kind of token.
     * @param taskInfo       A task information.
     * @param taskAffectable Whether the task is affectable by the
     *                       execution context that provides this event.
     */
    public AsyncTaskInfoEvent(String taskToken,
                              AsyncTaskInfo<Serializable> taskInfo, boolean taskAffectable) {
        // The task information is not checked for null, so an event may carry no task information
        // at all.
        super(taskToken);
        this.taskInfo = taskInfo;
        // This flag only records what the providing context reported. It does not change the task
        // itself.
        this.taskAffectable = taskAffectable;
    }

    /**
     * Returns a task information.
     *
     * @return A task information.
     */
    public final AsyncTaskInfo<Serializable> getTaskInfo() {
        return this.taskInfo;
    }

    /**
     * Returns whether the task is affectable by the
     * execution context that provides this event.
     *
     * @return True if the task is affectable, otherwise false.
     */
    public final boolean isTaskAffectable() {
        return this.taskAffectable;
    }

}
