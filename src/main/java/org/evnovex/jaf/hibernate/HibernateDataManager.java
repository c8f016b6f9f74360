/*
 * Adds a data layer for Entity objects to Spring's HibernateTemplate. It inserts, updates,
 * persists and deletes entities, loads them by id or by search criteria, pages lists, builds tree
 * views, and checks uniqueness. Public methods obtain a session with obtainSession, hand it to
 * private helpers that take a Session, and return it with releaseSession in a finally block.
 * Because of this, conversion to transients or other forms runs while the session is still open.
 * Queries are built in getCriteria, where a CriteriaTypeEnum chooses between loading entities,
 * ids, counts or the latest version.
 */
package org.evnovex.jaf.hibernate;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.HibernateException;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;
import org.evnovex.jaf.app.BaseAppContext;
import org.evnovex.jaf.beans.BeanUtilsEx;
import org.evnovex.jaf.hibernate.criterion.RestrictionsEx;
import org.evnovex.jaf.lang.ExecutionMessage;
import org.evnovex.jaf.lang.LogicUtils;
import org.evnovex.jaf.lang.StringResources;
import org.evnovex.jaf.persistence.DataOrder;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.EntityUniquenessDefinition;
import org.evnovex.jaf.persistence.ListSearchData;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.PersistenceConstants;
import org.evnovex.jaf.persistence.PersistenceUtils;
import org.evnovex.jaf.persistence.TreeSearchData;
import org.evnovex.jaf.persistence.TreeSearchResult;
import org.evnovex.jaf.persistence.Versionable;
import org.evnovex.jaf.persistence.exception.NotUniqueEntityException;
import org.evnovex.jaf.persistence.exception.OutdatedEntityVersionException;
import org.evnovex.jaf.persistence.exception.UnknownEntityException;
import org.evnovex.jaf.spring.execution.ExecutionInfoHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.orm.hibernate3.SessionFactoryUtils;

/**
 * Inherits getSession, getSessionFactory and checkWriteOperationAllowed from HibernateTemplate, so
 * a session factory must be set on the template before any method here is called.
 */
public class HibernateDataManager extends HibernateTemplate {

    private static final Logger LOGGER = LoggerFactory.getLogger(HibernateDataManager.class);

    /**
     * Chooses what getCriteria projects. ENTITIES loads full rows with paging, and IDS loads ids
     * with paging. INDEX loads ids in list order without paging so a position can be found. COUNT
     * returns a row count, COUNT_AND_MAXVERSION returns an Object[] of count and maximum version,
     * and MAXVERSION projects the maximum version alone.
     */
    private enum CriteriaTypeEnum {
        ENTITIES,
        IDS,
        COUNT,
        MAXVERSION,
        COUNT_AND_MAXVERSION,
        INDEX
    }

    /**
     * Keys of message patterns that addPersistenceExecutionMessage looks up in the current
     * StringResources; each pattern is formatted with the localized entity title and the entity
     * id.
     */
    private static final String INSERTED_ENTITY_MESSAGE_KEY = "hibernate.message.insertedEntity";
    private static final String UPDATED_ENTITY_MESSAGE_KEY = "hibernate.message.updatedEntity";
    private static final String PERSISTED_ENTITY_MESSAGE_KEY = "hibernate.message.persistedEntity";
    private static final String DELETED_ENTITY_MESSAGE_KEY = "hibernate.message.deletedEntity";

    /**
     * When true, insert, update, persist and delete operations record a localized ExecutionMessage
     * through ExecutionInfoHolder. Being a plain boolean field, it is false until
     * setAddPersistenceExecutionMessages is called.
     */
    private boolean addPersistenceExecutionMessages;

    /**
     * Collaborator handed to HibernatePersistor for transient writes. It is injected through
     * setEntityCreator with required=false, so it can stay null.
     */
    private EntityCreator entityCreator;

    /**
     * Saves a new entity and returns the identifier that Session.save assigns. The write check
     * runs first, so a session that may not be written to fails before anything is saved.
     */
    public Serializable insertEntity(Entity<? extends Serializable> entity) throws HibernateException {
        Validate.notNull(entity);

        Session session = obtainSession();

        Serializable id;
        try {
            // HibernateTemplate refuses writes here when the session's flush mode is manual,
            // unless the template itself is set to flush eagerly.
            checkWriteOperationAllowed(session);

            id = session.save(entity);

            if (addPersistenceExecutionMessages) {
                addPersistenceExecutionMessage(INSERTED_ENTITY_MESSAGE_KEY, (Class) entity.getClass(), id);
            }
        } finally {
            // The finally block returns the session even when save or the message lookup throws,
            // so no session is left open on failure.
            releaseSession(session);
        }

        // Logged only after the session has been released, using the id that save returned.
        LOGGER.debug("Inserted entity '{}' with id {}", entity.getClass().getName(), id);

        return id;
    }

    /**
     * Inserts a transient through HibernatePersistor.insert, passing the persistency definition
     * and the possibly null entityCreator. The id it returns is both the result and the id shown
     * in the execution message.
     */
    public Serializable insertTransient(Entity<? extends Serializable> tranzient,
            PersistencyDefinition<? extends Entity<? extends Serializable>> persistencyDefinition)
            throws HibernateException {
        Validate.notNull(tranzient);

        Session session = obtainSession();

        Serializable id;
        try {
            checkWriteOperationAllowed(session);

            id = HibernatePersistor.insert(session, tranzient, persistencyDefinition, entityCreator);

            if (addPersistenceExecutionMessages) {
                addPersistenceExecutionMessage(INSERTED_ENTITY_MESSAGE_KEY, (Class) tranzient.getClass(), id);
            }
        } finally {
            releaseSession(session);
        }

        return id;
    }

    /**
     * Convenience form without a lock; like the locking form it returns null, not an exception,
     * when no row has the id.
     */
    public Entity<? extends Serializable> getEntityById(
            Class<? extends Entity<? extends Serializable>> entityType, Serializable id)
            throws HibernateException {
        Validate.notNull(entityType);
        Validate.notNull(id);

        return getEntityById(entityType, id, false);
    }

    /**
     * Public form that owns the session. With lock true, the row is read with LockOptions.UPGRADE,
     * a pessimistic lock that lasts until the surrounding transaction ends; with false, no lock is
     * requested.
     */
    public Entity<? extends Serializable> getEntityById(
            Class<? extends Entity<? extends Serializable>> entityType, Serializable id, boolean lock)
            throws HibernateException {
        Validate.notNull(entityType);
        Validate.notNull(id);

        Entity<? extends Serializable> entity = null;

        Session session = obtainSession();
        try {
            // The private overload does the lookup, so the locking and the not-found logging stay
            // in one place for all id-based getters.
            entity = getEntityById(session, entityType, id, lock);
        } finally {
            releaseSession(session);
        }

        return entity;
    }

    /**
     * Loads the entity and converts it with HibernateTransientor while the same session is still
     * open. The transiency definitions decide the conversion. When the id is not found, the method
     * returns null without calling the transientor.
     */
    public Entity<? extends Serializable> getTransientById(
            Class<? extends Entity<? extends Serializable>> entityType, Serializable id,
            Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions)
            throws HibernateException {
        Validate.notNull(entityType);
        Validate.notNull(id);

        Entity<? extends Serializable> tranzient = null;

        Session session = obtainSession();
        try {
            // Loaded without a lock, because the result is only converted, not updated.
            Entity<? extends Serializable> entity = getEntityById(session, entityType, id, false);
            if (entity != null) {
                tranzient = HibernateTransientor.getTransient(session, entity, transiencyDefinitions);
            }
        } finally {
            releaseSession(session);
        }

        return tranzient;
    }

    /**
     * Works like getTransientById, but hands the loaded entity and the open session to the
     * caller's EntityConverter and returns what it produces, or null when nothing is found.
     */
    public Serializable getConvertedEntityById(
            Class<? extends Entity<? extends Serializable>> entityType, Serializable id,
            EntityConverter<? extends Entity<? extends Serializable>, ? extends Serializable> entityConverter)
            throws HibernateException {
        Validate.notNull(entityType);
        Validate.notNull(id);
        Validate.notNull(entityConverter);

        Serializable convertedEntity = null;

        Session session = obtainSession();
        try {
            Entity<? extends Serializable> entity = getEntityById(session, entityType, id, false);
            if (entity != null) {
                // The wildcard converter is cast so that convert accepts the loaded entity; the
                // caller has to supply a converter that fits entityType.
                convertedEntity = ((EntityConverter<Entity<? extends Serializable>, Serializable>) entityConverter)
                        .convert(session, entity);
            }
        } finally {
            releaseSession(session);
        }

        return convertedEntity;
    }

    /**
     * Shared lookup for the id-based getters. Session.get returns null for an unknown id; this is
     * logged as a warning with the readable entity name and passed back instead of thrown.
     */
    private Entity<? extends Serializable> getEntityById(Session session, Class<? extends Entity<? extends Serializable>> entityType, Serializable id, boolean lock)
            throws HibernateException {
        Validate.notNull(session);
        Validate.notNull(entityType);
        Validate.notNull(id);

        Entity<? extends Serializable> entity = (Entity<? extends Serializable>) session
                .get(entityType, id, lock ? LockOptions.UPGRADE : LockOptions.NONE);

        if (entity == null) {
            LOGGER.warn("'{}' with id {} is not found", PersistenceUtils.getEntityName(entityType, false), id);
        }

        return entity;
    }

    /**
     * Merges a possibly detached entity into the session. Session.merge copies the argument's
     * state onto a managed instance and returns that instance, so callers should keep working with
     * the returned object rather than the argument.
     */
    public Entity<? extends Serializable> updateEntity(Entity<? extends Serializable> entity) throws HibernateException {
        Validate.notNull(entity);

        Session session = obtainSession();

        Entity<? extends Serializable> persistedEntity;
        try {
            checkWriteOperationAllowed(session);

            // The cast is unchecked; merge returns an instance of the same mapped class as the
            // argument.
            persistedEntity = (Entity<? extends Serializable>) session.merge(entity);

            if (addPersistenceExecutionMessages) {
                addPersistenceExecutionMessage(UPDATED_ENTITY_MESSAGE_KEY, (Class) entity.getClass(), persistedEntity.getEntityId());
            }
        } finally {
            releaseSession(session);
        }

        return persistedEntity;
    }

    /**
     * Updates through HibernatePersistor.update, which may throw UnknownEntityException or
     * OutdatedEntityVersionException. Either one propagates after the finally block has released
     * the session, and no execution message is added in that case.
     */
    public void updateTransient(Entity<? extends Serializable> tranzient,
            PersistencyDefinition<? extends Entity<? extends Serializable>> persistencyDefinition)
            throws UnknownEntityException, OutdatedEntityVersionException, HibernateException {
        Validate.notNull(tranzient);

        Session session = obtainSession();
        try {
            checkWriteOperationAllowed(session);

            HibernatePersistor.update(session, tranzient, persistencyDefinition, entityCreator);

            if (addPersistenceExecutionMessages) {
                addPersistenceExecutionMessage(UPDATED_ENTITY_MESSAGE_KEY, (Class) tranzient.getClass(),
                        tranzient.getEntityId());
            }
        } finally {
            releaseSession(session);
        }
    }

