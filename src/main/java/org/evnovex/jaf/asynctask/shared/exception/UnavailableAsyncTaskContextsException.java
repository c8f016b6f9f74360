/*
 * Exception that takes no inputs and gives AppException a fixed key with an empty argument array,
 * so it carries no task-specific values.
 */
package org.evnovex.jaf.asynctask.shared.exception;

import org.evnovex.jaf.lang.AppException;

public class UnavailableAsyncTaskContextsException extends AppException {

    private static final long serialVersionUID = -4083063512632684095L;

    public UnavailableAsyncTaskContextsException() {
        super("@core.error.unavailableAsyncTaskActualContexts",
                new Object[0]);
    }

}
