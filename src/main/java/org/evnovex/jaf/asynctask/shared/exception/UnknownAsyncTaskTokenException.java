/*
 * Exception that gives AppException a fixed key and a one-element argument array holding the task
 * token passed in.
 */
package org.evnovex.jaf.asynctask.shared.exception;

import org.evnovex.jaf.lang.AppException;

public class UnknownAsyncTaskTokenException extends AppException {

    private static final long serialVersionUID = -8793403610788372522L;

    public UnknownAsyncTaskTokenException(String taskToken) {
        super("@core.error.unknownAsyncTaskToken", new Object[]{taskToken});
    }

}