    /**
     * Saves or merges depending on whether a row exists. With a null id, or no stored row for the
     * id, save inserts and may assign a new id. Otherwise merge copies the state onto the stored
     * row. Example: an entity carrying id 12 with no row 12 is saved, and the id returned is the
     * one save gives back.
     */
    public Serializable persistEntity(Entity<? extends Serializable> entity) throws HibernateException {
        Validate.notNull(entity);

        Serializable entityId = entity.getEntityId();

        Session session = obtainSession();
        try {
            checkWriteOperationAllowed(session);

            // The existence check is a full Session.get on the mapped entity type from
            // HibernateUtils, so an existing row is loaded into the session before merge copies
            // onto it.
            if (entityId == null || session.get(HibernateUtils.getEntityType(entity), entityId) == null) {
                entityId = session.save(entity);
            } else {
                // The managed copy that merge returns is not kept; in this branch the returned id
                // is the argument's own id.
                session.merge(entity);
            }

            if (addPersistenceExecutionMessages) {
                addPersistenceExecutionMessage(PERSISTED_ENTITY_MESSAGE_KEY, (Class) entity.getClass(), entityId);
            }
        } finally {
            releaseSession(session);
        }

        return entityId;
    }

    /**
     * Insert-or-update for transients, decided inside HibernatePersistor.persist; the id it
     * returns is used for the message and passed back.
     */
    public Serializable persistTransient(Entity<? extends Serializable> tranzient,
            PersistencyDefinition<? extends Entity<? extends Serializable>> persistencyDefinition)
            throws UnknownEntityException, OutdatedEntityVersionException, HibernateException {
        Validate.notNull(tranzient);

        Session session = obtainSession();

        Serializable id;
        try {
            checkWriteOperationAllowed(session);

            id = HibernatePersistor.persist(session, tranzient, persistencyDefinition, entityCreator);

            if (addPersistenceExecutionMessages) {
                addPersistenceExecutionMessage(PERSISTED_ENTITY_MESSAGE_KEY, (Class) tranzient.getClass(), id);
            }
        } finally {
            releaseSession(session);
        }

        return id;
    }

    /**
     * Deletes an entity instance in a write-checked session through the private deleteEntity,
     * which also logs and records the execution message.
     */
    public void deleteEntity(Entity<? extends Serializable> entity) throws HibernateException {
        Validate.notNull(entity);

        Session session = obtainSession();
        try {
            checkWriteOperationAllowed(session);

            deleteEntity(session, entity);
        } finally {
            releaseSession(session);
        }
    }

    /**
     * Deletes the stored row that matches a transient. The transient's class is mapped to its
     * entity class with PersistenceUtils.getEntityType, and for Versionable types the transient's
     * version is passed so that a stale transient is rejected. Returns false when no row has the
     * id.
     */
    public boolean deleteTransient(Entity<? extends Serializable> tranzient)
            throws OutdatedEntityVersionException, HibernateException {
        Validate.notNull(tranzient);

        Class<? extends Entity<? extends Serializable>> transientType =
                (Class<? extends Entity<? extends Serializable>>) tranzient.getClass();

        Class<? extends Entity<? extends Serializable>> entityType =
                PersistenceUtils.getEntityType(transientType);

        // A null id is refused with a RuntimeException before any session is obtained, since there
        // is nothing to look up.
        Serializable entityId = tranzient.getEntityId();
        if (entityId == null) {
            throw new RuntimeException(
                    String.format("Entity id is not specified for '%s'", transientType.getName()));
        }

        // The version is read only for Versionable types, which matches the rule in
        // deleteTransientById that a version may only accompany a Versionable type.
        return deleteTransientById(entityType, entityId,
                Versionable.class.isAssignableFrom(entityType)
                        ? ((Versionable) tranzient).getVersion() : null);
    }

    /**
     * Deletes each transient in list order through deleteTransientById, which obtains and releases
     * a session for every element. A missing row is skipped without notice. A null id or a version
     * mismatch throws, which stops the loop after the earlier elements have already been passed to
     * Session.delete.
     */
    public void deleteTransients(List<? extends Entity<? extends Serializable>> transients)
            throws HibernateException, OutdatedEntityVersionException {
        Validate.notEmpty(transients);

        for (Entity<? extends Serializable> tranzient : transients) {
            Class<? extends Entity<? extends Serializable>> transientType =
                    (Class<? extends Entity<? extends Serializable>>) tranzient.getClass();

            Class<? extends Entity<? extends Serializable>> entityType =
                    PersistenceUtils.getEntityType(transientType);

            Serializable entityId = tranzient.getEntityId();
            if (entityId == null) {
                throw new RuntimeException(
                        String.format("Entity id is not specified for '%s'", transientType.getName()));
            }

            deleteTransientById(entityType, entityId,
                    Versionable.class.isAssignableFrom(entityType)
                            ? ((Versionable) tranzient).getVersion() : null);
        }
    }

    /**
     * Unlike deleteTransientById, a missing row here is an error and throws UnknownEntityException
     * with the type and id. No version check is made.
     */
    public void deleteEntityById(Class<? extends Entity<? extends Serializable>> entityType, Serializable id)
            throws HibernateException, UnknownEntityException {
        Validate.notNull(entityType);
        Validate.notNull(id);

        Session session = obtainSession();
        try {
            checkWriteOperationAllowed(session);

            Entity<? extends Serializable> entity = (Entity<? extends Serializable>) session.get(entityType, id);
            if (entity == null) {
                throw new UnknownEntityException(entityType, id);
            }

            deleteEntity(session, entity);
        } finally {
            releaseSession(session);
        }
    }

    /**
     * Delegates with a null version, so no optimistic check is done. Returns whether a row was
     * found and deleted; a missing row gives false, not an exception.
     */
    public boolean deleteTransientById(Class<? extends Entity<? extends Serializable>> entityType, Serializable id) {
        Validate.notNull(entityType);
        Validate.notNull(id);

        return deleteTransientById(entityType, id, null);
    }

    /**
     * Builds an id-to-version map with null versions, so no id is version-checked. Duplicate ids
     * collapse into one HashMap key, and the map's iteration order, not the list order, decides
     * the deletion order.
     */
    public void deleteTransientByIds(Class<? extends Entity<? extends Serializable>> entityType, List<? extends Serializable> ids)
            throws OutdatedEntityVersionException, UnknownEntityException {
        Validate.notNull(entityType);
        Validate.notEmpty(ids);

        Map<Serializable,Timestamp> idVersionData = new HashMap();
        for (Serializable id : ids) {
            idVersionData.put(id, null);
        }

        // The map overload throws UnknownEntityException for the first id that has no row, unlike
        // the single-id form.
        deleteTransientByIds(entityType, idVersionData);
    }

    /**
     * Optimistic delete. A non-null version must equal the stored version, otherwise
     * OutdatedEntityVersionException is thrown and nothing is deleted. A stored version of null
     * skips the check. Example: passing version v1 when the row holds v2 throws, and passing v1
     * when the row holds null deletes it.
     */
    public boolean deleteTransientById(Class<? extends Entity<? extends Serializable>> entityType, Serializable id, Timestamp version)
            throws HibernateException, OutdatedEntityVersionException {
        Validate.notNull(entityType);
        Validate.notNull(id);
        // A version may be given only for Versionable types, because the check below casts the
        // loaded entity to Versionable.
        Validate.isTrue(version == null || Versionable.class.isAssignableFrom(entityType));

        boolean deleted = false;

        Session session = obtainSession();
        try {
            checkWriteOperationAllowed(session);

            // The lookup runs in the write-checked session, so the entity that is checked is the
            // same instance that is then deleted.
            Entity<? extends Serializable> entity = (Entity<? extends Serializable>) session.get(entityType, id);
            if (entity != null) {
                if (version != null) {
                    Timestamp entityVersion = ((Versionable) entity).getVersion();
                    if (entityVersion != null && !version.equals(entityVersion)) {
                        throw new OutdatedEntityVersionException(entity);
                    }
                }

                deleteEntity(session, entity);

                deleted = true;
            }
        } finally {
            releaseSession(session);
        }

        return deleted;
    }

    /**
     * Deletes many rows in one session, each with an optional version, processing entries in the
     * map's iteration order. The first unknown id, stale version, or version given for a
     * non-versionable type throws. By then, earlier entries have already been passed to
     * Session.delete in that session.
     */
    public void deleteTransientByIds(Class<? extends Entity<? extends Serializable>> entityType, Map<? extends Serializable,Timestamp> idVersionData)
            throws HibernateException, OutdatedEntityVersionException, UnknownEntityException {
        Validate.notNull(entityType);
        Validate.notEmpty(idVersionData);

        Session session = obtainSession();
        try {
            checkWriteOperationAllowed(session);

            for (Map.Entry<? extends Serializable,Timestamp> entry : idVersionData.entrySet()) {
                Serializable id = entry.getKey();
                Timestamp version = entry.getValue();

                // Checked per entry rather than once, so an entry with a version fails only when
                // the loop reaches it. The IllegalArgumentException carries no message.
                if (version != null && !Versionable.class.isAssignableFrom(entityType)) {
                    throw new IllegalArgumentException();
                }

                Entity<? extends Serializable> entity = (Entity<? extends Serializable>) session.get(entityType, id);
                if (entity != null) {
                    if (version != null) {
                        Timestamp entityVersion = ((Versionable) entity).getVersion();
                        if (entityVersion != null && !version.equals(entityVersion)) {
                            throw new OutdatedEntityVersionException(entity);
                        }
                    }

                    deleteEntity(session, entity);
                } else {
                    // A missing row is an error here, in contrast with deleteTransientById, which
                    // reports it by returning false.
                    throw new UnknownEntityException(entityType, id);
                }
            }
        } finally {
            releaseSession(session);
        }
    }

    /**
     * The single place where deletions reach Session.delete. The public delete paths that find an
     * entity call it, so the debug log and the execution message happen once per deleted entity.
     */
    private void deleteEntity(Session session, Entity<? extends Serializable> entity) throws HibernateException {
        Validate.notNull(session);
        Validate.notNull(entity);

        // Logged before delete so that the entry appears even when the delete call throws.
        LOGGER.debug("Deleting entity '{}' with id {}", entity.getClass().getName(), entity.getEntityId());

        session.delete(entity);

        if (addPersistenceExecutionMessages) {
            addPersistenceExecutionMessage(DELETED_ENTITY_MESSAGE_KEY, (Class) entity.getClass(), entity.getEntityId());
        }
    }

    /**
     * Finds a single entity matching the search definition and returns null when none matches.
     * Hibernate's uniqueResult throws when the final query yields more than one entity.
     */
    public Entity<? extends Serializable> getEntity(Class<? extends Entity<? extends Serializable>> entityType,
            CriteriaSearchDefinition<? extends Entity<? extends Serializable>> criteriaSearchDefinition) {
        Validate.notNull(entityType);
        Validate.notNull(criteriaSearchDefinition);

        Entity<? extends Serializable> entity;

        Session session = obtainSession();
        try {
            entity = getEntity(session, entityType, criteriaSearchDefinition);
        } finally {
            releaseSession(session);
        }

        return entity;
    }

