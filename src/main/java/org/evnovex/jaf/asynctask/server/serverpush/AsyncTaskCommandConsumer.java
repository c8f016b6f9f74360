/*
 * Turns cancel and cleanup commands that arrive over a server push connection into calls on the
 * task manager, then posts an AsyncTaskCommandCompletionEvent on that same connection. Once both
 * arguments pass the null checks, every command gets exactly one completion event carrying its
 * task token, its command token and any throwable raised, with null meaning success. Unsupported
 * command types are reported the same way, not thrown to the caller. taskManager must be injected
 * before any command is consumed.
 */
package org.evnovex.jaf.asynctask.server.serverpush;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.asynctask.server.AsyncTaskManager;
import org.evnovex.jaf.asynctask.shared.event.AbstractAsyncTaskEvent;
import org.evnovex.jaf.asynctask.shared.serverpush.AbstractAsyncTaskCommand;
import org.evnovex.jaf.asynctask.shared.serverpush.AsyncTaskCancelCommand;
import org.evnovex.jaf.asynctask.shared.serverpush.AsyncTaskCleanupCommand;
import org.evnovex.jaf.asynctask.shared.serverpush.AsyncTaskCommandCompletionEvent;
import org.evnovex.jaf.serverpush.ServerPushCommandConsumer;
import org.evnovex.jaf.serverpush.ServerPushMessageDispatcher;
import org.springframework.beans.factory.annotation.Required;

public class AsyncTaskCommandConsumer implements
        ServerPushCommandConsumer<AbstractAsyncTaskCommand, AbstractAsyncTaskEvent> {

    private AsyncTaskManager taskManager;

    @Required
    public void setTaskManager(AsyncTaskManager taskManager) {
        this.taskManager = taskManager;
    }

    @Override
    public void consumeCommand(AbstractAsyncTaskCommand taskCommand,
            ServerPushMessageDispatcher<AbstractAsyncTaskEvent> connection) {
        Validate.notNull(connection);
        Validate.notNull(taskCommand);

        // Read before the try so the completion event can name the task even when handling fails.
        final String taskToken = taskCommand.getTaskToken();
        Throwable commandException;
        
        try {
            if (taskCommand instanceof AsyncTaskCancelCommand) {
                taskManager.cancelTask(taskToken);
            } else if (taskCommand instanceof AsyncTaskCleanupCommand) {
                taskManager.cleanupTask(taskToken);
            } else {
                // Thrown only to be caught below, so the client sees the unsupported command as a
                // failed completion.
                throw new IllegalArgumentException(
                        String.format(
                                "Async task command '%s' is not supported",
                                taskCommand));
            }
            commandException = null;
        } catch (Throwable exception) {
            commandException = exception;
        }
        connection.postMessage(new AsyncTaskCommandCompletionEvent(
                taskToken, taskCommand.getCommandToken(), commandException));
    }

}
