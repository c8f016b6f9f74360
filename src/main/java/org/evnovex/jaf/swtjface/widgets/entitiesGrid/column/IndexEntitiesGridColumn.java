/*
 * Shows each row's one-based number across all listed entities, not only the rows now in the
 * table.
 */
package org.evnovex.jaf.swtjface.widgets.entitiesGrid.column;

import org.eclipse.swt.widgets.TableColumn;
import org.evnovex.jaf.swtjface.Localizer;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.EntitiesGridTable;

/**
 * Column showing the one based row number within all listed entities.
 */
public class IndexEntitiesGridColumn extends TableColumn implements EntitiesGridColumn {

	public IndexEntitiesGridColumn(EntitiesGridTable<?, ?> parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}

	public String getName() {
		return (String) getData(Localizer.NAME_DATA_KEY);
	}

	public void setName(String name) {
		setData(Localizer.NAME_DATA_KEY, name);
	}

	@Override
	public String getColumnText(Object entity, int rowIndex) {
		// Adds the table's offset of its first entity, so with first item index 20 the top row
		// (row index 0) shows 20 + 0 + 1 = "21".
		return String.valueOf(((EntitiesGridTable<?, ?>) getParent()).getFirstItemIndex() + rowIndex + 1);
	}
}