    /**
     * Finds one entity like getEntity, then converts it to a transient inside the same session.
     * Returns null without conversion when nothing matches.
     */
    public Entity<? extends Serializable> getTransient(Class<? extends Entity<? extends Serializable>> entityType,
            CriteriaSearchDefinition<? extends Entity<? extends Serializable>> criteriaSearchDefinition,
            Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
        Validate.notNull(entityType);
        Validate.notNull(criteriaSearchDefinition);

        Entity<? extends Serializable> tranzient = null;

        Session session = obtainSession();
        try {
            Entity<? extends Serializable> entity = getEntity(session, entityType, criteriaSearchDefinition);
            if (entity != null) {
                tranzient = HibernateTransientor.getTransient(session, entity, transiencyDefinitions);
            }
        } finally {
            releaseSession(session);
        }

        return tranzient;
    }

    /**
     * Finds one entity like getEntity and passes it, together with the open session, to the
     * converter. Returns null when nothing matches.
     */
    public Serializable getConvertedEntity(Class<? extends Entity<? extends Serializable>> entityType,
            CriteriaSearchDefinition<? extends Entity<? extends Serializable>> criteriaSearchDefinition,
            EntityConverter<? extends Entity<? extends Serializable>, ? extends Serializable> entityConverter) {
        Validate.notNull(entityType);
        Validate.notNull(criteriaSearchDefinition);
        Validate.notNull(entityConverter);

        Serializable convertedEntity = null;

        Session session = obtainSession();
        try {
            Entity<? extends Serializable> entity = getEntity(session, entityType, criteriaSearchDefinition);
            if (entity != null) {
                convertedEntity = ((EntityConverter<Entity<? extends Serializable>, Serializable>) entityConverter)
                        .convert(session, entity);
            }
        } finally {
            releaseSession(session);
        }

        return convertedEntity;
    }

    /**
     * Runs one query or two. With a non-zero limit or join-fetched associations, an IDS query
     * applies orders, offset and limit and returns only an id. The entity is then loaded by that
     * id, with each joined association fetched by JOIN, so paging and uniqueness refer to root
     * entities rather than joined rows. Otherwise a plain ENTITIES query returns the entity
     * directly.
     */
    private Entity<? extends Serializable> getEntity(Session session, Class<? extends Entity<? extends Serializable>> entityType, CriteriaSearchDefinition<? extends Entity<? extends Serializable>> criteriaSearchDefinition) {
        Validate.notNull(session);
        Validate.notNull(entityType);
        Validate.notNull(criteriaSearchDefinition);

        Entity<? extends Serializable> entity;

        if (criteriaSearchDefinition != null
                && ((criteriaSearchDefinition.getLimit() != null && criteriaSearchDefinition.getLimit() != 0)
                || !criteriaSearchDefinition.getJoinedAssociations().isEmpty())) {
            // With a distinct definition, the IDS query returns an Object[] of the id and the
            // ordered properties; getDistinctEntityId keeps the id, and a null result means no
            // match.
            Serializable entityId = getDistinctEntityId((Serializable) getCriteria(session, entityType, criteriaSearchDefinition, CriteriaTypeEnum.IDS).uniqueResult());
            if (entityId != null) {
                Set<String> joinedAssociations = criteriaSearchDefinition.getJoinedAssociations();
                if (!joinedAssociations.isEmpty()) {
                    // A fresh criteria restricted to the id carries the JOIN fetch modes, because
                    // the id query's projection loads no entities.
                    SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria = new SearchCriteria(entityType);
                    searchCriteria.add(Restrictions.idEq(entityId));
                    for (String joinedAssociation : joinedAssociations) {
                        searchCriteria.setFetchMode(joinedAssociation, FetchMode.JOIN);
                    }

                    entity = (Entity<? extends Serializable>) searchCriteria.getExecutableCriteria(session).uniqueResult();
                } else {
                    // Without joins, the id query was only needed for the limit, so a plain
                    // Session.get loads the entity.
                    entity = (Entity<? extends Serializable>) session.get(entityType, entityId);
                }
            } else {
                entity = null;
            }
        } else {
            // A limit of 0 also lands here; getCriteria then passes it to setMaxResults on the
            // ENTITIES query.
            entity = (Entity<? extends Serializable>) getCriteria(session, entityType, criteriaSearchDefinition, CriteriaTypeEnum.ENTITIES).uniqueResult();
        }

        return entity;
    }

    /**
     * Lists all entities matching the definition, without count or index information. A null
     * definition lists every entity of the type.
     */
    public List<? extends Entity<? extends Serializable>> findEntities(Class<? extends Entity<? extends Serializable>> entityType,
            CriteriaSearchDefinition<? extends Entity<? extends Serializable>> criteriaSearchDefinition) {
        Validate.notNull(entityType);

        List<? extends Entity<? extends Serializable>> entities;

        Session session = obtainSession();
        try {
            entities = findEntities(session, entityType, criteriaSearchDefinition);
        } finally {
            releaseSession(session);
        }

        return entities;
    }

    /**
     * Lists entities like findEntities and converts the whole list to transients in the same
     * session, keeping the order.
     */
    public List<? extends Entity<? extends Serializable>> findTransients(Class<? extends Entity<? extends Serializable>> entityType,
            CriteriaSearchDefinition<? extends Entity<? extends Serializable>> criteriaSearchDefinition,
            Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
        Validate.notNull(entityType);

        List<? extends Entity<? extends Serializable>> transients;

        Session session = obtainSession();
        try {
            transients = (List) HibernateTransientor.getTransients(session, findEntities(session, entityType, criteriaSearchDefinition),
                    transiencyDefinitions);
        } finally {
            releaseSession(session);
        }

        return transients;
    }

    /**
     * Lists entities like findEntities and passes the whole list to the converter's list form,
     * within the same open session.
     */
    public List<? extends Serializable> findConvertedEntities(Class<? extends Entity<? extends Serializable>> entityType,
            CriteriaSearchDefinition<? extends Entity<? extends Serializable>> criteriaSearchDefinition,
            EntityConverter<? extends Entity<? extends Serializable>, ? extends Serializable> entityConverter) {
        Validate.notNull(entityType);
        Validate.notNull(entityConverter);

        List<? extends Serializable> convertedEntities;

        Session session = obtainSession();
        try {
            convertedEntities = (List) ((EntityConverter<Entity<? extends Serializable>, Serializable>) entityConverter)
                    .convert(session, (List) findEntities(session, entityType, criteriaSearchDefinition));
        } finally {
            releaseSession(session);
        }

        return convertedEntities;
    }

    /**
     * Applies getEntity's two-query scheme to lists. The IDS query returns a page of ids in the
     * requested order. A second query loads those rows with an id IN restriction and JOIN fetches.
     * The result is then re-sorted to the id order, because the IN query has no orders. With no
     * paging and no joins, one ENTITIES query is used.
     */
    private List<? extends Entity<? extends Serializable>> findEntities(Session session, Class<? extends Entity<? extends Serializable>> entityType, CriteriaSearchDefinition<? extends Entity<? extends Serializable>> criteriaSearchDefinition) {
        Validate.notNull(session);
        Validate.notNull(entityType);

        List<? extends Entity<? extends Serializable>> entities;

        if (criteriaSearchDefinition != null
                && ((criteriaSearchDefinition.getLimit() != null && criteriaSearchDefinition.getLimit() != 0)
                || !criteriaSearchDefinition.getJoinedAssociations().isEmpty())) {
            // Distinct id queries return Object[] rows; getDistinctEntityIds reduces them to the
            // ids, in order.
            final List<Serializable> entityIds = getDistinctEntityIds(getCriteria(session, entityType, criteriaSearchDefinition, CriteriaTypeEnum.IDS).list());
            // An empty page skips the second query entirely and returns an immutable empty list.
            if (!entityIds.isEmpty()) {
                SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria = new SearchCriteria(entityType);
                searchCriteria.add(RestrictionsEx.in(searchCriteria, PersistenceConstants.ID_PROPERTY_NAME, entityIds));

                Set<String> joinedAssociations = criteriaSearchDefinition.getJoinedAssociations();
                if (!joinedAssociations.isEmpty()) {
                    for (String joinedAssociation : joinedAssociations) {
                        searchCriteria.setFetchMode(joinedAssociation, FetchMode.JOIN);
                    }
                }

                // Copied into an ArrayList so it can be sorted in place, whatever list type
                // Hibernate returned.
                entities = new ArrayList(searchCriteria.getExecutableCriteria(session).list());
                // Restore the order in which the ids were found
                Collections.sort(entities, new Comparator<Entity<? extends Serializable>>() {
                    @Override
                    public int compare(Entity<? extends Serializable> entity1, Entity<? extends Serializable> entity2) {
                        // Each comparison looks up both ids with indexOf, which is a linear scan
                        // of entityIds. Example: ids [7, 3, 5] from the first query and rows
                        // loaded as 3, 5, 7 end up ordered 7, 3, 5.
                        int entity1Index = entityIds.indexOf(HibernateUtils.getEntityIdentifier(session, entity1));
                        int entity2Index = entityIds.indexOf(HibernateUtils.getEntityIdentifier(session, entity2));
                        // Indexes are compared instead of subtracted; two entities get equal
                        // indexes only when they share an id.
                        return entity1Index != entity2Index ? (entity1Index < entity2Index ? -1 : 1) : 0;
                    }
                });
            } else {
                entities = Collections.<Entity<? extends Serializable>>emptyList();
            }
        } else {
            // Single-query path: orders, offset and limit are all applied by getCriteria to the
            // ENTITIES query.
            entities = getCriteria(session, entityType, criteriaSearchDefinition, CriteriaTypeEnum.ENTITIES).list();
        }

        return entities;
    }

    /**
     * Returns a page of entities together with the total count, the latest version, the first item
     * index and the current entity's index, all computed by the private listEntities in one
     * session.
     */
    public ListSearchResult<Entity<? extends Serializable>> listEntities(
            Class<? extends Entity<? extends Serializable>> entityType,
            ListSearchDefinition<? extends Serializable, ? extends Entity<? extends Serializable>> listSearchDefinition) {
        Validate.notNull(entityType);

        ListSearchResult<Entity<? extends Serializable>> listSearchResult;

        Session session = obtainSession();
        try {
            listSearchResult = listEntities(session, entityType, listSearchDefinition);
        } finally {
            releaseSession(session);
        }

        return listSearchResult;
    }

    /**
     * Lists through the private helper, then converts the page items to transients in the same
     * session; count, version and indexes are copied unchanged.
     */
    public ListSearchResult<Entity<? extends Serializable>> listTransients(
            Class<? extends Entity<? extends Serializable>> entityType,
            ListSearchDefinition<? extends Serializable, ? extends Entity<? extends Serializable>> listSearchDefinition,
            Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
        Validate.notNull(entityType);

        ListSearchResult<Entity<? extends Serializable>> listSearchResult;

        Session session = obtainSession();
        try {
            listSearchResult = toTransients(session, listEntities(session, entityType, listSearchDefinition), transiencyDefinitions);
        } finally {
            releaseSession(session);
        }

        return listSearchResult;
    }

