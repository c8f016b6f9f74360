package org.evnovex.jaf.swtjface.widgets.entitiesGrid;

import java.io.Serializable;

import org.eclipse.swt.widgets.Composite;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.swtjface.Localizer;
import org.evnovex.jaf.swtjface.widgets.Titled;

/**
 * A titled grid of entities listed by an {@link EntitiesGridModel}, with a tool bar of actions and
 * a filter panel.
 */
public abstract class EntitiesGrid<ID extends Serializable, E extends Entity<ID>> extends Composite implements Titled {

	protected EntitiesGrid(Composite parent, int style) {
		super(parent, style);
	}

	public String getName() {
		// The name is stored in the widget data under Localizer.NAME_DATA_KEY rather than in a
		// field, so code reading that key sees the same value. It is null until set.
		return (String) getData(Localizer.NAME_DATA_KEY);
	}

	public void setName(String name) {
		setData(Localizer.NAME_DATA_KEY, name);
	}

	public abstract void setCreateAvailable(boolean createAvailable);

	public abstract void setViewAvailable(boolean viewAvailable);

	public abstract void setEditAvailable(boolean editAvailable);

	public abstract void setRemoveAvailable(boolean removeAvailable);

	public abstract void setRefreshAvailable(boolean refreshAvailable);

	public abstract void setFilterAvailable(boolean filterAvailable);

	/**
	 * Lets clicks on further column headers add orders after the current ones instead of
	 * replacing them.
	 */
	public abstract void setAllowMultipleSorting(boolean allowMultipleSorting);

	public abstract EntitiesGridTable<ID, E> getTable();

	/**
	 * Attaches the model, binds the filter panel to its search pattern and lists the entities.
	 */
	public abstract void initialize(EntitiesGridModel<ID, E> model);

	public abstract EntitiesGridModel<ID, E> getModel();

	/**
	 * The first selected entity, or <code>null</code>.
	 */
	public abstract E getSelectedEntity();

	/**
	 * The selected entities, the very instances listed.
	 */
	public abstract E[] getSelectedEntities();
}
