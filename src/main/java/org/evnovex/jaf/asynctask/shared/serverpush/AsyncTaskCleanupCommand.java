package org.evnovex.jaf.asynctask.shared.serverpush;

/**
 * Command to clean up an AsyncTask execution.
 * 
 */
public class AsyncTaskCleanupCommand extends AbstractAsyncTaskCommand {

	/**
	 * Version for serialization.
	 */
	private static final long serialVersionUID = 4865006169911947575L;

	/**
	 * Constructor.
	 * 
	 * @param taskToken
	 *            The task token.
	 * @param commandToken
	 *            The command token.
	 */
	public AsyncTaskCleanupCommand(final String taskToken, final String commandToken) {
		// Same rules as the cancel command: both tokens must be non-null, and only the type
		// differs.
		super(taskToken, commandToken);
	}
}