    /**
     * Converts an already loaded entity to a transient, using a session obtained just for the
     * conversion.
     */
    public Entity<? extends Serializable> toTransient(Entity<? extends Serializable> entity,
            Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
        Validate.notNull(entity);

        Entity<? extends Serializable> tranzient;

        Session session = obtainSession();
        try {
            tranzient = HibernateTransientor.getTransient(session, entity, transiencyDefinitions);
        } finally {
            releaseSession(session);
        }

        return tranzient;
    }

    /**
     * Converts the items of an existing list result to transients, keeping count, version and
     * indexes, inside a session obtained for the conversion.
     */
    public ListSearchResult<Entity<? extends Serializable>> toTransients(
            ListSearchResult<? extends Entity<? extends Serializable>> entitiesListSearchResult,
            Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
        Validate.notNull(entitiesListSearchResult);

        ListSearchResult<Entity<? extends Serializable>> listSearchResult;

        Session session = obtainSession();
        try {
            listSearchResult = toTransients(session, entitiesListSearchResult, transiencyDefinitions);
        } finally {
            releaseSession(session);
        }

        return listSearchResult;
    }

    /**
     * Converts a plain list of entities to transients in list order, inside a session obtained for
     * the conversion.
     */
    public List<Entity<? extends Serializable>> toTransients(List<? extends Entity<? extends Serializable>> entitiesList,
            Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
        Validate.notNull(entitiesList);

        List<Entity<? extends Serializable>> transientsList;

        Session session = obtainSession();
        try {
            transientsList = (List) HibernateTransientor.getTransients(session, entitiesList, transiencyDefinitions);
        } finally {
            releaseSession(session);
        }

        return transientsList;
    }

    /**
     * Lists a page through the private listEntities and converts its items with the converter,
     * keeping the page's count, version and indexes.
     */
    public ListSearchResult<Serializable> listConvertedEntities(
            Class<? extends Entity<? extends Serializable>> entityType,
            ListSearchDefinition<? extends Serializable, ? extends Entity<? extends Serializable>> listSearchDefinition,
            EntityConverter<? extends Entity<? extends Serializable>, ? extends Serializable> entityConverter) {
        Validate.notNull(entityType);
        Validate.notNull(entityConverter);

        ListSearchResult<Serializable> listSearchResult;

        Session session = obtainSession();
        try {
            listSearchResult = convertEntitiesList(session,
                    listEntities(session, entityType, listSearchDefinition), entityConverter);
        } finally {
            releaseSession(session);
        }

        return listSearchResult;
    }

    /**
     * Converts the items of an existing list result with the converter, inside a session obtained
     * for this call; the other fields are copied.
     */
    public ListSearchResult<Serializable> convertEntitiesList(
            ListSearchResult<Entity<? extends Serializable>> entitiesListSearchResult,
            EntityConverter<? extends Entity<? extends Serializable>, ? extends Serializable> entityConverter) {
        Validate.notNull(entitiesListSearchResult);
        Validate.notNull(entityConverter);

        ListSearchResult<Serializable> listSearchResult;

        Session session = obtainSession();
        try {
            listSearchResult = convertEntitiesList(session, entitiesListSearchResult, entityConverter);
        } finally {
            releaseSession(session);
        }

        return listSearchResult;
    }

    /**
     * Tree listing with one fixed base criteria, which the private overload wraps in
     * DefaultTreeBaseSearchCriteriaProvider. The parent id property name tells each level which
     * property links a child to its parent.
     */
    public TreeSearchResult<Serializable, Entity<? extends Serializable>> listTreeEntities(
            Class<? extends Entity<? extends Serializable>> entityType,
            SearchCriteria<? extends Entity<? extends Serializable>> baseSearchCriteria,
            TreeSearchData<? extends Serializable, ? extends ListSearchData<? extends Serializable>> treeSearchData,
            String parentEntityIdPropertyName) {
        Validate.notNull(entityType);
        Validate.notNull(treeSearchData);
        Validate.notNull(parentEntityIdPropertyName);

        TreeSearchResult<Serializable, Entity<? extends Serializable>> treeSearchResult;

        Session session = obtainSession();
        try {
            treeSearchResult = listTreeEntities(session, entityType, baseSearchCriteria,
                    treeSearchData, parentEntityIdPropertyName);
        } finally {
            releaseSession(session);
        }

        return treeSearchResult;
    }

    /**
     * Tree listing in which the provider supplies the base criteria for each level, given that
     * level's current and parent ids.
     */
    public TreeSearchResult<Serializable, Entity<? extends Serializable>> listTreeEntities(
            Class<? extends Entity<? extends Serializable>> entityType,
            TreeBaseSearchCriteriaProvider<Serializable, ? extends Entity<Serializable>> treeBaseSearchCriteriaProvider,
            TreeSearchData<? extends Serializable, ? extends ListSearchData<? extends Serializable>> treeSearchData,
            String parentEntityIdPropertyName) {
        Validate.notNull(entityType);
        Validate.notNull(treeBaseSearchCriteriaProvider);
        Validate.notNull(treeSearchData);
        Validate.notNull(parentEntityIdPropertyName);

        TreeSearchResult<Serializable, Entity<? extends Serializable>> treeSearchResult;

        Session session = obtainSession();
        try {
            treeSearchResult = listTreeEntities(session, entityType, treeBaseSearchCriteriaProvider,
                    treeSearchData, parentEntityIdPropertyName);
        } finally {
            releaseSession(session);
        }

        return treeSearchResult;
    }

    /**
     * Builds the tree chain with a fixed base criteria and converts every level's items to
     * transients before the session is released.
     */
    public TreeSearchResult<Serializable, Entity<? extends Serializable>> listTreeTransients(
            Class<? extends Entity<? extends Serializable>> entityType,
            SearchCriteria<? extends Entity<? extends Serializable>> baseSearchCriteria,
            TreeSearchData<? extends Serializable, ? extends ListSearchData<? extends Serializable>> treeSearchData,
            String parentEntityIdPropertyName,
            Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
        Validate.notNull(entityType);
        Validate.notNull(treeSearchData);
        Validate.notNull(parentEntityIdPropertyName);

        TreeSearchResult<Serializable, Entity<? extends Serializable>> treeSearchResult;

        Session session = obtainSession();
        try {
            treeSearchResult = toTransients(session,
                    listTreeEntities(session, entityType, baseSearchCriteria, treeSearchData,
                            parentEntityIdPropertyName), transiencyDefinitions);
        } finally {
            releaseSession(session);
        }

        return treeSearchResult;
    }

    /**
     * Builds the tree chain with a criteria provider and converts every level's items to
     * transients before the session is released.
     */
    public TreeSearchResult<Serializable, Entity<? extends Serializable>> listTreeTransients(
            Class<? extends Entity<? extends Serializable>> entityType,
            TreeBaseSearchCriteriaProvider<Serializable, ? extends Entity<Serializable>> treeBaseSearchCriteriaProvider,
            TreeSearchData<? extends Serializable, ? extends ListSearchData<? extends Serializable>> treeSearchData,
            String parentEntityIdPropertyName,
            Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
        Validate.notNull(entityType);
        Validate.notNull(treeBaseSearchCriteriaProvider);
        Validate.notNull(treeSearchData);
        Validate.notNull(parentEntityIdPropertyName);

        TreeSearchResult<Serializable, Entity<? extends Serializable>> treeSearchResult;

        Session session = obtainSession();
        try {
            treeSearchResult = toTransients(session,
                    listTreeEntities(session, entityType, treeBaseSearchCriteriaProvider, treeSearchData,
                            parentEntityIdPropertyName), transiencyDefinitions);
        } finally {
            releaseSession(session);
        }

        return treeSearchResult;
    }

    /**
     * Converts every level of an existing tree result chain to transients; the private overload
     * walks the parent chain. The argument is not validated here.
     */
    public TreeSearchResult<Serializable, Entity<? extends Serializable>> toTransients(
            TreeSearchResult<Serializable, Entity<? extends Serializable>> entitiesTreeSearchResult,
            Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
        TreeSearchResult<Serializable, Entity<? extends Serializable>> treeSearchResult;

        Session session = obtainSession();
        try {
            treeSearchResult = toTransients(session, entitiesTreeSearchResult, transiencyDefinitions);
        } finally {
            releaseSession(session);
        }

        return treeSearchResult;
    }

    /**
     * Builds the tree chain with a fixed base criteria and converts every level's items with the
     * converter, keeping the child item data.
     */
    public TreeSearchResult<Serializable, Serializable> listTreeConvertedEntities(
            Class<? extends Entity<? extends Serializable>> entityType,
            SearchCriteria<Entity<? extends Serializable>> baseSearchCriteria,
            TreeSearchData<? extends Serializable, ? extends ListSearchData<? extends Serializable>> treeSearchData,
            String parentEntityIdPropertyName,
            EntityConverter<? extends Entity<? extends Serializable>, ? extends Serializable> entityConverter) {
        Validate.notNull(entityType);
        Validate.notNull(treeSearchData);
        Validate.notNull(parentEntityIdPropertyName);
        Validate.notNull(entityConverter);

        TreeSearchResult<Serializable, Serializable> convertedEntitiesTreeSearchResult;

        Session session = obtainSession();
        try {
            convertedEntitiesTreeSearchResult = convertedEntitiesListTree(session,
                    listTreeEntities(session, entityType, baseSearchCriteria, treeSearchData,
                            parentEntityIdPropertyName), entityConverter);
        } finally {
            releaseSession(session);
        }

        return convertedEntitiesTreeSearchResult;
    }

    /**
     * Builds the tree chain with a criteria provider and converts every level's items with the
     * converter, keeping the child item data.
     */
    public TreeSearchResult<Serializable, Serializable> listTreeConvertedEntities(
            Class<? extends Entity<? extends Serializable>> entityType,
            TreeBaseSearchCriteriaProvider<Serializable, ? extends Entity<Serializable>> treeBaseSearchCriteriaProvider,
            TreeSearchData<? extends Serializable, ? extends ListSearchData<? extends Serializable>> treeSearchData,
            String parentEntityIdPropertyName,
            EntityConverter<? extends Entity<? extends Serializable>, ? extends Serializable> entityConverter) {
        Validate.notNull(entityType);
        Validate.notNull(treeBaseSearchCriteriaProvider);
        Validate.notNull(treeSearchData);
        Validate.notNull(parentEntityIdPropertyName);

        TreeSearchResult<Serializable, Serializable> convertedEntitiesTreeSearchResult;

        Session session = obtainSession();
        try {
            convertedEntitiesTreeSearchResult = convertedEntitiesListTree(session,
                    listTreeEntities(session, entityType, treeBaseSearchCriteriaProvider, treeSearchData,
                            parentEntityIdPropertyName), entityConverter);
        } finally {
            releaseSession(session);
        }

        return convertedEntitiesTreeSearchResult;
    }

