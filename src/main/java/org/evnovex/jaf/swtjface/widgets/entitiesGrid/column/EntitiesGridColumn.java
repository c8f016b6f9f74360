package org.evnovex.jaf.swtjface.widgets.entitiesGrid.column;

/**
 * A column of an entities grid table that renders its cells itself.
 */
public interface EntitiesGridColumn {

	/**
	 * Returns the cell text of the entity shown in the row at the zero based index within the
	 * table's rows.
	 */
	String getColumnText(Object entity, int rowIndex);
}
