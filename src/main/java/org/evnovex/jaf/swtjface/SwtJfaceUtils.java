package org.evnovex.jaf.swtjface;

import org.apache.commons.lang.Validate;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.evnovex.jaf.swtjface.widgets.PushButton;

/**
 * SWT/JFace helpers.
 */
public final class SwtJfaceUtils {

	private SwtJfaceUtils() {
	}

	/**
	 * Runs the runnable on the user-interface thread of the display at its next opportunity; does
	 * nothing when the display is (or gets while called) disposed. May be called from any thread.
	 * @param display the display
	 * @param runnable the runnable
	 */
	public static void asyncExec(Display display, Runnable runnable) {
		Validate.notNull(display);
		Validate.notNull(runnable);
		
		// The check covers the usual case. The catch covers a display disposed between the check
		// and the call.
		if (!display.isDisposed()) {
			try {
				display.asyncExec(runnable);
			}
			catch (SWTException exception) {
				// Only a disposed device is ignored. Any other SWT error reaches the caller.
				if (exception.code != SWT.ERROR_DEVICE_DISPOSED)
					throw exception;
			}
		}
	}

	/**
	 * Runs the runnable on the user-interface thread of the display after the given delay; does
	 * nothing when the display is disposed. Must be called from the user-interface thread.
	 * @param display the display
	 * @param runnable the runnable
	 * @param milliseconds the delay in milliseconds
	 */
	public static void timerExec(Display display, Runnable runnable, int milliseconds) {
		Validate.notNull(display);
		Validate.notNull(runnable);
		
		// Unlike asyncExec, no error is caught here. Called off the user-interface thread,
		// Display.timerExec throws.
		if (!display.isDisposed())
			display.timerExec(milliseconds, runnable);
	}

	/**
	 * Sizes the push buttons directly inside the composite to squares of the given size (a size of
	 * 0 or less restores their preferred size), through their <code>GridData</code> width and
	 * height hints; a button without <code>GridData</code> is given one. Lays out the composite only
	 * when a hint changed, so calling it from a resize listener does not loop.
	 * @param composite the composite
	 * @param size the size in pixels
	 */
	public static void resizeButtons(Composite composite, int size) {
		Validate.notNull(composite);
		
		// SWT.DEFAULT as a hint makes the layout use the button's preferred size.
		int hint = size > 0 ? size : SWT.DEFAULT;
		boolean changed = false;
		for (Control child : composite.getChildren()) {
			if (child instanceof PushButton) {
				// A button whose layout data is not GridData makes this cast fail.
				GridData gridData = (GridData) child.getLayoutData();
				if (gridData == null) {
					gridData = new GridData();
					child.setLayoutData(gridData);
				}
				if (gridData.widthHint != hint || gridData.heightHint != hint) {
					gridData.widthHint = hint;
					gridData.heightHint = hint;
					changed = true;
				}
			}
		}
		if (changed)
			composite.layout();
	}
}