    /**
     * Computes a page in up to three steps. First a COUNT query, or COUNT_AND_MAXVERSION for
     * Versionable types, gives the total and the latest version. Next, when a current entity id is
     * given, its index in the full ordered list is found. Finally findEntities loads the page,
     * possibly with an offset moved so that the page contains the current entity. Zero matches or
     * a limit of 0 skip the page query.
     */
    private ListSearchResult<Entity<? extends Serializable>> listEntities(final Session session, Class<? extends Entity<? extends Serializable>> entityType,
            ListSearchDefinition<? extends Serializable, ? extends Entity<? extends Serializable>> listSearchDefinition) {
        Validate.notNull(session);
        Validate.notNull(entityType);

        final String entityName = PersistenceUtils.getEntityName(entityType, true);
        final String entitiesName = PersistenceUtils.getEntitiesName(entityType, true);

        LOGGER.debug("Listing '{}'", entitiesName);

        boolean versionable = Versionable.class.isAssignableFrom(entityType);
        // For versionable types the projection yields an Object[] of count and maximum version;
        // otherwise it yields a single Number.
        Object countMaxVersionResult = getCriteria(session, entityType, listSearchDefinition,
                versionable ? CriteriaTypeEnum.COUNT_AND_MAXVERSION : CriteriaTypeEnum.COUNT).uniqueResult();
        int entitiesCount = ((Number)(versionable ? ((Object[])countMaxVersionResult)[0] : countMaxVersionResult)).intValue();
        Timestamp lastVersion = versionable ? (Timestamp) ((Object[])countMaxVersionResult)[1] : null;

        LOGGER.debug("Counted {} '{}'", entitiesCount, entitiesName);
        if (lastVersion != null) {
            LOGGER.debug("Last version of '{}' is {}", entitiesName, lastVersion);
        }

        List<? extends Entity<? extends Serializable>> entities;
        // Stays null when no current id is given or the current entity cannot be located; the
        // result reports it as is.
        Integer currentEntityIndex = null;
        int firstEntityIndex = 0;

        // Starts as the caller's definition and is replaced below by a copy with an adjusted
        // offset when adjustment applies.
        CriteriaSearchDefinition<? extends Entity<? extends Serializable>> criteriaSearchDefinition = listSearchDefinition;
        boolean searchEntities = true;
        if (entitiesCount != 0) {
            if (listSearchDefinition != null) {
                final Serializable currentEntityId = listSearchDefinition.getCurrentEntityId();
                if (currentEntityId != null) {
                    LOGGER.debug("Finding index of '{}' with id {}", entityName, currentEntityId);

                    SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria = listSearchDefinition.getSearchCriteria();

                    // Decides how the index is found. Orders are converted to DataOrder up to and
                    // including the first order on the id property. If there is such an order, the
                    // list order is total and one count query gives the index. Otherwise every id
                    // is scanned.
                    boolean orderedById = false;
                    List<Order> orders = listSearchDefinition.getOrders();
                    List<DataOrder> dataOrders = null;
                    if (orders != null && !orders.isEmpty()) {
                        dataOrders = new ArrayList(orders.size());
                        for (Order order : orders) {
                            DataOrder dataOrder = HibernateUtils.toDataOrder(searchCriteria, order);
                            dataOrders.add(dataOrder);

                            if (dataOrder.getPropertyName().equals(PersistenceConstants.ID_PROPERTY_NAME)) {
                                orderedById = true;
                                // Orders after the id order are left out of dataOrders: entities
                                // already differ by id, so later orders cannot change any
                                // position.
                                break;
                            }
                        }
                    }

                    // Without an id order, the INDEX query returns every matching id in list
                    // order, without offset or limit, and a linear scan finds the current id. If
                    // the id is absent, currentEntityIndex stays null. Example: ids 8, 2, 6 with
                    // current id 6 give index 2.
                    if (!orderedById) {
                        int entityIndex = 0;
                        Iterator<Serializable> entityIdsIterator = getDistinctEntityIds(getCriteria(session, entityType,
                                listSearchDefinition, CriteriaTypeEnum.INDEX).list()).iterator();
                        while (entityIdsIterator.hasNext()) {
                            if (currentEntityId.equals(entityIdsIterator.next())) {
                                currentEntityIndex = entityIndex;
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Index of '{}' with id {} is {}",
                                            new Object[] { entityName, currentEntityId, entityIndex });
                                }
                                break;
                            }

                            entityIndex++;
                        }
                    } else {
                        // With an id order, the index is the number of rows sorted before the
                        // current entity, computed from its own property values. If the entity no
                        // longer exists, the index stays null.
                        Entity<? extends Serializable> entity = (Entity<? extends Serializable>) session.get(entityType, currentEntityId);
                        if (entity != null) {
                            SearchCriteria<? extends Entity<? extends Serializable>>
                                    indexSearchCriteria = new SearchCriteria<Entity<? extends Serializable>>(searchCriteria);

                            // Match the entities placed before the current one by the given orders
                            Criterion indexCriterion = null;
                            // For order i, the criterion is that property i comes before the
                            // current value while every earlier ordered property equals the
                            // current one; the terms for all i are OR'd. Example: orders name asc
                            // and id asc, with current name B and id 5, give (name < B) or (id < 5
                            // and name = B).
                            int dataOrdersCount = dataOrders.size();
                            Object[] propertyValues = new Object[dataOrdersCount];
                            for (int dataOrderIndex = 0; dataOrderIndex != dataOrdersCount; dataOrderIndex++) {
                                DataOrder dataOrder = dataOrders.get(dataOrderIndex);
                                String propertyName = dataOrder.getPropertyName();
                                Object propertyValue = null;
                                // A property not declared on the entity is treated as a null value
                                // both here and in the equality terms.
                                if (BeanUtilsEx.getDeclaredPropertyType(entity, propertyName) != null) {
                                    propertyValue = BeanUtilsEx.getPropertyValue(entity, propertyName);
                                    propertyValues[dataOrderIndex] = propertyValue;
                                }

                                boolean ascending = dataOrder.isAscending();

                                Criterion partialIndexCriterion;
                                // Null placement is fixed here: ascending order puts nulls after
                                // all values, and descending order puts them first. So a
                                // descending comparison also matches nulls. An ascending null
                                // current value is preceded by every non-null row, and a
                                // descending null current value is preceded by nothing.
                                if (propertyValue != null) {
                                    partialIndexCriterion = ascending
                                            ? RestrictionsEx.lt(indexSearchCriteria, propertyName, propertyValue)
                                            : RestrictionsEx.gt(indexSearchCriteria, propertyName, propertyValue);

                                    // The cast relies on RestrictionsEx.lt and gt returning a
                                    // SimpleExpression, the Hibernate type that carries the
                                    // ignoreCase flag.
                                    if (dataOrder.isIgnoreCase()) {
                                        ((SimpleExpression) partialIndexCriterion).ignoreCase();
                                    }

                                    if (!ascending) {
                                        partialIndexCriterion = RestrictionsEx.or(partialIndexCriterion,
                                                RestrictionsEx.isNull(indexSearchCriteria, propertyName));
                                    }
                                } else {
                                    partialIndexCriterion = ascending
                                            ? RestrictionsEx.isNotNull(indexSearchCriteria, propertyName)
                                            : RestrictionsEx.getFalse();
                                }

                                // For the first order there are no earlier properties to tie on,
                                // so its term starts indexCriterion; each later term is OR'd onto
                                // it.
                                if (dataOrderIndex != 0) {
                                    for (int prevDataOrderIndex = 0; prevDataOrderIndex != dataOrderIndex; prevDataOrderIndex++) {
                                        DataOrder prevDataOrder = dataOrders.get(prevDataOrderIndex);
                                        String prevPropertyName = prevDataOrder.getPropertyName();
                                        Object prevPropertyValue = propertyValues[prevDataOrderIndex];

                                        Criterion prevEqualCriterion;
                                        if (prevPropertyValue != null) {
                                            prevEqualCriterion = RestrictionsEx.eq(indexSearchCriteria, prevPropertyName,
                                                    prevPropertyValue);

                                            if (prevDataOrder.isIgnoreCase()) {
                                                ((SimpleExpression) prevEqualCriterion).ignoreCase();
                                            }
                                        } else {
                                            prevEqualCriterion = RestrictionsEx.isNull(indexSearchCriteria, prevPropertyName);
                                        }

                                        partialIndexCriterion = RestrictionsEx.and(partialIndexCriterion, prevEqualCriterion);
                                    }

                                    indexCriterion = RestrictionsEx.or(indexCriterion, partialIndexCriterion);
                                } else {
                                    indexCriterion = partialIndexCriterion;
                                }
                            }

                            // Also match the entities equal to the current one in all ordered properties
                            Criterion partialIndexCriterion = null;
                            // The id is among the ordered properties, so this all-equal term
                            // matches only the current entity itself. The count is therefore one
                            // more than the number of rows before it.
                            for (int dataOrderIndex = 0; dataOrderIndex != dataOrdersCount; dataOrderIndex++) {
                                DataOrder dataOrder = dataOrders.get(dataOrderIndex);
                                String propertyName = dataOrder.getPropertyName();
                                Object propertyValue = propertyValues[dataOrderIndex];
                                Criterion equalCriterion;
                                if (propertyValue != null) {
                                    equalCriterion = RestrictionsEx.eq(indexSearchCriteria, propertyName, propertyValue);

                                    if (dataOrder.isIgnoreCase()) {
                                        ((SimpleExpression) equalCriterion).ignoreCase();
                                    }
                                } else {
                                    equalCriterion = RestrictionsEx.isNull(indexSearchCriteria, propertyName);
                                }

                                if (partialIndexCriterion != null) {
                                    partialIndexCriterion = RestrictionsEx.and(partialIndexCriterion, equalCriterion);
                                } else {
                                    partialIndexCriterion = equalCriterion;
                                }
                            }

                            indexCriterion = RestrictionsEx.or(indexCriterion, partialIndexCriterion);

                            indexSearchCriteria.add(indexCriterion);

                            // Counts rows that match the caller's search criteria plus the index
                            // criterion. In the example above, a count of 4 means three rows
                            // precede the current entity, so its index is 3. A count of zero, as
                            // when the entity lies outside the search criteria, leaves the index
                            // null.
                            int currentEntityCount = ((Number) getCriteria(session, entityType,
                                    new CriteriaSearchDefinition<>(
                                            indexSearchCriteria, orders, null, null,
                                            criteriaSearchDefinition.isDistinct()),
                                    CriteriaTypeEnum.COUNT).uniqueResult()).intValue();
                            if (currentEntityCount != 0) {
                               currentEntityIndex = currentEntityCount - 1;
                            }
                        }
                    }
                }

                // Offset and limit come from criteriaSearchDefinition, which at this point still
                // holds the caller's definition.
                Integer offset = criteriaSearchDefinition.getOffset();
                if (offset != null) {
                    firstEntityIndex = offset;
                }

                Integer limit = criteriaSearchDefinition.getLimit();

                int adjustedFirstEntityIndex = firstEntityIndex;
                // A limit of 0 asks only for count, version and index, so no rows are loaded and
                // the reported first index is the requested offset.
                if (limit != null && limit == 0) {
                    searchEntities = false;
                } else {
                    // Moves the page start to a multiple of limit. It goes to the page holding the
                    // current entity when that entity lies outside the requested page, to the last
                    // page when the offset is past the end, or down to a page boundary otherwise.
                    // Examples with limit 10: current index 23 and offset 0 give 20; offset 40
                    // with 35 rows gives 30; offset 15 gives 10.
                    if (listSearchDefinition.isAdjustOffset()) {
                        LOGGER.debug("Adjusting offset");
                        if ((currentEntityIndex != null && (firstEntityIndex > currentEntityIndex
                                || currentEntityIndex >= firstEntityIndex + limit))
                                || (firstEntityIndex != 0
                                && (firstEntityIndex >= entitiesCount
                                || firstEntityIndex % limit != 0))) {
                            adjustedFirstEntityIndex = currentEntityIndex != null
                                    ? currentEntityIndex / limit * limit
                                    : firstEntityIndex >= entitiesCount
                                    ? (entitiesCount - 1) / limit * limit
                                    : firstEntityIndex / limit * limit;

                            // A new definition is built instead of changing the caller's; it keeps
                            // the search criteria, orders, distinct flag and joined associations.
                            criteriaSearchDefinition = new CriteriaSearchDefinition<>(
                                    criteriaSearchDefinition.getSearchCriteria(), criteriaSearchDefinition.getOrders(),
                                    adjustedFirstEntityIndex, limit, criteriaSearchDefinition.isDistinct(),
                                    criteriaSearchDefinition.getJoinedAssociations());

                            LOGGER.debug("Adjusted offset of first '{}' to {}", entityName, adjustedFirstEntityIndex);
                        }
                    }

                    // The reported first index reflects the adjusted offset when adjustment
                    // applied, so callers can tell which page they received.
                    firstEntityIndex = adjustedFirstEntityIndex;
                }
            }
        } else {
            // No rows match, so the page query is skipped and the result has an empty list, a zero
            // count and a null current index.
            searchEntities = false;
        }

        // A null definition reaches findEntities as is and lists every entity of the type.
        entities = (List<Entity<? extends Serializable>>) (searchEntities
                ? findEntities(session, entityType, criteriaSearchDefinition)
                : Collections.emptyList());

        LOGGER.debug("Listed {} of '{}'", entities.size(), entitiesName);

        return new ListSearchResult(entities, entitiesCount, lastVersion, firstEntityIndex, currentEntityIndex);
    }

    /**
     * Converts the items to transients and copies count, last version, first index and current
     * index unchanged.
     */
    private ListSearchResult<Entity<? extends Serializable>> toTransients(Session session,
            ListSearchResult<? extends Entity<? extends Serializable>> entitiesListSearchResult,
            Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
        Validate.notNull(session);
        Validate.notNull(entitiesListSearchResult);

        return new ListSearchResult((List) HibernateTransientor.getTransients(session, entitiesListSearchResult.getItems(),
                transiencyDefinitions), entitiesListSearchResult.getItemsCount(), entitiesListSearchResult.getLastVersion(),
                entitiesListSearchResult.getFirstItemIndex(), entitiesListSearchResult.getCurrentItemIndex());
    }

    /**
     * Works like the transient conversion but uses the converter's list form, then copies count,
     * version and both indexes unchanged.
     */
    private ListSearchResult<Serializable> convertEntitiesList( Session session,
            ListSearchResult<Entity<? extends Serializable>> entitiesListSearchResult,
            EntityConverter<? extends Entity<? extends Serializable>, ? extends Serializable> entityConverter) {
        Validate.notNull(session);
        Validate.notNull(entitiesListSearchResult);
        Validate.notNull(entityConverter);

        return new ListSearchResult(
                (List) ((EntityConverter<Entity<? extends Serializable>, Serializable>) entityConverter)
                        .convert(session, entitiesListSearchResult.getItems()),
                entitiesListSearchResult.getItemsCount(), entitiesListSearchResult.getLastVersion(),
                entitiesListSearchResult.getFirstItemIndex(), entitiesListSearchResult.getCurrentItemIndex());
    }

    /**
     * Walks the parent chain into a deque, from the given level up to the root. It then rebuilds
     * the chain from the root down, so each converted level gets the already converted level above
     * it as its parent. Example: chain C -> P -> R is stored as [C, P, R]; R is converted first
     * with no parent, then P under R, then C under P, and C is returned.
     */
    private TreeSearchResult<Serializable, Serializable> convertedEntitiesListTree(Session session,
            TreeSearchResult<Serializable, Entity<? extends Serializable>> entitiesTreeSearchResult,
            EntityConverter<? extends Entity<? extends Serializable>, ? extends Serializable> entityConverter) {
        Validate.notNull(session);
        Validate.notNull(entitiesTreeSearchResult);
        Validate.notNull(entityConverter);

        TreeSearchResult<Serializable, Serializable> convertedEntitiesTreeSearchResult = null;

        Deque<TreeSearchResult<Serializable, Entity<? extends Serializable>>> entitiesTreeSearchResults = new ArrayDeque();
        TreeSearchResult<Serializable, Entity<? extends Serializable>> parentEntitiesTreeSearchResult = entitiesTreeSearchResult;
        do {
            entitiesTreeSearchResults.add(parentEntitiesTreeSearchResult);
            parentEntitiesTreeSearchResult = parentEntitiesTreeSearchResult.getParentTreeSearchResult();
        } while(parentEntitiesTreeSearchResult != null);

        // Rebuild the chain starting from the topmost parent
        while (!entitiesTreeSearchResults.isEmpty()) {
            TreeSearchResult<Serializable, Entity<? extends Serializable>> currentEntitiesTreeSearchResult
                    = entitiesTreeSearchResults.removeLast();

            // Child item data is carried over unchanged, because it holds counts and versions
            // keyed by item position rather than entities.
            convertedEntitiesTreeSearchResult = new TreeSearchResult(currentEntitiesTreeSearchResult.getParentEntityId(),
                    convertEntitiesList(session, currentEntitiesTreeSearchResult.getListSearchResult(), entityConverter),
                    currentEntitiesTreeSearchResult.getChildItemsDatas(), convertedEntitiesTreeSearchResult);
        }

        return convertedEntitiesTreeSearchResult;
    }

    /**
     * Adapts a fixed base criteria to the provider form, so both public overload families share
     * one implementation.
     */
    private TreeSearchResult<Serializable, Entity<? extends Serializable>> listTreeEntities(final Session session,
            final Class<? extends Entity<? extends Serializable>> entityType,
            final SearchCriteria<? extends Entity<? extends Serializable>> baseSearchCriteria,
            final TreeSearchData<? extends Serializable, ? extends ListSearchData<? extends Serializable>> treeSearchData,
            final String parentEntityIdPropertyName) {
        Validate.notNull(session);
        Validate.notNull(entityType);
        Validate.notNull(treeSearchData);
        Validate.notNull(parentEntityIdPropertyName);

        return listTreeEntities(session, entityType, new DefaultTreeBaseSearchCriteriaProvider(entityType,
                baseSearchCriteria), treeSearchData, parentEntityIdPropertyName);
    }

    /**
     * Builds one level of a tree view. When a current entity is given, it recurses to the level of
     * that entity's parent, so the result is a chain from the current level up to the root level.
     * With a current id, the level is either the current entity's siblings within prefetchRange on
     * each side or the current entity alone. Without one, it is a normal list page of the children
     * of parentItemId.
     */
    private TreeSearchResult<Serializable, Entity<? extends Serializable>> listTreeEntities(final Session session,
            final Class<? extends Entity<? extends Serializable>> entityType,
            final TreeBaseSearchCriteriaProvider<Serializable, ? extends Entity<Serializable>> treeBaseSearchCriteriaProvider,
            final TreeSearchData<? extends Serializable, ? extends ListSearchData<? extends Serializable>> treeSearchData,
            final String parentEntityIdPropertyName) {
        Validate.notNull(session);
        Validate.notNull(entityType);
        Validate.notNull(treeBaseSearchCriteriaProvider);
        Validate.notNull(treeSearchData);
        Validate.notNull(parentEntityIdPropertyName);

        // Replaced by the current entity's own parent id once a current entity is found.
        Serializable parentEntityId = treeSearchData.getParentItemId();
        ListSearchData<? extends Serializable> listSearchData = treeSearchData.getListSearchData();
        DataOrder dataOrder = listSearchData.getDataOrder();
        Serializable currentEntityId = listSearchData.getCurrentItemId();
        final SearchCriteria<? extends Entity<? extends Serializable>> baseSearchCriteria
                = treeBaseSearchCriteriaProvider.getBaseSearchCriteria(currentEntityId, parentEntityId);
        Integer prefetchRange = treeSearchData.getPrefetchRange();

        ListSearchResult<Entity<? extends Serializable>> entitiesListSearchResult;
        if (currentEntityId != null) {
            SearchCriteria<Entity<? extends Serializable>> entitySearchCriteria
                    = new SearchCriteria<Entity<? extends Serializable>>(baseSearchCriteria);
            entitySearchCriteria.add(RestrictionsEx.eq(entitySearchCriteria, PersistenceConstants.ID_PROPERTY_NAME, currentEntityId));

            // The current entity is looked up through the base criteria, so an entity that the
            // criteria exclude counts as not found.
            Entity<? extends Serializable> currentEntity = getEntity(session, entityType,
                    new CriteriaSearchDefinition<Entity<? extends Serializable>>(entitySearchCriteria));
            if (currentEntity != null) {
                // An undeclared parent id property gives a null parent. This places the current
                // entity at the root level and ends the recursion.
                parentEntityId = (Serializable)
                        (BeanUtilsEx.getDeclaredPropertyType(currentEntity, parentEntityIdPropertyName) != null
                                ? BeanUtilsEx.getPropertyValue(currentEntity, parentEntityIdPropertyName) : null);

                SearchCriteria<Entity<? extends Serializable>> currentEntityIndexSearchCriteria
                        = new SearchCriteria<Entity<? extends Serializable>>(baseSearchCriteria);
                currentEntityIndexSearchCriteria.add(RestrictionsEx.naEq(currentEntityIndexSearchCriteria,
                        parentEntityIdPropertyName, parentEntityId));

                // Used only for its item count, last version and the current entity's index among
                // its siblings; the items of this result are ignored.
                ListSearchResult<Entity<? extends Serializable>> currentEntityIndexSearchResult
                        = listEntities(session, entityType,
                        ListSearchDefinition.valueOf(new ListSearchData(dataOrder, null, 0, currentEntityId, false),
                                (SearchCriteria) currentEntityIndexSearchCriteria, true));

                Integer currentEntityIndex = currentEntityIndexSearchResult.getCurrentItemIndex();
                int itemsCount = currentEntityIndexSearchResult.getItemsCount();
                Timestamp lastVersion = currentEntityIndexSearchResult.getLastVersion();
                // A non-null, non-zero prefetch range loads the siblings around the current entity
                // directly with setFirstResult and setMaxResults instead of paging through
                // listEntities.
                if (prefetchRange != null && prefetchRange != 0) {
                    final SearchCriteria<Entity<? extends Serializable>> entitiesSearchCriteria
                            = new SearchCriteria<Entity<? extends Serializable>>(baseSearchCriteria);
                    entitiesSearchCriteria.add(RestrictionsEx.naEq(entitiesSearchCriteria, parentEntityIdPropertyName, parentEntityId));

                    Criteria executableEntitiesSearchCriteria = entitiesSearchCriteria.getExecutableCriteria(session);
                    // The data order is applied to the window query the same way listEntities
                    // applies it, so the window positions agree with the computed index.
                    for (Order order : HibernateUtils.toOrders(entitiesSearchCriteria, dataOrder)) {
                        executableEntitiesSearchCriteria.addOrder(order);
                    }

                    // Fetch up to prefetchRange siblings on each side of the current entity
                    int offset = currentEntityIndex >= prefetchRange ? currentEntityIndex - prefetchRange : 0;
                    // Example: current index 5, range 3 and 7 siblings give offset 2 and limit 3 +
                    // 1 + 1 = 5, which covers rows 2 to 6. At index 1, the offset is clamped to 0
                    // and the limit is 2 + 3 = 5.
                    int limit = currentEntityIndex - offset + 1
                            + (currentEntityIndex + prefetchRange >= itemsCount ? itemsCount - currentEntityIndex - 1 : prefetchRange);

                    executableEntitiesSearchCriteria.setFirstResult(offset).setMaxResults(limit);

                    // The first index is the window's offset and the current index is the entity's
                    // position, so callers can place the window among all siblings.
                    entitiesListSearchResult = new ListSearchResult(executableEntitiesSearchCriteria.list(),
                            itemsCount, lastVersion, offset, currentEntityIndex);
                } else {
                    // Without prefetching, the level holds only the current entity, reported at
                    // its own index as both first and current index.
                    entitiesListSearchResult = new ListSearchResult(Arrays.asList(currentEntity),
                            itemsCount, lastVersion, currentEntityIndex, currentEntityIndex);
                }
            } else {
                // The current entity is not found under the base criteria, so the level is empty,
                // with a zero count and no version or current index.
                entitiesListSearchResult = new ListSearchResult(Collections.<Entity<? extends Serializable>>emptyList(), 0, null, 0, null);
            }
        } else {
            // Without a current entity, the level is the children of parentItemId, paged and
            // ordered by the request's list search data; a null parent id is passed to naEq as is.
            final SearchCriteria<Entity<? extends Serializable>> entitiesSearchCriteria
                    = new SearchCriteria<Entity<? extends Serializable>>(baseSearchCriteria);
            entitiesSearchCriteria.add(RestrictionsEx.naEq(entitiesSearchCriteria, parentEntityIdPropertyName, parentEntityId));

            entitiesListSearchResult = listEntities(session, entityType,
                    ListSearchDefinition.valueOf(listSearchData, (SearchCriteria) entitiesSearchCriteria, true));
        }

        List<Entity<? extends Serializable>> entityItems = entitiesListSearchResult.getItems();
        int entityItemsCount = entityItems.size();
        // Stays null when the level has no items or none of them has children.
        Map<Integer,TreeSearchResult.ChildItemsData> childItemsData = null;
        if (entityItemsCount != 0) {
            // Maps each listed item's id to its position in the page, so the grouped child rows
            // can be stored by position.
            Map<Serializable,Integer> entityItemIndexes = new HashMap();
            for (int entityItemIndex = 0; entityItemIndex != entityItemsCount; entityItemIndex++) {
                entityItemIndexes.put(entityItems.get(entityItemIndex).getEntityId(), entityItemIndex);
            }

            SearchCriteria<Entity<? extends Serializable>> childrenSearchCriteria
                    = new SearchCriteria<Entity<? extends Serializable>>(treeBaseSearchCriteriaProvider.getBaseSearchCriteria(parentEntityId));
            // Children are rows whose parent id property is one of the listed ids, filtered by the
            // base criteria that the provider gives for parentEntityId.
            childrenSearchCriteria.add(RestrictionsEx.in(childrenSearchCriteria, parentEntityIdPropertyName,
                    entityItemIndexes.keySet().toArray()));

            // Count children (and their latest version) per listed entity
            ProjectionList projectionList = Projections.projectionList();

            // Each grouped row is [parent id, child count], plus the maximum child version for
            // versionable types.
            projectionList.add(Projections.groupProperty(parentEntityIdPropertyName));
            projectionList.add(Projections.rowCount());

            boolean versionable = Versionable.class.isAssignableFrom(entityType);
            if (versionable) {
                projectionList.add(Projections.max(PersistenceConstants.VERSION_PROPERTY_NAME));
            }
            childrenSearchCriteria.setProjection(projectionList);

            List<Object[]> childrenSearchList = childrenSearchCriteria.getExecutableCriteria(session).list();
            // Items without children get no map entry, so callers treat a missing position as
            // having no children.
            if (!childrenSearchList.isEmpty()) {
                childItemsData  = new HashMap();
                for (Object[] childrenSearchItem : childrenSearchList) {
                    // Example: page ids [4, 9] and a grouped row (9, 3, v) store ChildItemsData(3,
                    // v) under position 1.
                    childItemsData.put(entityItemIndexes.get(childrenSearchItem[0]), new TreeSearchResult.ChildItemsData(((Number)childrenSearchItem[1]).intValue(),
                            (Timestamp) (versionable ? childrenSearchItem[2] : null)));
                }
            }
        }

        // Recurses up one level, with the parent as the current item and the same data order and
        // prefetch range. It stops when there is no current id or the parent id is null. Example:
        // entity 9 under 4, and 4 at the root, give the level of 9's siblings, then the level of
        // 4's siblings, whose null parent ends the chain.
        return new TreeSearchResult(parentEntityId, entitiesListSearchResult, childItemsData,
                currentEntityId != null && parentEntityId != null
                        ? listTreeEntities(session, entityType, treeBaseSearchCriteriaProvider,
                        new TreeSearchData(new ListSearchData(dataOrder, null, null, parentEntityId, false),
                                prefetchRange), parentEntityIdPropertyName)
                        : null);
    }

    /**
     * Uses the same root-down rebuild as convertedEntitiesListTree. Each level's items go through
     * the public toTransients list overload, which obtains and releases a session of its own for
     * that level.
     */
    private TreeSearchResult<Serializable, Entity<? extends Serializable>> toTransients(Session session,
            TreeSearchResult<Serializable, Entity<? extends Serializable>> entitiesTreeSearchResult,
            Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
        Validate.notNull(session);
        Validate.notNull(entitiesTreeSearchResult);

        TreeSearchResult<Serializable, Entity<? extends Serializable>> transientsTreeSearchResult = null;

        Deque<TreeSearchResult<Serializable, Entity<? extends Serializable>>> entitiesTreeSearchResults = new ArrayDeque();
        TreeSearchResult<Serializable, Entity<? extends Serializable>> parentEntitiesTreeSearchResult = entitiesTreeSearchResult;
        do {
            entitiesTreeSearchResults.add(parentEntitiesTreeSearchResult);
            parentEntitiesTreeSearchResult = parentEntitiesTreeSearchResult.getParentTreeSearchResult();
        } while(parentEntitiesTreeSearchResult != null);

        // Rebuild the chain starting from the topmost parent
        while (!entitiesTreeSearchResults.isEmpty()) {
            TreeSearchResult<Serializable, Entity<? extends Serializable>> currentEntitiesTreeSearchResult
                    = entitiesTreeSearchResults.removeLast();

            transientsTreeSearchResult
                    = new TreeSearchResult(currentEntitiesTreeSearchResult.getParentEntityId(),
                    toTransients(currentEntitiesTreeSearchResult.getListSearchResult(), transiencyDefinitions),
                    currentEntitiesTreeSearchResult.getChildItemsDatas(), transientsTreeSearchResult);
        }

        return transientsTreeSearchResult;
    }

    /**
     * Checks each uniqueness definition in the order given and throws NotUniqueEntityException on
     * the first one that is violated; later definitions are not checked.
     */
    public void checkEntityUniqueness(Entity<? extends Serializable> entity,
            EntityUniquenessDefinition<? extends Entity<? extends Serializable>>... entityUniquenessDefinitions)
            throws NotUniqueEntityException {
        Validate.notNull(entity);
        Validate.notEmpty(entityUniquenessDefinitions);

        for (EntityUniquenessDefinition<? extends Entity<? extends Serializable>> entityUniquenessDefinition
                : entityUniquenessDefinitions) {
            if (!isUniqueEntity(entity, entityUniquenessDefinition)) {
                EntityUniquenessDefinition<? extends Entity<? extends Serializable>> primaryEntityUniquenessDefinition
                        = entityUniquenessDefinition;
                // The message text comes from the innermost nested definition's description; if it
                // has none, the outer definition's expression for this entity is used.
                while (primaryEntityUniquenessDefinition.getNestedEntityUniqueness() != null) {
                    primaryEntityUniquenessDefinition = primaryEntityUniquenessDefinition.getNestedEntityUniqueness();
                }

                String uniquenessDescription = primaryEntityUniquenessDefinition.getDescription();
                throw new NotUniqueEntityException(entity, uniquenessDescription != null
                        ? uniquenessDescription : entityUniquenessDefinition.getExpression(entity));
            }
        }
    }

    /**
     * Builds one query for rows that share the entity's values on every property in the nested
     * definition chain, then asks the id-based isUniqueEntity whether any other row matches. The
     * actual entity type is derived from the entity's class, so transient classes are mapped to
     * their entity type.
     */
    public boolean isUniqueEntity(Entity<? extends Serializable> entity,
            EntityUniquenessDefinition<? extends Entity<? extends Serializable>> entityUniquenessDefinition) {
        Validate.notNull(entity);
        Validate.notNull(entityUniquenessDefinition);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking uniquiness of entity '{}' ({})", entity.getClass().getName(),
                    entityUniquenessDefinition.getExpression(entity));
        }

        Class<? extends Entity<? extends Serializable>> entityType
                = PersistenceUtils.getEntityType((Class) entity.getClass());
        SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria
                = new SearchCriteria<>(entityType);
        List<Criterion> criterions = new ArrayList();

        try {
            EntityUniquenessDefinition<?> nestedEntityUniqueness = entityUniquenessDefinition;
            do {
                // Property names can be paths. Without a value property the value is read from the
                // entity by the property name itself, with component markers '#' turned into '.'.
                String propertyName = searchCriteria.getAliasedPropertyName(
                        nestedEntityUniqueness.getPropertyName(), Criteria.LEFT_JOIN);
                String valuePropertyName = LogicUtils.notNull(
                        nestedEntityUniqueness.getValuePropertyName(),
                        nestedEntityUniqueness.getPropertyName().replace(PersistenceConstants.COMPONENT_PROPERTY_NAME_DELIMITER, '.'));

                // An undeclared value property is treated as null, which then falls under the null
                // rules below.
                Object propertyValue = BeanUtilsEx.getDeclaredPropertyType(entity, valuePropertyName) != null
                        ? BeanUtilsEx.getPropertyValue(entity, valuePropertyName) : null;
                if (propertyValue != null) {
                    // A case-insensitive comparison casts the value to String, so ignoreCase only
                    // works on string values.
                    if (!nestedEntityUniqueness.isIgnoreCase()) {
                        criterions.add(RestrictionsEx.eq(searchCriteria, propertyName, propertyValue));
                    } else {
                        criterions.add(RestrictionsEx.iequal(searchCriteria, propertyName, (String) propertyValue));
                    }
                } else {
                    // A null value either requires the stored property to be null as well or, with
                    // ignoreNull, makes the entity unique without any query. Example: a
                    // code-and-name definition with a null code and ignoreNull returns true.
                    if (!nestedEntityUniqueness.isIgnoreNull()) {
                        criterions.add(RestrictionsEx.isNull(searchCriteria, propertyName));
                    } else {
                        return true;
                    }
                }

                // Moves to the next nested definition; each one adds its own restriction, and they
                // are combined with AND once added to the criteria.
                nestedEntityUniqueness = nestedEntityUniqueness.getNestedEntityUniqueness();
            } while (nestedEntityUniqueness != null);
        } catch (Exception exception) {
            // Any failure while reading values or building criteria is rethrown as a
            // RuntimeException without the original cause.
            throw new RuntimeException();
        }

        // Restrictions are added only after the whole chain has been read, so an early return for
        // an ignored null leaves nothing half-built.
        for (Criterion criterion : criterions) {
            searchCriteria.add(criterion);
        }

        return isUniqueEntity(entityType, entity.getEntityId(), searchCriteria);
    }

    /**
     * Unique means no matching row other than the entity itself. The query projects ids only. With
     * a null entityId, as for an unsaved entity, any match is a conflict; otherwise only a match
     * with a different id is. Example: with ids 5 and 8 matching, entityId 5 is not unique because
     * of 8.
     */
    public boolean isUniqueEntity(Class<? extends Entity<? extends Serializable>> entityType, Serializable entityId,
            SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria) {
        Validate.notNull(entityType);
        Validate.notNull(searchCriteria);

        // The criteria must be built for exactly this entity type; criteria for a subclass or
        // superclass are rejected.
        checkEntitySearchCriteria(entityType, searchCriteria);

        boolean unique = true;

        Session session = obtainSession();
        try {
            Criteria criteria = searchCriteria.getExecutableCriteria(session);

            criteria.setProjection(Projections.id());
            for (Object uniqueEntityId : criteria.list()) {
                if (entityId == null || !entityId.equals(uniqueEntityId)) {
                    unique = false;
                    break;
                }
            }
        } finally {
            releaseSession(session);
        }

        return unique;
    }

    public void lockEntity(Entity<? extends Serializable> entity) throws DataAccessException {
        Validate.notNull(entity);

        // Acquires a pessimistic UPGRADE lock on the given entity in the factory's current
        // session, not in one obtained through obtainSession, so it needs a session bound to the
        // current context.
        getCurrentSession().buildLockRequest(LockOptions.UPGRADE).lock(entity);
    }

    /**
     * Overrides the template's flush to flush the session factory's current session directly,
     * without going through the template's callback handling.
     */
    @Override
    public void flush() {
        LOGGER.debug("Flushing session");

        getSessionFactory().getCurrentSession().flush();
    }

    /**
     * Returns SessionFactory.getCurrentSession, which depends on the factory's configured
     * current-session context.
     */
    public Session getCurrentSession()
    {
        LOGGER.debug("Getting current session");

        return getSessionFactory().getCurrentSession();
    }

    /**
     * Uses HibernateTemplate.getSession, which returns the transaction-bound session when there is
     * one and can otherwise open a new one; each call should be paired with releaseSession.
     */
    public Session obtainSession()
    {
        LOGGER.debug("Obtaining session");

        return getSession();
    }

    /**
     * SessionFactoryUtils.releaseSession closes the session only if it is not the one bound to the
     * current transaction, so releasing after work inside a transaction keeps the transactional
     * session open.
     */
    public void releaseSession(Session session)
    {
        Validate.notNull(session);

        LOGGER.debug("Releasing session");

        SessionFactoryUtils.releaseSession(session, getSessionFactory());
    }

    /**
     * Central query builder. It uses the definition's SearchCriteria, checked to target
     * entityType, or a plain criteria on entityType when there is none. Count and version types
     * set an aggregate projection and ignore orders and paging. ENTITIES, IDS and INDEX apply the
     * orders, ENTITIES and IDS also apply offset and limit, and IDS and INDEX project ids.
     */
    private Criteria getCriteria(Session session, Class<? extends Entity<? extends Serializable>> entityType,
            CriteriaSearchDefinition<? extends Entity<? extends Serializable>> criteriaSearchDefinition, CriteriaTypeEnum criteriaType) {
        Validate.notNull(session);
        Validate.notNull(entityType);
        Validate.notNull(criteriaType);

        SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria
                = criteriaSearchDefinition != null ? criteriaSearchDefinition.getSearchCriteria() : null;

        if (searchCriteria != null) {
            checkEntitySearchCriteria(entityType, searchCriteria);
        }

        // The executable criteria is bound to the given session, so it must be run before that
        // session is released.
        Criteria criteria = searchCriteria != null
                ? searchCriteria.getExecutableCriteria(session) : session.createCriteria(entityType);

        if (criteriaType != CriteriaTypeEnum.ENTITIES && criteriaType != CriteriaTypeEnum.IDS
                && criteriaType != CriteriaTypeEnum.INDEX) {
            ProjectionList projectionList = Projections.projectionList();
            if (criteriaType == CriteriaTypeEnum.COUNT || criteriaType == CriteriaTypeEnum.COUNT_AND_MAXVERSION) {
                // A distinct definition counts distinct ids, so a root row repeated by joins is
                // counted once; otherwise every row is counted.
                if (criteriaSearchDefinition != null && criteriaSearchDefinition.isDistinct()) {
                    projectionList.add(Projections.countDistinct(PersistenceConstants.ID_PROPERTY_NAME));
                } else {
                    projectionList.add(Projections.rowCount());
                }
            }

            if (criteriaType == CriteriaTypeEnum.MAXVERSION || criteriaType == CriteriaTypeEnum.COUNT_AND_MAXVERSION) {
                projectionList.add(Projections.max(PersistenceConstants.VERSION_PROPERTY_NAME));
            }

            criteria.setProjection(projectionList);
        } else {
            if (criteriaSearchDefinition != null) {
                List<Order> orders = criteriaSearchDefinition.getOrders();
                if (orders != null && !orders.isEmpty()) {
                    for (Order order : orders) {
                        criteria.addOrder(order);
                    }
                }

                if (criteriaType == CriteriaTypeEnum.ENTITIES || criteriaType == CriteriaTypeEnum.IDS) {
                    // INDEX skips offset and limit because the index search has to see every
                    // matching id.
                    Integer offset = criteriaSearchDefinition.getOffset();
                    if (offset != null) {
                        criteria.setFirstResult(offset);
                    }

                    Integer limit = criteriaSearchDefinition.getLimit();
                    if (limit != null) {
                        criteria.setMaxResults(limit);
                    }
                }

                // A distinct id projection also selects the ordered properties, so each row is an
                // Object[] with the id first, which getDistinctEntityId and getDistinctEntityIds
                // unwrap. Without distinct, a plain id projection gives bare ids.
                if (criteriaType == CriteriaTypeEnum.IDS || criteriaType == CriteriaTypeEnum.INDEX) {
                    if (criteriaSearchDefinition != null && criteriaSearchDefinition.isDistinct()) {
                        ProjectionList projectionList = Projections.projectionList();

                        projectionList.add(Projections.id());

                        // Ordered properties are projected too, read from each order via reflection
                        if (orders != null && !orders.isEmpty()) {
                            // Each Order's property name is read from its private propertyName
                            // field by reflection, and any failure becomes a RuntimeException
                            // without the cause. The id is skipped because Projections.id already
                            // selects it.
                            Class<Order> orderType = Order.class;
                            try {
                                Field propertyNameField = orderType.getDeclaredField("propertyName");
                                if (!propertyNameField.isAccessible()) {
                                    propertyNameField.setAccessible(true);
                                }

                                for (Order order : orders) {
                                    String propertyName = (String) propertyNameField.get(order);
                                    if (!PersistenceConstants.ID_PROPERTY_NAME.equals(propertyName)) {
                                        projectionList.add(Projections.property(propertyName));
                                    }
                                }
                            } catch (Exception exception) {
                                throw new RuntimeException();
                            }
                        }

                        criteria.setProjection(Projections.distinct(projectionList));
                    } else {
                        criteria.setProjection(Projections.id());
                    }
                }
            }
        }

        return criteria;
    }

    /**
     * Returns the first column of an Object[] row from a distinct projection; a bare id, including
     * a null from an empty uniqueResult, is returned unchanged.
     */
    private static Serializable getDistinctEntityId(Serializable entityId) {
        return entityId instanceof Object[] ? (Serializable) ((Object[]) entityId)[0] : entityId;
    }

    /**
     * Only the first row is inspected to decide the shape, as rows from one query share a shape.
     * An empty list or a list of bare ids is returned as the same list object.
     */
    private static List<Serializable> getDistinctEntityIds(List<Serializable> entityIds) {
        Validate.notNull(entityIds);

        List<Serializable> distinctEntityIds;
        if (!entityIds.isEmpty() && entityIds.get(0) instanceof Object[]) {
            distinctEntityIds = new ArrayList<Serializable>(entityIds.size());
            for (Serializable entityId : entityIds) {
                distinctEntityIds.add((Serializable) ((Object[]) entityId)[0]);
            }
        } else {
            distinctEntityIds = entityIds;
        }

        return distinctEntityIds;
    }

    /**
     * Compares the two types with equals, so the criteria's entity type must match exactly; the
     * message names both types by their readable plural names.
     */
    private static void checkEntitySearchCriteria(Class<? extends Entity<? extends Serializable>> entityType,
            SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria) {
        Validate.notNull(entityType);
        Validate.notNull(searchCriteria);

        if (!searchCriteria.getEntityType().equals(entityType)) {
            throw new IllegalArgumentException(String.format("Incorrect search criteria! "
                    + "Wrong entity type is specified - '%s' instead of '%s'",
                    PersistenceUtils.getEntitiesName(searchCriteria.getEntityType(), true),
                    PersistenceUtils.getEntitiesName(entityType, true)));
        }
    }

    /**
     * Formats the pattern key, prefixed with '@', through the current StringResources, using the
     * localized entity title and the id. The resulting message goes to ExecutionInfoHolder and
     * does not touch the session.
     */
    private static void addPersistenceExecutionMessage(String messagePatternKey,
            Class<? extends Entity<? extends Serializable>> entityType, Serializable entityId) {
        final StringResources stringResources = BaseAppContext.getCurrentStringResources();
        ExecutionInfoHolder.addExecutionMessage(new ExecutionMessage(stringResources
                .formatMessage('@' + messagePatternKey,
                new Object[] {PersistenceUtils.getLocalizedEntityTitle(entityType, stringResources), entityId})));
    }

    protected boolean isAddPersistenceExecutionMessages() {
        return addPersistenceExecutionMessages;
    }

    /**
     * Read by each write operation when it reaches its message step.
     */
    public void setAddPersistenceExecutionMessages(boolean addPersistenceExecutionMessages) {
        this.addPersistenceExecutionMessages = addPersistenceExecutionMessages;
    }

    /**
     * Optional injection: without an EntityCreator bean the field stays null and is passed as null
     * to HibernatePersistor.
     */
    @Autowired(required = false)
    public void setEntityCreator(EntityCreator entityCreator) {
        this.entityCreator = entityCreator;
    }
}
