package org.evnovex.jaf.asynctask.shared.event;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.lang.ExecutionMessage;

/**
 * An event that carries a message of the asynchronous task.
 */
public class AsyncTaskMessageEvent extends AbstractAsyncTaskEvent {

    private static final long serialVersionUID = -6232233812133295921L;

    /**
     * An execution message.
     */
    private final ExecutionMessage message;

    /**
     * Constructor. It initializes all necessary properties.
     *
     * @param taskToken An asynchronous task id in a kind of token.
     * @param message   An execution message.
     */
    public AsyncTaskMessageEvent(String taskToken, ExecutionMessage message) {
        super(taskToken);
        // Every message event carries a message, so listeners need not check it for null.
        Validate.notNull(message);
        this.message = message;
    }

    /**
     * Returns an execution message.
     *
     * @return An execution message.
     */
    public final ExecutionMessage getMessage() {
        return this.message;
    }

}
