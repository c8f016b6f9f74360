package org.evnovex.jaf.asynctask.shared.event;

import java.io.Serializable;

import org.apache.commons.lang.Validate;
import org.joda.time.LocalDateTime;
import org.evnovex.jaf.asynctask.shared.AsyncTaskInfo;
import org.evnovex.jaf.asynctask.shared.AsyncTaskStatus;

/**
 * An event that carries the asynchronous task status,
 * its timing, result and exception.
 */
public class AsyncTaskStatusEvent extends AbstractAsyncTaskEvent {

    private static final long serialVersionUID = -4812921521717429877L;

    /**
     * The task status.
     */
    private final AsyncTaskStatus status;

    /**
     * Date and time when the execution of the task actually started.
     */
    private final LocalDateTime startedAt;

    /**
     * Date and time when the task has been completed.
     */
    private final LocalDateTime finishedAt;

    /**
     * The result of the task execution.
     */
    private final Serializable result;

    /**
     * An exception occurred during the task execution.
     */
    private final Throwable exception;

    /**
     * Constructor. It initializes all necessary properties.
     *
     * @param taskToken An asynchronous task id in a kind of token.
     * @param taskInfo  A task information to take the status data from.
     */
    public AsyncTaskStatusEvent(String taskToken,
                                AsyncTaskInfo<? extends Serializable> taskInfo) {
        super(taskToken);
        // The status fields are copied once at construction, so the event keeps a snapshot and
        // does not follow later changes to the task information.
        Validate.notNull(taskInfo);
        // The status may be any value, including WAITING or RUNNING. The timing, result and
        // exception fields may be null when the task has not reached that point.
        this.status = taskInfo.getStatus();
        this.startedAt = taskInfo.getStartedAt();
        this.finishedAt = taskInfo.getFinishedAt();
        // The result is copied by reference, so a mutable result object is still shared with the
        // task information.
        this.result = taskInfo.getResult();
        this.exception = taskInfo.getException();
    }

    /**
     * Returns the task status.
     *
     * @return The task status.
     */
    public final AsyncTaskStatus getStatus() {
        return this.status;
    }

    /**
     * Return the date and time when the execution of the task actually started.
     *
     * @return The task start date and time.
     */
    public final LocalDateTime getStartedAt() {
        return this.startedAt;
    }

    /**
     * Returns the date and time when the task has been completed.
     *
     * @return The task finish date and time.
     */
    public final LocalDateTime getFinishedAt() {
        return this.finishedAt;
    }

    /**
     * Returns the result of the task execution.
     *
     * @return The result of the task execution.
     */
    public final Serializable getResult() {
        return this.result;
    }

    /**
     * Returns an exception occurred during the task execution.
     *
     * @return An exception occurred during the task execution.
     */
    public final Throwable getException() {
        return this.exception;
    }
}
