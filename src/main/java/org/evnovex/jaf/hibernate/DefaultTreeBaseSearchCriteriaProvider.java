package org.evnovex.jaf.hibernate;

import java.io.Serializable;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.persistence.Entity;

/**
 * Default implementation of the {@code TreeBaseSearchCriteriaProvider} interface.
 *
 * @param <ID> the entity identifier class.
 * @param <E>  the entity class.
 *
 */
public class DefaultTreeBaseSearchCriteriaProvider<ID extends Serializable, E extends Entity<ID>>
    implements TreeBaseSearchCriteriaProvider<ID, E> {

    /**
     * The same criteria object is handed out for every call, whatever the ids, so callers that
     * modify it affect every later caller.
     */
    private final SearchCriteria<E> baseSearchCriteria;


    /**
     * Creates a new instance of this {@code DefaultTreeBaseSearchCriteriaProvider} class.
     *
     * @param entityType         the entity class.
     * @param baseSearchCriteria the base search criteria.
     */
    public DefaultTreeBaseSearchCriteriaProvider(Class<E> entityType, SearchCriteria<E> baseSearchCriteria) {
        Validate.notNull(entityType);

        // A null base criteria is replaced by an empty criteria for the entity type, so the
        // getters never return null.
        this.baseSearchCriteria = baseSearchCriteria == null ? new SearchCriteria<E>(entityType)
            : baseSearchCriteria;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public SearchCriteria<E> getBaseSearchCriteria(ID currentEntityId, ID parentEntityId) {
        // Both ids are ignored; every tree level gets the same base criteria.
        return this.baseSearchCriteria;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public SearchCriteria<E> getBaseSearchCriteria(ID grandEntityId) {
        return this.baseSearchCriteria;
    }
}
