package org.evnovex.jaf.hibernate;

import java.io.Serializable;
import java.util.List;

import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.ListSearchData;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.TreeSearchData;
import org.evnovex.jaf.persistence.TreeSearchResult;
import org.evnovex.jaf.persistence.exception.UnknownEntityException;
import org.evnovex.jaf.spring.execution.ExecutionUnit;
import org.evnovex.jaf.spring.stereotype.DAO;

/**
 * Base Hibernate access object.
 *
 * @param <ID> the type of the ID used by the entities managed by this {@code HibernateDAO}.
 * @param <E>  the type of the entities managed by this {@code HibernateDAO}.
 *
 */
@DAO
public interface HibernateDAO<ID extends Serializable, E extends Entity<ID>> extends ExecutionUnit {

    /**
     * Returns the class of the entities managed by this DAO.
     *
     * @return the class of the entities managed by this DAO.
     */
    Class<E> getEntityType();


    /**
     * Returns the {@code HibernateDataManager} used by this {@code HibernateDAO}.
     *
     * @return the {@code HibernateDataManager} used by this {@code HibernateDAO}.
     */
    HibernateDataManager getDataManager();


    /**
     * Creates a new entity.
     *
     * @return the new entity.
     */
    E create();


    /**
     * Inserts a new entity and returns its assigned ID.
     *
     * @param entity the entity to insert.
     *
     * @return assigned ID.
     */
    ID insert(E entity);


    /**
     * Returns the persistent entity with given id.
     *
     * @param id instance identifier / id object's value
     *
     * @return the entity with given id.
     */
    E getById(ID id);


    /**
     * Returns the persistent entity with given id, optionally locking it.
     *
     * @param id       instance identifier / id object's value
     * @param lock     true if record should be locked.
     *
     * @return the entity with given id.
     */
    E getById(ID id, boolean lock);


    /**
     * Updates given entity.
     *
     * @param entity entity to update.
     *
     * @return the resulting entity.
     */
    E update(E entity);


    /**
     * Persists a given entity.
     *
     * @param basePersistentObject entity to persist.
     *
     * @return entity ID.
     */
    ID persist(E basePersistentObject);


    /**
     * Deletes given Instance in/from the db.
     *
     * @param baseEntity object to delete.
     */
    void delete(E baseEntity);


    /**
     * Deletes Instance identified by given ID in/from the db.
     *
     * @param id id of the instance to delete.
     *
     * @throws UnknownEntityException on access to unknown entity.
     */
    void deleteById(ID id) throws UnknownEntityException;


    /**
     * Searches a unique entity via criteria query.
     *
     * @param searchData search data for criteria definition.
     *
     * @return found entity.
     */
    E get(CriteriaSearchDefinition<E> searchData);


    /**
     * Searches matching entities via criteria query.
     *
     * @param searchData search data for criteria definition.
     *
     * @return findings list.
     */
    List<E> find(final CriteriaSearchDefinition<E> searchData);


    /**
     * Searches in the DB for Objects that match given criteria, limiting the results to the defined range.
     *
     * @param listSearchData criteria to search for.
     *
     * @return search result.
     */
    ListSearchResult<E> list(ListSearchDefinition<ID, E> listSearchData);


    /**
     * Returns the entities to fill the tree view.
     *
     * @param searchCriteria base search criteria object.
     * @param listSearchData tree pagination and search data.
     * @param propertyName   grand parent property name.
     *
     * @return tree search result.
     */
    TreeSearchResult<ID, E> listTree(SearchCriteria<E> searchCriteria,
                                     TreeSearchData<ID, ? extends ListSearchData<ID>> listSearchData,
                                     String propertyName);


    /**
     * Returns the entities to fill the tree view.
     *
     * @param baseSearchCriteriaProvider base search criteria provider.
     * @param listSearchData             tree pagination and search data.
     * @param propertyName               grand parent property name.
     *
     * @return tree search result.
     */
    TreeSearchResult<ID, E> listTree(TreeBaseSearchCriteriaProvider<ID, E> baseSearchCriteriaProvider,
                                     TreeSearchData<ID, ? extends ListSearchData<ID>> listSearchData,
                                     String propertyName);
}
