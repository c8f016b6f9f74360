package org.evnovex.jaf.swtjface.widgets.entitiesGrid.column;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableColumn;
import org.evnovex.jaf.swtjface.Localizer;
import org.evnovex.jaf.swtjface.binding.PropertyPaths;
import org.evnovex.jaf.swtjface.binding.ValueConverter;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.EntitiesGridTable;

/**
 * Column showing an entity property, given by a nested or indexed path, formatted by an optional
 * pattern. A sortable column orders the rows by its sort property (by default its property) when
 * its header is clicked.
 */
public class BindableEntitiesGridColumn extends TableColumn implements EntitiesGridColumn {

	private String propertyName;

	private String formatPattern;

	private boolean sortable;

	private String sortPropertyName;

	public BindableEntitiesGridColumn(EntitiesGridTable<?, ?> parent, int style) {
		super(parent, style);
		// A header click sorts only a sortable column that has a property to order by; other
		// clicks do nothing.
		addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if (isSortable() && getDataOrderPropertyName() != null) {
					((EntitiesGridTable<?, ?>) getParent()).sortColumn(BindableEntitiesGridColumn.this);
				}
			}
		});
	}

	@Override
	protected void checkSubclass() {
	}

	public String getName() {
		// The name is kept as widget data under Localizer.NAME_DATA_KEY; it is null until set.
		return (String) getData(Localizer.NAME_DATA_KEY);
	}

	public void setName(String name) {
		setData(Localizer.NAME_DATA_KEY, name);
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getFormatPattern() {
		return formatPattern;
	}

	public void setFormatPattern(String formatPattern) {
		this.formatPattern = formatPattern;
	}

	public boolean isSortable() {
		return sortable;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	public String getSortPropertyName() {
		return sortPropertyName;
	}

	public void setSortPropertyName(String sortPropertyName) {
		this.sortPropertyName = sortPropertyName;
	}

	/**
	 * The property the rows are ordered by: the sort property, else the property.
	 */
	public String getDataOrderPropertyName() {
		// Empty strings count as unset. With sort property "" and property "code" the result is
		// "code"; with both empty it is null, which also disables header sorting.
		return !StringUtils.isEmpty(sortPropertyName) ? sortPropertyName : (!StringUtils.isEmpty(propertyName) ? propertyName : null);
	}

	/**
	 * Returns the property value of the entity, <code>null</code> when the property name is not
	 * set or an object on its path is <code>null</code>.
	 */
	protected Object getValue(Object entity) {
		return !StringUtils.isEmpty(propertyName) ? PropertyPaths.getValue(entity, propertyName) : null;
	}

	@Override
	public String getColumnText(Object entity, int rowIndex) {
		return ValueConverter.format(getValue(entity), formatPattern);
	}
}
