package org.evnovex.jaf.hibernate;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import net.sf.oval.constraint.NotNull;
import net.sf.oval.constraint.Size;

import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.ListSearchData;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.TreeSearchData;
import org.evnovex.jaf.persistence.TreeSearchResult;
import org.evnovex.jaf.persistence.exception.OutdatedEntityVersionException;
import org.evnovex.jaf.persistence.exception.UnknownEntityException;
import org.evnovex.jaf.spring.BO;

/**
 * Base Hibernate business object.
 *
 * @param <ID> the type of the ID used by the entities managed by this {@code HibernateBO}.
 * @param <E>  the type of the entities managed by this {@code HibernateBO}.
 * @param <T>  the decorated type of the entities managed by this BO.
 *
 */
public interface HibernateBO<ID extends Serializable, E extends Entity<ID>, T extends E> extends BO {

    /**
     * Inserts given transient object and returns its ID.
     *
     * @param transientObject         object to be inserted.
     * @param persistencyDefinition   definition of objects which must be persisted.
     *
     * @return ID.
     */
    @NotNull
    ID insertTransient(final @NotNull T transientObject, final PersistencyDefinition<T> persistencyDefinition);


    /**
     * Retrieves transient entity by ID together with the related objects given by the transiency definitions.
     *
     * @param id                    id of object.
     * @param transiencyDefinitions definition of objects to be loaded dependent on the input transient object.
     *
     * @return transient entity with related objects given in transiencyDefinitions.
     */
    T getTransientById(ID id,
                       Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions);


    /**
     * Retrieves simple entity converted into another object.
     *
     * @param id        id of entity.
     * @param converter converter.
     *
     * @return converted object.
     */
    <C extends Serializable> C getConvertedEntityById(ID id, EntityConverter<E, C> converter);


    /**
     * Updates given transient object.
     *
     * @param transientObject       object to be updated.
     * @param persistencyDefinition definition of objects to be persisted.
     *
     * @throws UnknownEntityException         on access to unknown entity.
     * @throws OutdatedEntityVersionException on usage of an outdated entity.
     */
    void updateTransient(final @NotNull T transientObject,
                         final PersistencyDefinition<T> persistencyDefinition) throws UnknownEntityException,
        OutdatedEntityVersionException;


    /**
     * Persists given transient object.
     *
     * @param transientObject       object to be persisted.
     * @param persistencyDefinition definition of objects to be persisted.
     *
     * @return ID.
     *
     * @throws OutdatedEntityVersionException on usage of an outdated entity.
     */
    ID persistTransient(final @NotNull T transientObject,
                        final PersistencyDefinition<T> persistencyDefinition) throws OutdatedEntityVersionException;


    /**
     * Deletes an existing object from the db.
     *
     * @param objectToDelete object to delete.
     *
     * @return <code>true</code> if record was deleted.
     *
     * @throws OutdatedEntityVersionException on usage of an outdated entity.
     */
    boolean deleteTransient(final @NotNull T objectToDelete) throws OutdatedEntityVersionException;


    /**
     * Deletes existing objects in/from the db.
     *
     * @param objectsToDelete objects to delete.
     *
     * @throws UnknownEntityException         on access to unknown entity.
     * @throws OutdatedEntityVersionException on usage of an outdated entity.
     */
    void deleteTransients(final @NotNull @Size(min = 1) List<T> objectsToDelete) throws UnknownEntityException,
        OutdatedEntityVersionException;


    /**
     * Deletes transient entity object identified by the given id.
     *
     * @param id transient object id.
     *
     * @return <code>true</code> if record was deleted.
     *
     * @throws UnknownEntityException         on access to unknown entity.
     */
    boolean deleteTransientById(final @NotNull ID id) throws UnknownEntityException;


    /**
     * Deletes existing transient entity objects identified by the given ids.
     *
     * @param ids transient objects ids.
     *
     * @throws UnknownEntityException         on access to unknown entity.
     */
    void deleteTransientByIds(final @NotNull @Size(min = 1) List<ID> ids) throws UnknownEntityException;


    /**
     * Deletes transient entity object identified by the given id and version.
     *
     * @param id      transient object id.
     * @param version the <i>expected</i> version of the object.
     *
     * @return <code>true</code> if record was deleted.
     *
     * @throws UnknownEntityException on access to unknown entity.
     */
    boolean deleteTransientById(final @NotNull ID id, final Timestamp version) throws UnknownEntityException,
        OutdatedEntityVersionException;


