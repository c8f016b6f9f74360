/*
 * Converts persisted entities into a serializable target type and leaves the single-entity
 * conversion to subclasses. The array form wraps its input as a list, runs the collection form,
 * and copies the result into a new array of the target class. The collection form calls the
 * per-entity convert once for each element.
 */
package org.evnovex.jaf.hibernate;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.hibernate.Session;
import org.evnovex.jaf.persistence.Entity;

public abstract class AbstractEntityConverter
	<E extends Entity<? extends Serializable>, C extends Serializable>
		implements EntityConverter<E, C> {

	private final Class<C> convertedEntityType;

	protected AbstractEntityConverter(Class<C> convertedEntityType) {
		Validate.notNull(convertedEntityType);
		this.convertedEntityType = convertedEntityType;
	}

	protected final Class<C> getConvertedEntityType() {
		return convertedEntityType;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final C[] convert(Session session, E[] entities) {
		Validate.notNull(entities);
		return convert(session, Arrays.asList(entities))
				.toArray((C[]) Array.newInstance(convertedEntityType, entities.length));
	}

	@Override
	public Collection<C> convert(Session session, Collection<E> entities) {
		Validate.notNull(entities);
		// A Set input gives a HashSet, so converted values that are equal collapse and order is
		// lost. Any other collection keeps order and duplicates in an ArrayList.
		Collection<C> convertedEntities = (entities instanceof Set) ? new HashSet<C>() : new ArrayList<C>();
		for (E entity : entities)
			convertedEntities.add(convert(session, entity));
		return convertedEntities;
	}

}
