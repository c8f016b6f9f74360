package org.evnovex.jaf.asynctask.shared.event;

import java.math.BigDecimal;

import org.apache.commons.lang.Validate;

/**
 * An event that carries the asynchronous task progress.
 */
public class AsyncTaskProgressEvent extends AbstractAsyncTaskEvent {

    private static final long serialVersionUID = -4015999944483429167L;

    /**
     * The task progress in the interval including from 0 to 1.
     * <p>
     * The 1 value means that the task has been completed.
     */
    private final BigDecimal progress;

    /**
     * Constructor. It initializes all necessary properties.
     *
     * @param taskToken An asynchronous task id in a kind of token.
     * @param progress  The task progress in the interval including
     *                  from 0 to 1. The 1 value means that the task has been completed.
     */
    public AsyncTaskProgressEvent(String taskToken, BigDecimal progress) {
        super(taskToken);
        // Null is rejected, but the value is not checked to lie between 0 and 1. A progress of 1
        // alone does not change the task status.
        Validate.notNull(progress);
        this.progress = progress;
    }

    /**
     * Returns the task progress in the interval including from 0 to 1.
     * <p>
     * The 1 value means that the task has been completed.
     *
     * @return The task progress in the interval including from 0 to 1.
     */
    public final BigDecimal getProgress() {
        return this.progress;
    }

}