    /**
     * Deletes existing transient entity objects identified by the given ids and versions.
     *
     * @param idVersions transient objects ids together with expected versions.
     *
     * @throws UnknownEntityException on access to unknown entity.
     */
    void deleteTransientByIds(final @NotNull @Size(min = 1) Map<ID, Timestamp> idVersions) throws UnknownEntityException,
        OutdatedEntityVersionException;


    /**
     * Searches a unique object via criteria query.
     *
     * @param searchDefinition      search definition.
     * @param transiencyDefinitions definition of objects to be loaded depending on the input transient object.
     *
     * @return found object.
     */
    T getTransient(final CriteriaSearchDefinition<E> searchDefinition,
                   final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions);


    /**
     * Retrieves simple entity converted into another object using given criteria.
     *
     * @param searchDefinition search definition.
     * @param converter        converter.
     *
     * @return converted object.
     */
    <C extends Serializable> C getConvertedEntity(CriteriaSearchDefinition<E> searchDefinition,
                                                  EntityConverter<E, C> converter);


    /**
     * Searches matching objects via criteria query.
     *
     * @param searchDefinition      search definition.
     * @param transiencyDefinitions definition of objects to be loaded depending on the input transient object.
     *
     * @return found objects.
     */
    List<T> findTransients(final CriteriaSearchDefinition<E> searchDefinition,
                           final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions);


    /**
     * Searches matching entities using given search criteria and converts them into other objects.
     * 
     * @param searchDefinition  search definition.
     * @param converter         converter.
     * 
     * @return converted objects.
     */
    <C extends Serializable> List<C> findConvertedEntities(CriteriaSearchDefinition<E> searchDefinition,
                                                           EntityConverter<E, C> converter);


    /**
     * Searches in the DB for Objects that match given criteria, limiting the results to the defined range.
     *
     * @param listSearchData        criteria to search for.
     * @param transiencyDefinitions definition of objects to be loaded depending on the input transient object.
     *
     * @return search result.
     */
    ListSearchResult<T> listTransients(final ListSearchDefinition<ID, E> listSearchData,
                                       final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions);


    /**
     * Converts an object into its "Transient" object.
     *
     * @param entity                the object to convert.
     * @param transiencyDefinitions definition of objects to be loaded dependent on the input transient object.
     *
     * @return the "Transient" object.
     */
    T toTransient(E entity,
                  Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions);


    /**
     * Converts the objects of given search result into their "Transient" objects.
     *
     * @param searchResult          search result.
     * @param transiencyDefinitions definition of objects to be loaded dependent on the input transient object.
     *
     * @return search result of "Transient" objects.
     */
    ListSearchResult<T> toTransients(final ListSearchResult<E> searchResult,
                                     final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions);


    /**
     * Converts given objects into their "Transient" objects.
     *
     * @param baseObjects           objects to convert.
     * @param transiencyDefinitions definition of objects to be loaded dependent on the input transient object.
     *
     * @return list of "Transient" objects.
     */
    List<T> toTransients(final List<E> baseObjects,
                         final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions);


    /**
     * Searches in the DB for entities that match given criteria, limiting the results to the defined range, and
     * converts them into other objects.
     *
     * @param listSearchData        criteria to search for.
     * @param converter             converter.
     *
     * @return search result of converted objects.
     */
    <C extends Serializable> ListSearchResult<C> listConvertedEntities(ListSearchDefinition<ID, E> listSearchData,
                                                                       EntityConverter<E, C> converter);


    /**
     * Returns the transient entities to fill a tree view.
     *
     * @param searchCriteria        base search criteria object.
     * @param treeSearchData        tree search data.
     * @param propertyName          grand parent property name.
     * @param transiencyDefinitions definition of objects to be loaded dependent on the input transient object.
     *
     * @return tree search result.
     */
    TreeSearchResult<ID, T> listTreeTransients(SearchCriteria<E> searchCriteria,
                                               TreeSearchData<ID, ? extends ListSearchData<ID>> treeSearchData,
                                               String propertyName,
                                               Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions);


    /**
     * Returns the transient entities to fill a tree view.
     *
     * @param baseSearchCriteriaProvider base search criteria provider.
     * @param treeSearchData             tree search data.
     * @param propertyName               grand parent property name.
     * @param transiencyDefinitions      definition of objects to be loaded dependent on the input transient object.
     *
     * @return tree search result.
     */
    TreeSearchResult<ID, T> listTreeTransients(
        TreeBaseSearchCriteriaProvider<ID, E> baseSearchCriteriaProvider,
        TreeSearchData<ID, ? extends ListSearchData<ID>> treeSearchData, String propertyName,
        Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions);
}
