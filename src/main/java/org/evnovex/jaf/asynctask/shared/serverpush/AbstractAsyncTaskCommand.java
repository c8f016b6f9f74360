package org.evnovex.jaf.asynctask.shared.serverpush;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

/**
 * A abstract AsyncTask command, used as a base class for the concrete implementations.
 * 
 */
public abstract class AbstractAsyncTaskCommand implements Serializable {

	/**
	 * Version for serialization.
	 */
	private static final long serialVersionUID = -945853837675965324L;

	/**
	 * The task token.
	 */
	private final String taskToken;

	/**
	 * The command token, to correlate the asynchronous completion.
	 */
	private final String commandToken;

	/**
	 * Constructor.
	 * 
	 * @param taskToken
	 *            The task token.
	 * @param commandToken
	 *            The command token.
	 */
	protected AbstractAsyncTaskCommand(final String taskToken, final String commandToken) {
		// Both tokens must be non-null. Validate.notNull throws IllegalArgumentException before
		// any field is set, so a command never exists with a null token.
		Validate.notNull(taskToken);
		Validate.notNull(commandToken);

		// The fields are final, so the tokens cannot change after construction.
		this.taskToken = taskToken;
		this.commandToken = commandToken;
	}

	/**
	 * @return the taskToken
	 */
	public final String getTaskToken() {
		return taskToken;
	}

	/**
	 * @return the commandToken
	 */
	public final String getCommandToken() {
		return commandToken;
	}
}
