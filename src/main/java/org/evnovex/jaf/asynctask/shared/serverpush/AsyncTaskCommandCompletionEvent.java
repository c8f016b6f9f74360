package org.evnovex.jaf.asynctask.shared.serverpush;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.asynctask.shared.event.AbstractAsyncTaskEvent;

/**
 * This event transports information about the completion of a command that was
 * issued by the client.
 * 
 */
public class AsyncTaskCommandCompletionEvent extends AbstractAsyncTaskEvent {

	/**
	 * Version for serialization.
	 */
	private static final long serialVersionUID = -4722483012462626011L;

	/**
	 * The command token.
	 */
	private final String commandToken;

	/**
	 * An optional exception that was thrown while executing the command.
	 */
	private final Throwable exception;

	/**
	 * Constructor.
	 * 
	 * @param taskToken
	 *            The task token.
	 * @param commandToken
	 *            The command token.
	 * @param exception
	 *            An exception, or null.
	 */
	public AsyncTaskCommandCompletionEvent(final String taskToken, final String commandToken, final Throwable exception) {
		super(taskToken);

		// The command token is required because it correlates this event with the issued command;
		// null raises IllegalArgumentException.
		Validate.notNull(commandToken);

		this.commandToken = commandToken;
		// Null is allowed and means the command completed without throwing, so callers must check
		// getException() for null.
		this.exception = exception;
	}

	/**
	 * @return the commandToken
	 */
	public final String getCommandToken() {
		return commandToken;
	}

	/**
	 * @return the exception
	 */
	public final Throwable getException() {
		return exception;
	}

}
