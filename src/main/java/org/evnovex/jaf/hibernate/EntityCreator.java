package org.evnovex.jaf.hibernate;

import java.io.Serializable;

import org.evnovex.jaf.persistence.Entity;

/**
 * Responsible for creating entities.
 *
 */
public interface EntityCreator {

    /**
     * Creates a new instance of the given entity type.
     *
     * @param entityType the entity type.
     *
     * @return the new entity.
     */
    <E extends Entity<? extends Serializable>> E create(final Class<E> entityType);
}
