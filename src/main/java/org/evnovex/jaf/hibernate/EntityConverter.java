package org.evnovex.jaf.hibernate;

import java.io.Serializable;
import java.util.Collection;

import org.hibernate.Session;
import org.evnovex.jaf.persistence.Entity;

/**
 * Responsible for converting given entities to other objects.
 *
 * @param <E> the base entity.
 * @param <C> the converted objects.
 *
 */
public interface EntityConverter<E extends Entity<? extends Serializable>, C extends Serializable> {

    /**
     * Converts given entity to another object.
     *
     * @param session current session.
     * @param entity  entity to convert.
     *
     * @return converted object.
     */
    C convert(Session session, E entity);


    /**
     * Converts given entities to other objects.
     *
     * @param session   current session.
     * @param entities  entities to convert
     *
     * @return converted objects.
     */
    C[] convert(Session session, E[] entities);


    /**
     * Converts given collection of entities to a collection of other objects.
     *
     * @param session   current session.
     * @param entities  entities to convert.
     *
     * @return converted objects.
     */
    Collection<C> convert(Session session, Collection<E> entities);
}
