package org.evnovex.jaf.swtjface.widgets;

import org.eclipse.swt.internal.SWTEventObject;

/**
 * Receives the requests for details of a {@link TextDetails}.
 */
public interface DetailsListener {

	/**
	 * Invoked when the user asks for the details.
	 * @param event the event; its source is the widget the user pressed
	 */
	void details(SWTEventObject event);
}
