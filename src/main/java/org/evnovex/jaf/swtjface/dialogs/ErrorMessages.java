package org.evnovex.jaf.swtjface.dialogs;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows errors to the user.
 */
public final class ErrorMessages {

	private static final Logger LOGGER = LoggerFactory.getLogger(ErrorMessages.class);

	private ErrorMessages() {
	}

	/**
	 * Logs the error and shows its message in an error dialog.
	 */
	public static void show(Shell shell, String title, Throwable throwable) {
		// Logged before the dialog opens, because openError blocks until the dialog is closed.
		LOGGER.error(throwable.getMessage(), throwable);
		String message = throwable.getMessage();
		// An empty title becomes "Error", and an exception without a message is shown by its class
		// name.
		MessageDialog.openError(shell, !StringUtils.isEmpty(title) ? title : "Error",
				!StringUtils.isEmpty(message) ? message : throwable.getClass().getName());
	}
}
