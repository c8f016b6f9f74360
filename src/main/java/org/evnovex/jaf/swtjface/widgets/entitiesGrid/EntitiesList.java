package org.evnovex.jaf.swtjface.widgets.entitiesGrid;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.swtjface.binding.Realms;

/**
 * A list of entities whose changes are observed: it wraps the given list without copying it.
 */
public class EntitiesList<ID extends Serializable, E extends Entity<ID>> {

	private final Class<E> entityType;

	private final IObservableList entities;

	public EntitiesList(Class<E> entityType, List<E> entities) {
		Validate.notNull(entityType);
		Validate.notNull(entities);
		this.entityType = entityType;
		// Only changes made through this wrapper, in the realm from Realms.getRealm(), are
		// reported; edits made straight to the given list are not.
		this.entities = new WritableList(Realms.getRealm(), entities, entityType);
	}

	public Class<E> getEntityType() {
		return entityType;
	}

	/**
	 * The entities; changes made to this list are reported to its observers.
	 */
	@SuppressWarnings("unchecked")
	public List<E> getList() {
		// The raw observable list is handed out as List<E> unchecked.
		return entities;
	}

	public IObservableList getObservableList() {
		return entities;
	}
}
