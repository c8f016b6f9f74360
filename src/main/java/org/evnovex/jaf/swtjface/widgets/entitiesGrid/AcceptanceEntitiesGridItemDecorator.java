/*
 * Colors grid rows by the predicate's verdict on each entity: accepted entities get no color
 * (null) from either method, while rejected ones get the system dark grey text on the widget
 * background color.
 */
package org.evnovex.jaf.swtjface.widgets.entitiesGrid;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.Validate;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Greys out the rows of the entities the predicate does not accept.
 */
public class AcceptanceEntitiesGridItemDecorator implements EntitiesGridItemDecorator {

	private final Predicate predicate;

	public AcceptanceEntitiesGridItemDecorator(Predicate predicate) {
		Validate.notNull(predicate);
		this.predicate = predicate;
	}

	public Predicate getPredicate() {
		return predicate;
	}

	@Override
	public Color getForeground(Object entity) {
		// The predicate is evaluated again on every call; Display.getCurrent() is null off the UI
		// thread, so this must be called on it.
		return predicate.evaluate(entity) ? null : Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
	}

	@Override
	public Color getBackground(Object entity) {
		return predicate.evaluate(entity) ? null : Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
	}
}
