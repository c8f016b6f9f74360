package org.evnovex.jaf.swtjface.widgets.entitiesGrid;

import java.io.Serializable;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.persistence.DataOrder;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.swtjface.binding.ModelObservables;

/**
 * Model of an entities grid: lists the entities matching its search pattern, which the grid's
 * filter widgets edit.
 */
public abstract class EntitiesGridModel<ID extends Serializable, E extends Entity<ID>> {

	private final Class<E> entityType;

	/**
	 * One instance for the model's lifetime. The filter widgets edit it in place, so the listing
	 * always sends the object the user is editing.
	 */
	private final E searchPattern;

	private ModelObservables searchPatternObservables;

	private BaseEntitiesGrid<ID, E> entitiesGrid;

	/**
	 * @param initialPattern the search pattern, kept as it is (not copied); may be
	 *            <code>null</code> when the grid has no filter.
	 */
	protected EntitiesGridModel(Class<E> entityType, E initialPattern) {
		Validate.notNull(entityType);
		this.entityType = entityType;
		this.searchPattern = initialPattern;
	}

	public Class<E> getEntityType() {
		return entityType;
	}

	/**
	 * The search pattern the filter widgets are bound to.
	 */
	public E getSearchPattern() {
		return searchPattern;
	}

	/**
	 * The current search pattern, as it is sent to the listing.
	 */
	protected E getPattern() {
		return searchPattern;
	}

	/**
	 * The grid this model is attached to, <code>null</code> before.
	 */
	protected EntitiesGrid<ID, E> getEntitiesGrid() {
		return entitiesGrid;
	}

	/**
	 * Lists the entities again, keeping the grid's order and selection.
	 */
	public void reload() {
		if (entitiesGrid != null) {
			// Does nothing while no grid is attached.
			entitiesGrid.refreshEntities(null);
		}
	}

	/**
	 * Lists the entities matching the search pattern.
	 * 
	 * @param dataOrder the order, or <code>null</code>.
	 * @param currentEntityId the id of the entity whose index to report, or <code>null</code>.
	 */
	protected abstract ListSearchResult<E> listEntities(DataOrder dataOrder, ID currentEntityId);

	/**
	 * The observable properties of the search pattern, <code>null</code> without a pattern.
	 */
	ModelObservables getSearchPatternObservables() {
		// Built on first request and cached until detach. It stays null when there is no pattern.
		if (searchPatternObservables == null && searchPattern != null) {
			searchPatternObservables = new ModelObservables(searchPattern);
		}
		return searchPatternObservables;
	}

	void attach(BaseEntitiesGrid<ID, E> entitiesGrid) {
		Validate.notNull(entitiesGrid);
		// A model serves one grid at a time; it must be detached before it can be attached to
		// another grid.
		Validate.isTrue(this.entitiesGrid == null, "The model is attached to a grid already");
		this.entitiesGrid = entitiesGrid;
	}

	void detach() {
		entitiesGrid = null;
		// Disposed and cleared, so a later attach gets new observables on the next request.
		if (searchPatternObservables != null) {
			searchPatternObservables.dispose();
			searchPatternObservables = null;
		}
	}
}
