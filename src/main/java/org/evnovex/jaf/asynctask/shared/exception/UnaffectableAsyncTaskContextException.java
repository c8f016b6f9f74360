/*
 * Exception that gives AppException its own fixed key and a one-element argument array holding the
 * task context string passed in.
 */
package org.evnovex.jaf.asynctask.shared.exception;

import org.evnovex.jaf.lang.AppException;

public class UnaffectableAsyncTaskContextException extends AppException {

    private static final long serialVersionUID = 2099090434538181129L;

    public UnaffectableAsyncTaskContextException(String taskContext) {
        super("@core.error.unaffectableAsyncTaskContext", new Object[]{taskContext});
    }

}
