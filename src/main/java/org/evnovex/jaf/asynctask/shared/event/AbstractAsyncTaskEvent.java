package org.evnovex.jaf.asynctask.shared.event;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

/**
 * A base class of asynchronous task events that carry
 * data related to an asynchronous task identified by its token.
 */
public abstract class AbstractAsyncTaskEvent implements Serializable {

    private static final long serialVersionUID = -5411536858555740330L;

    /**
     * An asynchronous task id in a kind of token.
     */
    private final String taskToken;

    /**
     * Constructor. It initializes all necessary properties.
     *
     * @param taskToken An asynchronous task id in a kind of token.
     */
    protected AbstractAsyncTaskEvent(String taskToken) {
        super();
        // A null token is rejected, but an empty token is accepted.
        Validate.notNull(taskToken);
        this.taskToken = taskToken;
    }

    /**
     * Returns an asynchronous task id in a kind of token.
     *
     * @return An asynchronous task id in a kind of token.
     */
    public final String getTaskToken() {
        return this.taskToken;
    }

}
