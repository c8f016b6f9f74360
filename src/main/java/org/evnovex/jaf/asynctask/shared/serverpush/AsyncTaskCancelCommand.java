package org.evnovex.jaf.asynctask.shared.serverpush;

/**
 * Command to cancel an AsyncTask execution.
 * 
 */
public class AsyncTaskCancelCommand extends AbstractAsyncTaskCommand {

	/**
	 * Version for serialization.
	 */
	private static final long serialVersionUID = -6098577484354715011L;

	/**
	 * Constructor
	 * 
	 * @param taskToken
	 *            The task token.
	 * @param commandToken
	 *            The command token.
	 */
	public AsyncTaskCancelCommand(final String taskToken, final String commandToken) {
		// Adds no state; the base constructor rejects a null task or command token with
		// IllegalArgumentException.
		super(taskToken, commandToken);
	}
}
