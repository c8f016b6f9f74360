package org.evnovex.jaf.swtjface;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Access to shared graphic resources of the current display.
 */
public final class ResourceManagerEx {

	private ResourceManagerEx() {
	}

	/**
	 * Returns a system colour of the current display; system colours are owned by the display and
	 * must not be disposed.
	 * @param systemColorID the colour constant, e.g. <code>SWT.COLOR_RED</code>
	 * @return the colour
	 */
	public static Color getColor(int systemColorID) {
		// Display.getCurrent() is null off the user-interface thread, so this must be called on
		// that thread.
		return Display.getCurrent().getSystemColor(systemColorID);
	}
}
