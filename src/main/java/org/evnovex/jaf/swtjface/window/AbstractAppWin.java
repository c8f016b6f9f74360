package org.evnovex.jaf.swtjface.window;

import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of the application's main window.
 */
public abstract class AbstractAppWin extends ApplicationWindow {

	/**
	 * Background of title bars inside the window. A system colour of the default display (SWT
	 * 3.105 colours need a device), so it is valid while that display lives.
	 */
	public static final Color DEFAULT_TITLE_BACKGROUND = Display.getDefault().getSystemColor(SWT.COLOR_TITLE_BACKGROUND);

	/**
	 * Foreground of title bars inside the window, see {@link #DEFAULT_TITLE_BACKGROUND}.
	 */
	public static final Color DEFAULT_TITLE_FOREGROUND = Display.getDefault().getSystemColor(SWT.COLOR_TITLE_FOREGROUND);

	/**
	 * Loading this class calls Display.getDefault(), which creates the default display on the
	 * loading thread if none exists yet. System colours must not be disposed.
	 */
	protected AbstractAppWin(Shell parentShell) {
		super(parentShell);
	}
}
