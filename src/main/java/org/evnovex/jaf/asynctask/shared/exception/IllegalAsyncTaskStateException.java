/*
 * Exception built from an asynchronous task token and an AsyncTaskStatus, which are passed to
 * AppException in that order as the arguments that go with a fixed key.
 */
package org.evnovex.jaf.asynctask.shared.exception;

import org.evnovex.jaf.asynctask.shared.AsyncTaskStatus;
import org.evnovex.jaf.lang.AppException;

public class IllegalAsyncTaskStateException extends AppException {

    private static final long serialVersionUID = -531308103164953918L;

    public IllegalAsyncTaskStateException(String taskToken,
                                          AsyncTaskStatus taskStatus) {
        super("@core.error.illegalAsyncTaskState", new Object[]{taskToken, taskStatus});
    }

}
