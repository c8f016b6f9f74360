package org.evnovex.jaf.asynctask.shared;

import org.evnovex.jaf.lang.annotation.ValueFormatPattern;

/**
 * Asynchronous task statuses.
 */
@ValueFormatPattern("@enum.asyncTaskStatus.name.{0}")
public enum AsyncTaskStatus {

    /**
     * The task has only been placed into the queue
     * and waiting for initialization
     * before real execution will start.
     */
    WAITING,

    /**
     * The task is performing.
     */
    RUNNING,

    /**
     * The task has been interrupted.
     */
    INTERRUPTED,

    /**
     * The task has been canceled.
     */
    CANCELED,

    /**
     * The task has been failed.
     */
    FAILED,

    /**
     * The task has been completed.
     */
    COMPLETED;

    /**
     * Returns whether this status means that real execution
     * of the task is finished.
     *
     * @return True if the task has been completed, interrupted,
     * canceled or failed, otherwise false.
     */
    public boolean isFinished() {
        // WAITING and RUNNING are the only statuses that return false. Any status added later must
        // be placed on one side of this test.
        return this == INTERRUPTED
                || this == CANCELED
                || this == FAILED
                || this == COMPLETED;
    }

}
