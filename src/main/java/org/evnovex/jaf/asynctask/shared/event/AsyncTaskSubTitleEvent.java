package org.evnovex.jaf.asynctask.shared.event;

import org.apache.commons.lang.Validate;

/**
 * An event that carries the asynchronous task sub title.
 */
public class AsyncTaskSubTitleEvent extends AbstractAsyncTaskEvent {

    private static final long serialVersionUID = -490785572031025954L;

    /**
     * A sub task title.
     */
    private final String subTask;

    /**
     * Constructor. It initializes all necessary properties.
     *
     * @param taskToken An asynchronous task id in a kind of token.
     * @param subTitle  A sub task title.
     */
    public AsyncTaskSubTitleEvent(String taskToken, String subTitle) {
        super(taskToken);
        // Null is rejected, but an empty sub title is allowed.
        Validate.notNull(subTitle);
        this.subTask = subTitle;
    }

    /**
     * Returns a sub task title.
     *
     * @return A sub task title.
     */
    public final String getSubTitle() {
        return this.subTask;
    }

}
