package org.evnovex.jaf.swtjface.widgets.entitiesGrid;

import java.io.Serializable;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.BindableEntitiesGridColumn;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.EntitiesGridColumn;

/**
 * Table of entities, one row per entity, driven by a {@link TableViewer}. Its
 * {@link EntitiesGridColumn columns} render the cells; an optional item decorator colours the rows.
 */
public class EntitiesGridTable<ID extends Serializable, E extends Entity<ID>> extends Table {

	/**
	 * Orders the rows when the header of a sortable column is clicked.
	 */
	public interface SortHandler {
		void sortColumn(BindableEntitiesGridColumn column);
	}

	private final TableViewer viewer;

	private List<E> entities = Collections.emptyList();

	/**
	 * Keyed by instance, not equals(), so equal entities in different rows keep their own index.
	 * An equal copy of a shown entity gets -1.
	 */
	private final Map<Object, Integer> rowIndexes = new IdentityHashMap<Object, Integer>();

	private int firstItemIndex;

	private EntitiesGridItemDecorator itemDecorator;

	private SortHandler sortHandler;

	public EntitiesGridTable(Composite parent, int style) {
		super(parent, style);
		setHeaderVisible(true);
		setLinesVisible(true);
		viewer = new TableViewer(this);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new EntitiesLabelProvider());
		// Starts with an empty list, so the viewer has input before the first setEntities.
		viewer.setInput(entities);
	}

	/**
	 * SWT rejects subclasses of Table unless checkSubclass is overridden; the empty body allows
	 * this class.
	 */
	@Override
	protected void checkSubclass() {
	}

	public TableViewer getViewer() {
		return viewer;
	}

	/**
	 * The entities shown, in row order.
	 */
	public List<E> getEntities() {
		return entities;
	}

	/**
	 * Shows the entities.
	 * 
	 * @param firstItemIndex the zero based index of the first entity within all listed entities.
	 */
	public void setEntities(List<E> entities, int firstItemIndex) {
		Validate.notNull(entities);
		// The list is kept as given, not copied. Changing it afterwards leaves rowIndexes stale
		// until setEntities is called again.
		this.entities = entities;
		this.firstItemIndex = firstItemIndex;
		rowIndexes.clear();
		// A row index is the position within this list. The position among all listed entities is
		// firstItemIndex plus the row; for example, first index 40 and row 2 give 42. If one
		// instance appears twice, its last row wins.
		for (int i = 0; i != entities.size(); i++) {
			rowIndexes.put(entities.get(i), i);
		}
		viewer.setInput(entities);
	}

	public int getFirstItemIndex() {
		return firstItemIndex;
	}

	/**
	 * The zero based row of the entity, -1 if it is not shown.
	 */
	public int getRowIndex(Object entity) {
		Integer rowIndex = rowIndexes.get(entity);
		return rowIndex != null ? rowIndex : -1;
	}

	public EntitiesGridItemDecorator getItemDecorator() {
		return itemDecorator;
	}

	public void setItemDecorator(EntitiesGridItemDecorator itemDecorator) {
		this.itemDecorator = itemDecorator;
		// Refreshes so that rows already shown take the new colours.
		viewer.refresh();
	}

	public void setSortHandler(SortHandler sortHandler) {
		this.sortHandler = sortHandler;
	}

	/**
	 * Orders the rows by the column, through the sort handler.
	 */
	public void sortColumn(BindableEntitiesGridColumn column) {
		// Without a handler, clicks on sortable headers change nothing.
		if (sortHandler != null) {
			sortHandler.sortColumn(column);
		}
	}

	private class EntitiesLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {

		@Override
		public String getColumnText(Object element, int columnIndex) {
			TableColumn column = getColumn(columnIndex);
			// Columns that are not EntitiesGridColumn show empty text. Other columns also get the
			// entity's row index from the identity map.
			return column instanceof EntitiesGridColumn ? ((EntitiesGridColumn) column).getColumnText(element, getRowIndex(element)) : "";
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public Color getForeground(Object element, int columnIndex) {
			return itemDecorator != null ? itemDecorator.getForeground(element) : null;
		}

		@Override
		public Color getBackground(Object element, int columnIndex) {
			return itemDecorator != null ? itemDecorator.getBackground(element) : null;
		}
	}
}
