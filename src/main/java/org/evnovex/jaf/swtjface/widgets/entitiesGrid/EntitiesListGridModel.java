package org.evnovex.jaf.swtjface.widgets.entitiesGrid;

import java.io.Serializable;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.lang.Validate;
import org.eclipse.core.databinding.observable.list.IListChangeListener;
import org.eclipse.core.databinding.observable.list.ListChangeEvent;
import org.evnovex.jaf.persistence.DataOrder;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.PersistenceUtils;
import org.evnovex.jaf.persistence.PredicateListSearchData;

/**
 * Grid model listing the entities of an {@link EntitiesList} in memory, those its predicate
 * accepts, in list order unless sorted. Changes of the list are shown at once.
 */
public class EntitiesListGridModel<ID extends Serializable, E extends Entity<ID>> extends EntitiesGridModel<ID, E> {

	private final EntitiesList<ID, E> entitiesList;

	public EntitiesListGridModel(EntitiesList<ID, E> entitiesList) {
		this(entitiesList, null);
	}

	public EntitiesListGridModel(EntitiesList<ID, E> entitiesList, E initialPattern) {
		super(entitiesList.getEntityType(), initialPattern);
		Validate.notNull(entitiesList);
		this.entitiesList = entitiesList;
		// Every change of the list reloads the whole model. The listener is never removed, so the
		// list keeps this model reachable for as long as the list lives.
		entitiesList.getObservableList().addListChangeListener(new IListChangeListener() {
			@Override
			public void handleListChange(ListChangeEvent event) {
				reload();
			}
		});
	}

	public EntitiesList<ID, E> getEntitiesList() {
		return entitiesList;
	}

	/**
	 * The predicate the listed entities must match; by default it accepts all.
	 */
	protected Predicate getPredicate() {
		return PredicateUtils.truePredicate();
	}

	@Override
	protected ListSearchResult<E> listEntities(DataOrder dataOrder, ID currentEntityId) {
		// Filters and orders the current list contents in memory each time.
		return PersistenceUtils.listEntities(getEntityType(), entitiesList.getList(), null,
				new PredicateListSearchData<ID, E>(getPredicate(), dataOrder, null, null, currentEntityId));
	}
}
