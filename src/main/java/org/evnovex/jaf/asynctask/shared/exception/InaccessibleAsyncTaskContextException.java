/*
 * Exception that gives AppException a fixed key and a one-element argument array holding the task
 * context string passed in.
 */
package org.evnovex.jaf.asynctask.shared.exception;

import org.evnovex.jaf.lang.AppException;

public class InaccessibleAsyncTaskContextException extends AppException {

    private static final long serialVersionUID = 1395706562597782593L;

    public InaccessibleAsyncTaskContextException(String taskContext) {
        super("@core.error.inaccessibleAsyncTaskContext", new Object[]{taskContext});
    }

}
