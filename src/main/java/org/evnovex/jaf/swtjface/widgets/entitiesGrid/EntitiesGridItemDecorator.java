package org.evnovex.jaf.swtjface.widgets.entitiesGrid;

import org.eclipse.swt.graphics.Color;

/**
 * Gives the colours of an entities grid row.
 */
public interface EntitiesGridItemDecorator {

	/**
	 * @return the foreground colour of the entity's row, or <code>null</code> for the default.
	 */
	Color getForeground(Object entity);

	/**
	 * @return the background colour of the entity's row, or <code>null</code> for the default.
	 */
	Color getBackground(Object entity);
}
