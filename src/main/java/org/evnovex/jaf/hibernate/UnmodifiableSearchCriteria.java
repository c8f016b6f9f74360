/*
 * Wraps a copy of existing search criteria so it can be handed out without being changed. The
 * constructor copies through the SearchCriteria copy constructor, and every mutator overridden
 * here throws UnsupportedOperationException instead of changing state. Reading methods are not
 * overridden and behave as in SearchCriteria. To get a modifiable version, pass this object to the
 * SearchCriteria copy constructor.
 */
package org.evnovex.jaf.hibernate;

import java.io.Serializable;

import org.hibernate.FetchMode;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projection;
import org.hibernate.transform.ResultTransformer;
import org.evnovex.jaf.persistence.Entity;

/**
 * Read-only copy of search criteria: every mutator throws {@link UnsupportedOperationException}.
 * Copies made of it by the {@link SearchCriteria} copy constructor are modifiable again.
 */
public class UnmodifiableSearchCriteria<E extends Entity<? extends Serializable>> extends SearchCriteria<E> {

    private static final long serialVersionUID = -2319178652706375301L;

    /**
     * If the SearchCriteria copy constructor called one of the mutators overridden below on this
     * instance, that call would reach the throwing override, so the copy must be made without
     * them.
     */
    public UnmodifiableSearchCriteria(SearchCriteria<E> searchCriteria) {
        super(searchCriteria);
    }

    /**
     * Adding a restriction is refused; to narrow the search, copy into a plain SearchCriteria and
     * add the restriction there.
     */
    @Override
    public DetachedCriteria add(Criterion criterion) {
        throw new UnsupportedOperationException();
    }

    /**
     * All three createAlias overloads throw, so no join can be added through an alias.
     */
    @Override
    public DetachedCriteria createAlias(String associationPath, String alias) throws HibernateException {
        throw new UnsupportedOperationException();
    }

    @Override
    public DetachedCriteria createAlias(String associationPath, String alias, int joinType) throws HibernateException {
        throw new UnsupportedOperationException();
    }

    @Override
    public DetachedCriteria createAlias(String associationPath, String alias, int joinType, Criterion withClause) throws HibernateException {
        throw new UnsupportedOperationException();
    }

    /**
     * All five createCriteria overloads throw as well, since each would add a join to the query.
     */
    @Override
    public DetachedCriteria createCriteria(String associationPath) throws HibernateException {
        throw new UnsupportedOperationException();
    }

    @Override
    public DetachedCriteria createCriteria(String associationPath, String alias) throws HibernateException {
        throw new UnsupportedOperationException();
    }

    @Override
    public DetachedCriteria createCriteria(String associationPath, int joinType) throws HibernateException {
        throw new UnsupportedOperationException();
    }

    @Override
    public DetachedCriteria createCriteria(String associationPath, String alias, int joinType) throws HibernateException {
        throw new UnsupportedOperationException();
    }

    @Override
    public DetachedCriteria createCriteria(String associationPath, String alias, int joinType, Criterion withClause) throws HibernateException {
        throw new UnsupportedOperationException();
    }

    /**
     * Fetch mode, projection, result transformer, comment and both lock mode setters change the
     * generated query or the shape of its result, so each one throws.
     */
    @Override
    public DetachedCriteria setFetchMode(String associationPath, FetchMode mode) throws HibernateException {
        throw new UnsupportedOperationException();
    }

    @Override
    public DetachedCriteria setProjection(Projection projection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DetachedCriteria setResultTransformer(ResultTransformer resultTransformer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DetachedCriteria setComment(String comment) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DetachedCriteria setLockMode(LockMode lockMode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DetachedCriteria setLockMode(String alias, LockMode lockMode) {
        throw new UnsupportedOperationException();
    }

    /**
     * The cache settings of SearchCriteria are locked too; these two return SearchCriteria rather
     * than DetachedCriteria so that calls can be chained.
     */
    @Override
    public SearchCriteria<E> setCacheable(boolean cacheable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SearchCriteria<E> setCacheRegion(String cacheRegion) {
        throw new UnsupportedOperationException();
    }
}
