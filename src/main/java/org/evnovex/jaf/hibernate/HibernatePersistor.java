/*
 * Copies the state of a detached bean graph onto Hibernate-managed entities, either creating new
 * entities or loading existing ones by identifier and overwriting their properties. The public
 * entry points choose a mode (INSERT, UPDATE or AUTO) and hand off to a recursive persist that
 * walks the bean's JavaBean properties. Simple values are copied straight across, while
 * associations are resolved by persisting the related beans through getRelationEntityId and
 * linking the results by identifier. A RefBean-keyed map, shared by the whole recursion, records
 * every bean already handled so that cycles and shared references end at one entity.
 * setRelationEntity and setCollectionEntities do the linking and also update the opposite side of
 * a bidirectional mapping, which they find through Hibernate metadata; an optional
 * PersistencyDefinition, keyed by dotted property path, limits what is copied at each level.
 */
package org.evnovex.jaf.hibernate;

import java.beans.IndexedPropertyDescriptor;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.Validate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.collection.AbstractCollectionPersister;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.type.AssociationType;
import org.hibernate.type.CollectionType;
import org.hibernate.type.ComponentType;
import org.hibernate.type.CustomType;
import org.hibernate.type.EntityType;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.OneToOneType;
import org.hibernate.type.Type;
import org.evnovex.jaf.lang.GenericUtils;
import org.evnovex.jaf.lang.LogicUtils;
import org.evnovex.jaf.lang.RefBean;
import org.evnovex.jaf.lang.TypeUtils;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.PersistenceConstants;
import org.evnovex.jaf.persistence.PersistenceUtils;
import org.evnovex.jaf.persistence.Versionable;
import org.evnovex.jaf.persistence.annotation.CollectionName;
import org.evnovex.jaf.persistence.annotation.RelationName;
import org.evnovex.jaf.persistence.exception.OutdatedEntityVersionException;
import org.evnovex.jaf.persistence.exception.UnknownEntityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HibernatePersistor {

    private static final Logger LOGGER = LoggerFactory.getLogger(HibernatePersistor.class);

    /**
     * How an incoming bean becomes an entity. INSERT always creates a new entity, even when the
     * bean carries an identifier. UPDATE requires an identifier and an existing row. AUTO loads
     * the entity when an identifier is present and found, and otherwise creates a new one.
     */
    private static enum PersistancyMode {
        AUTO,
        INSERT,
        UPDATE
    }

    private HibernatePersistor() {
    }

    /**
     * Always creates and saves a new entity, so the returned value is the identifier that
     * session.save assigns, not any identifier set on the bean.
     */
    public static Serializable insert(final Session session, final Entity<? extends Serializable> tranzient, final PersistencyDefinition<? extends Entity<? extends Serializable>> persistencyDefinition, final EntityCreator entityCreator) {
        Validate.notNull(session);
        Validate.notNull(tranzient);
        return persist(session, tranzient, persistencyDefinition, entityCreator, PersistancyMode.INSERT);
    }

    /**
     * Fails with IllegalArgumentException when the bean has no identifier and with
     * UnknownEntityException when no row exists for it. The loaded entity is changed in place and
     * not saved explicitly.
     */
    public static void update(final Session session, final Entity<? extends Serializable> tranzient, final PersistencyDefinition<? extends Entity<? extends Serializable>> persistencyDefinition, final EntityCreator entityCreator) throws UnknownEntityException, OutdatedEntityVersionException {
        Validate.notNull(session);
        Validate.notNull(tranzient);
        persist(session, tranzient, persistencyDefinition, entityCreator, PersistancyMode.UPDATE);
    }

    /**
     * Returns the bean's own identifier when an existing entity was loaded and updated. When the
     * identifier is null or unknown, it returns the identifier generated by session.save for the
     * new entity, which can differ from the one on the bean.
     */
    public static Serializable persist(final Session session, final Entity<? extends Serializable> tranzient, final PersistencyDefinition<? extends Entity<? extends Serializable>> persistencyDefinition, final EntityCreator entityCreator) throws UnknownEntityException, OutdatedEntityVersionException {
        Validate.notNull(session);
        Validate.notNull(tranzient);
        return persist(session, tranzient, persistencyDefinition, entityCreator, PersistancyMode.AUTO);
    }

    private static Serializable persist(final Session session, final Entity<? extends Serializable> tranzient, final PersistencyDefinition<? extends Entity<? extends Serializable>> persistencyDefinition, final EntityCreator entityCreator, final PersistancyMode persistancyMode) throws UnknownEntityException, OutdatedEntityVersionException {
        Validate.notNull(session);
        Validate.notNull(tranzient);
        Validate.notNull(persistancyMode);
        // Begins a fresh traversal: an empty cache of handled beans and a null property path,
        // which is the path the PersistencyDefinition is asked about for the top-level bean.
        return persist(session, tranzient, persistencyDefinition, entityCreator, persistancyMode, new HashMap<RefBean, Entity<? extends Serializable>>(), null);
    }

    @SuppressWarnings("unchecked")
    private static Serializable persist(final Session session, final Entity<? extends Serializable> transient_, final PersistencyDefinition<? extends Entity<? extends Serializable>> persistencyDefinition, final EntityCreator entityCreator, final PersistancyMode persistancyMode, final Map<RefBean, Entity<? extends Serializable>> cachedEntities, final String beanProperty) throws UnknownEntityException, OutdatedEntityVersionException {
        Validate.notNull(session);
        Validate.notNull(transient_);
        Validate.notNull(persistancyMode);
        Validate.notNull(cachedEntities);

        // The bean's runtime class can differ from the mapped class, so PersistenceUtils resolves
        // the entity class that Hibernate metadata is looked up by; a null result means that class
        // is not mapped.
        final Class<? extends Entity<? extends Serializable>> transientType = (Class<? extends Entity<? extends Serializable>>)transient_.getClass();
        final Class<? extends Entity<? extends Serializable>> entityType = PersistenceUtils.getEntityType(transientType);
        final SessionFactory sessionFactory = session.getSessionFactory();
        final ClassMetadata classMetadata = sessionFactory.getClassMetadata(entityType);
        if (classMetadata == null) {
            LOGGER.error("Impossible to obtain metadata info from Hibernate for {} (maybe @TransientType is not declared)", entityType.getName());
            throw new IllegalArgumentException("Hibernate metadata info does not exist for " + entityType);
        }
        final String entityName = classMetadata.getEntityName();

        final String identifierPropertyName = classMetadata.getIdentifierPropertyName();
        // The identifier is read from the bean through the entity's metadata, so the bean must
        // expose the mapped identifier property.
        Serializable entityId = classMetadata.getIdentifier(transient_, (SessionImplementor) session);
        // Only UPDATE insists on an identifier; INSERT and AUTO go on to create a new entity when
        // it is null.
        if ((entityId == null) && (PersistancyMode.UPDATE == persistancyMode)) {
            throw new IllegalArgumentException(String.format("Identifier property of '%s' is not specified", entityName));
        }
        Entity<? extends Serializable> entity;
        if (((entityId != null)) && ((PersistancyMode.AUTO == persistancyMode) || (PersistancyMode.UPDATE == persistancyMode))) {
            entity = (Entity<? extends Serializable>) session.get(entityType, entityId);
            if (entity != null) {
                // Optimistic check. It runs only when the loaded entity is Versionable and both
                // timestamps are non-null. For example, a bean version of 10:00 against a stored
                // 10:05 throws OutdatedEntityVersionException, while a bean with a null version
                // skips the check.
                if (entity instanceof Versionable) {
                    final Timestamp version = ((Versionable) transient_).getVersion();
                    if (version != null) {
                        final Timestamp entityVersion = ((Versionable) entity).getVersion();
                        if ((entityVersion != null) && (!version.equals(entityVersion))) {
                            LOGGER.error("Outdated entity version '{}'. Got '{}' but expected '{}'", new Object[]{entity, version, entityVersion});
                            throw new OutdatedEntityVersionException(entity);
                        }
                    }
                }
            } else if (PersistancyMode.UPDATE == persistancyMode) {
                throw new UnknownEntityException(entityType, entityId);
            }
        } else {
            entity = null;
        }

        try {
            // newInstance also decides later whether the identifier property may be copied and
            // whether session.save is called.
            final boolean newInstance = entity == null;
            if (newInstance) {
                entity = entityCreator != null ? entityCreator.create(entityType) : entityType.newInstance();
            }
            // The bean is registered before any of its properties are processed. A nested bean
            // that points back to this one therefore finds it in the cache through
            // getRelationEntityId instead of persisting it again and recursing without end.
            cachedEntities.put(new RefBean(transient_), entity);

            // Include and exclude sets are looked up per path: null for the top-level bean,
            // "owner" for a bean reached through property owner, "owner.address" one level deeper.
            final Set<String> includeProperties = persistencyDefinition != null ? persistencyDefinition.getIncludeProperties(beanProperty) : null;
            final Set<String> excludeProperties = persistencyDefinition != null ? persistencyDefinition.getExcludeProperties(beanProperty) : null;

            // Many-to-one links are resolved during the property loop, but one-to-one and
            // collection associations are gathered here and linked only after this entity has been
            // saved to the session.
            Map<String, Entity<? extends Serializable>> oneToOneRelations = null;
            Map<String, Collection<Entity<? extends Serializable>>> oneToManyRelations = null;

            for (final PropertyDescriptor propertyDescriptor : Introspector.getBeanInfo(transientType).getPropertyDescriptors()) {
                // Indexed properties are skipped because their values are read per index, not
                // through a single getter call.
                if (propertyDescriptor instanceof IndexedPropertyDescriptor) {
                    continue;
                }
                final Method propertyReadMethod = propertyDescriptor.getReadMethod();
                if (propertyReadMethod != null) {
                    final String propertyName = propertyDescriptor.getName();
                    // The getter's generic return type is resolved against the concrete bean
                    // class, so a getter declared as returning a type variable in a generic
                    // superclass yields its actual class.
                    final Class<?> propertyType = GenericUtils.getActualClass(propertyReadMethod.getGenericReturnType(), transientType);
                    Class<? extends Entity<? extends Serializable>> fieldTransientType = transientType;
                    Field propertyField = null;
                    // Looks for the backing field, climbing superclasses while they are Entity
                    // types. propertyField stays null when no field is found, and
                    // fieldTransientType ends at the last class searched, which the annotation
                    // error messages name.
                    while (true) {
                        try {
                            propertyField = fieldTransientType.getDeclaredField(propertyName);
                            break;
                        } catch (final NoSuchFieldException exception) {
                            final Class<?> superType = fieldTransientType.getSuperclass();
                            if ((superType == null) || (!Entity.class.isAssignableFrom(superType))) {
                                break;
                            }
                            fieldTransientType = (Class<? extends Entity<? extends Serializable>>) superType;
                        }
                    }
                    Type entityPropertyType = null;
                    // getPropertyType throws for names the entity does not map, and such
                    // properties keep a null Hibernate type and are never copied.
                    try {
                        entityPropertyType = classMetadata.getPropertyType(propertyName);
                    } catch (final Exception exception) {
                        // there is no such property in the persistent entity
                    }
                    // Simple properties are value types, value objects recognised by TypeUtils, or
                    // mapped component and custom types; they are copied by value, and everything
                    // else is treated as an association or ignored.
                    final boolean simpleTypeProperty = TypeUtils.isValueType(propertyType) || (TypeUtils.getValueObject(propertyType, propertyReadMethod, propertyField) != null) || (entityPropertyType instanceof ComponentType) || (entityPropertyType instanceof CustomType);

                    // The identifier is copied only into a new entity, and version properties are
                    // never copied into a Versionable one. Because && binds tighter than ||, a
                    // simple property passes when there is no include set or it holds
                    // ANY_SIMPLE_PROPERTY, while any property passes when it is named in the
                    // include set. So associations are followed only when named explicitly. An
                    // exclusion by name always wins, and ANY_SIMPLE_PROPERTY in the exclude set
                    // drops every simple property. For example, include {ANY_SIMPLE_PROPERTY,
                    // "owner"} with exclude {"name"} copies every simple property except name,
                    // plus owner.
                    if (((newInstance) || (!identifierPropertyName.equals(propertyName)))

                            // exclude versioning properties
                            && ((!(entity instanceof Versionable)) || ((!propertyName.equals(PersistenceConstants.VERSION_PROPERTY_NAME)) && (!propertyName.equals("textualVersion"))))

                            // check the PersistencyDefinition include/exclude restrictions
                            && ((simpleTypeProperty) && ((includeProperties == null) || (includeProperties.contains(PersistencyDefinition.ANY_SIMPLE_PROPERTY))) || (includeProperties != null) && (includeProperties.contains(propertyName)))
                            && ((excludeProperties == null) || ((!excludeProperties.contains(propertyName)) && ((!simpleTypeProperty) || (!excludeProperties.contains(PersistencyDefinition.ANY_SIMPLE_PROPERTY)))))) {

                        // These annotations mark a property whose value is an identifier, or
                        // identifiers, for another mapped relation or collection property named by
                        // the annotation's value. Each may sit on the getter or on the field, but
                        // not on both.
                        RelationName relationName = propertyReadMethod.getAnnotation(RelationName.class);
                        CollectionName collectionName = propertyReadMethod.getAnnotation(CollectionName.class);
                        if (propertyField != null) {
                            final RelationName fieldRelationName = propertyField.getAnnotation(RelationName.class);
                            if (fieldRelationName != null) {
                                if (relationName != null) {
                                    throw new Exception(String.format("Annotation 'RelationName' for property '%s' is set on the method of '%s' and on the field of '%s'", propertyName, transientType.getName(), fieldTransientType.getName()));
                                } else {
                                    relationName = fieldRelationName;
                                }
                            }
                            final CollectionName fieldCollectionName = propertyField.getAnnotation(CollectionName.class);
                            if (fieldCollectionName != null) {
                                if (collectionName != null) {
                                    throw new Exception(String.format("Annotation 'CollectionName' for property '%s' is set on the method of '%s' and on the field of '%s'", propertyName, transientType.getName(), fieldTransientType.getName()));
                                } else {
                                    collectionName = fieldCollectionName;
                                }
                            }
                        }
                        // A property can feed either a relation or a collection, never both.
                        if ((relationName != null) && (collectionName != null)) {
                            throw new Exception(String.format("Both annotations 'RelationName' and 'CollectionName' are set for the property '%s' of '%s'", propertyName, transientType.getName()));
                        }

                        if ((relationName == null) && (collectionName == null)) {
                            // Only getters declared in the entity class or one of its supertypes
                            // are used, so properties that exist only on the bean subclass are
                            // ignored.
                            if (propertyReadMethod.getDeclaringClass().isAssignableFrom(entityType)) {
                                final Method propertyWriteMethod = propertyDescriptor.getWriteMethod();
                                // Dispatches on the Hibernate type: many-to-one is linked at once,
                                // one-to-one is deferred, and any other association (a collection)
                                // is deferred as one-to-many. Other mapped properties are copied
                                // through the setter, and unmapped ones are skipped.
                                if ((entityPropertyType instanceof AssociationType)) {
                                    if (entityPropertyType instanceof ManyToOneType) {
                                        if (propertyWriteMethod != null) {
                                            // The related bean is persisted or found in the cache
                                            // first, and only its identifier is used here to load
                                            // and link the managed entity.
                                            setRelationEntity(session, classMetadata, entity, propertyName, getRelationEntityId(session, (Entity<? extends Serializable>) propertyReadMethod.invoke(transient_), persistencyDefinition, entityCreator, cachedEntities, beanProperty, propertyName));
                                        }
                                    } else if (entityPropertyType instanceof OneToOneType) {
                                        if (propertyWriteMethod != null) {
                                            if (oneToOneRelations == null) {
                                                oneToOneRelations = new HashMap<String, Entity<? extends Serializable>>();
                                            }
                                            // Stored as the bean itself; it is persisted and
                                            // linked after this entity is saved.
                                            oneToOneRelations.put(propertyName, (Entity<? extends Serializable>) propertyReadMethod.invoke(transient_));
                                        }
                                    } else {
                                        if (oneToManyRelations == null) {
                                            oneToManyRelations = new HashMap<String, Collection<Entity<? extends Serializable>>>();
                                        }
                                        // Unlike the other branches, this one does not require a
                                        // setter, because the collection is later changed in
                                        // place.
                                        oneToManyRelations.put(propertyName, (Collection<Entity<? extends Serializable>>) propertyReadMethod.invoke(transient_));
                                    }
                                } else if (entityPropertyType != null) {
                                    if (propertyWriteMethod != null) {
                                        // The bean's value is passed to the entity's setter as is,
                                        // with no conversion.
                                        propertyWriteMethod.invoke(entity, propertyReadMethod.invoke(transient_));
                                    }
                                }
                            }
                        } else {
                            // The getter returns an identifier for a relation, or an array or
                            // collection of identifiers for a collection; that value is applied
                            // directly to the bound property.
                            final String boundPropertyName = relationName != null ? relationName.value() : collectionName.value();
                            // Throws when the bound property is also explicitly included, since
                            // both would then set the same association.
                            if ((includeProperties != null) && (includeProperties.contains(boundPropertyName))) {
                                throw new Exception(String.format("Foreign key property '%s' and bound relation/collection property '%s' of '%s' are changing simultaneously. This is not allowed! Neither foreign key property nor bound relation/collection property has to be excluded.", propertyName, boundPropertyName, entityName));
                            }
                            if (relationName != null) {
                                setRelationEntity(session, classMetadata, entity, boundPropertyName, (Serializable) propertyReadMethod.invoke(transient_));
                            } else {
                                setCollectionEntities(session, classMetadata, entity, boundPropertyName, propertyReadMethod.invoke(transient_));
                            }
                        }
                    }
                }
            }
            if (newInstance) {
                // Only new entities are saved. Entities loaded through session.get are already
                // persistent, and Hibernate flushes the changes made to them through setters.
                entityId = session.save(entity);
            }

            if (oneToOneRelations != null) {
                for (final String relationPropertyName : oneToOneRelations.keySet()) {
                    // Deferred one-to-one links, resolved now that this entity has been saved to
                    // the session.
                    setRelationEntity(session, classMetadata, entity, relationPropertyName, getRelationEntityId(session, oneToOneRelations.get(relationPropertyName), persistencyDefinition, entityCreator, cachedEntities, beanProperty, relationPropertyName));
                }
            }
            if (oneToManyRelations != null) {
                for (final String relationPropertyName : oneToManyRelations.keySet()) {
                    // Each element bean is persisted or taken from the cache. Its identifier goes
                    // into a set, so beans that resolve to the same identifier count once.
                    final Collection<Serializable> newCollectionEntityIds = new HashSet<Serializable>();
                    for (final Entity<? extends Serializable> collectionTransient : oneToManyRelations.get(relationPropertyName)) {
                        newCollectionEntityIds.add(getRelationEntityId(session, collectionTransient, persistencyDefinition, entityCreator, cachedEntities, beanProperty, relationPropertyName));
                    }
                    setCollectionEntities(session, classMetadata, entity, relationPropertyName, newCollectionEntityIds);
                }
            }
            // Unknown and outdated exceptions, also those of nested transients, reach the caller
            // unwrapped. Every other failure inside the try is logged and rethrown as a
            // RuntimeException.
            return entityId;
        } catch (final UnknownEntityException | OutdatedEntityVersionException exception) {
            throw exception;
        } catch (final Exception exception) {
            LOGGER.error("Error during persisting", exception);
            throw new RuntimeException(exception);
        }
    }

    /**
     * Resolves a related bean to an entity identifier. A null bean gives null, and a bean already
     * handled gives its cached entity's current identifier. Otherwise the bean is persisted
     * recursively in AUTO mode, so an unknown nested bean is inserted rather than rejected.
     */
    private static Serializable getRelationEntityId(final Session session, final Entity<? extends Serializable> transient_, final PersistencyDefinition<? extends Entity<? extends Serializable>> persistencyDefinition, final EntityCreator entityCreator, final Map<RefBean, Entity<? extends Serializable>> cachedEntities, final String beanProperty, final String relationPropertyName) {
        Validate.notNull(session);
        Validate.notNull(cachedEntities);
        Validate.notNull(relationPropertyName);
        Serializable relationEntityId;
        if (transient_ != null) {
            Entity<? extends Serializable> relationEntity = cachedEntities.get(new RefBean(transient_));
            if (relationEntity == null) {
                // Extends the path for the nested bean: "address" at the top level, or
                // "owner.address" when beanProperty is "owner".
                relationEntityId = persist(session, transient_, persistencyDefinition, entityCreator, PersistancyMode.AUTO, cachedEntities, (beanProperty != null ? beanProperty + '.' : "") + relationPropertyName);
            } else {
                relationEntityId = relationEntity.getEntityId();
            }
        } else {
            relationEntityId = null;
        }
        return relationEntityId;
    }

    /**
     * Points the entity's relation at the entity with the given identifier, or clears it for null.
     * It also keeps the other side in step: it finds the associated entity's property that maps
     * the same foreign key back, removes this entity from the old related entity, and adds it to
     * the new one.
     */
    @SuppressWarnings("unchecked")
    private static void setRelationEntity(final Session session, final ClassMetadata classMetadata, final Entity<? extends Serializable> entity, final String relationName, final Serializable newRelationEntityId) throws Exception {
        Validate.notNull(session);
        Validate.notNull(classMetadata);
        Validate.notNull(entity);
        Validate.notNull(relationName);

        final String entityName = classMetadata.getEntityName();

        // The casts to AbstractEntityPersister give access to table and column names, which are
        // what the other side is matched on.
        final AbstractEntityPersister entityPersister = (AbstractEntityPersister) classMetadata;
        final String relationTableName = entityPersister.getPropertyTableName(relationName);
        final String[] relationKeyColumnNames = entityPersister.getPropertyColumnNames(relationName);

        // relationName must be mapped as an entity association, either many-to-one or one-to-one,
        // for this cast to succeed.
        final EntityType relationEntityType = (EntityType) classMetadata.getPropertyType(relationName);
        final String associatedEntityName = relationEntityType.getAssociatedEntityName();
        final SessionFactory sessionFactory = session.getSessionFactory();
        final AbstractEntityPersister associatedEntityPersister = (AbstractEntityPersister) sessionFactory.getClassMetadata(associatedEntityName);
        String associatedPropertyName = null;
        // For a many-to-one, the other side is either a collection of this entity type keyed by
        // the same foreign-key columns, or a one-to-one whose referenced property is this
        // relation. For a one-to-one, it is a many-to-one back to this entity in the same table
        // with the same columns. The first match wins; with none, only this side is set.
        for (final String associatedEntityPropertyName : associatedEntityPersister.getPropertyNames()) {
            final Type associatedEntityPropertyType = associatedEntityPersister.getPropertyType(associatedEntityPropertyName);
            if (relationEntityType instanceof ManyToOneType) {
                if (associatedEntityPropertyType instanceof CollectionType) {
                    final CollectionType associatedEntityCollectionType = (CollectionType) associatedEntityPropertyType;
                    if (entityName.equals(associatedEntityCollectionType.getAssociatedEntityName((SessionFactoryImplementor) sessionFactory))) {
                        final AbstractCollectionPersister associatedCollectionPersister = (AbstractCollectionPersister) sessionFactory.getCollectionMetadata(associatedEntityCollectionType.getRole());
                        if (Arrays.equals(relationKeyColumnNames, associatedCollectionPersister.getKeyColumnNames())) {
                            // Collection role names have the form "EntityName.property", so
                            // cutting off the entity name and the dot leaves the property. For
                            // example, "Customer.orders".substring(9) gives "orders".
                            associatedPropertyName = associatedCollectionPersister.getName().substring(associatedEntityName.length() + 1);
                            break;
                        }
                    }
                } else if (associatedEntityPropertyType instanceof OneToOneType) {
                    final OneToOneType associatedEntityOneToOneType = (OneToOneType) associatedEntityPropertyType;
                    if (entityName.equals(associatedEntityOneToOneType.getAssociatedEntityName()) && relationName.equals(associatedEntityOneToOneType.getIdentifierOrUniqueKeyPropertyName((Mapping) sessionFactory))) {
                        associatedPropertyName = associatedEntityOneToOneType.getPropertyName();
                        break;
                    }
                }
            } else if (associatedEntityPropertyType instanceof ManyToOneType) {
                final ManyToOneType associatedEntityManyToOneType = (ManyToOneType) associatedEntityPropertyType;
                if (entityName.equals(associatedEntityManyToOneType.getAssociatedEntityName()) && (LogicUtils.areEqual(relationTableName, associatedEntityPersister.getPropertyTableName(associatedEntityPropertyName))) && (Arrays.equals(relationKeyColumnNames, associatedEntityPersister.getPropertyColumnNames(associatedEntityPropertyName)))) {
                    associatedPropertyName = associatedEntityPropertyName;
                    break;
                }
            }
        }

        // The old related entity is unlinked before the new one is linked. When old and new are
        // the same entity, the remove-then-add (or null-then-set) therefore leaves exactly one
        // link.
        final Entity<? extends Serializable> oldRelationEntity = (Entity<? extends Serializable>) PropertyUtils.getProperty(entity, relationName);
        if ((oldRelationEntity != null) && (associatedPropertyName != null)) {
            final Object oldAssociatedEntityPropertyValue = PropertyUtils.getProperty(oldRelationEntity, associatedPropertyName);
            if (oldAssociatedEntityPropertyValue instanceof Collection) {
                ((Collection<Entity<? extends Serializable>>) oldAssociatedEntityPropertyValue).remove(entity);
            } else {
                PropertyUtils.setProperty(oldRelationEntity, associatedPropertyName, null);
            }
        }

        // A null identifier clears the relation. session.get also returns null for an identifier
        // with no row, which clears it in the same way.
        final Entity<? extends Serializable> newRelationEntity = newRelationEntityId != null ? (Entity<? extends Serializable>) session.get(associatedEntityName, newRelationEntityId) : null;
        PropertyUtils.setProperty(entity, relationName, newRelationEntity);
        // The other side is either a collection that gains this entity or a single-valued property
        // set to it.
        if ((newRelationEntity != null) && (associatedPropertyName != null)) {
            final Object newAssociatedEntityPropertyValue = PropertyUtils.getProperty(newRelationEntity, associatedPropertyName);
            if (newAssociatedEntityPropertyValue instanceof Collection) {
                ((Collection<Entity<? extends Serializable>>) newAssociatedEntityPropertyValue).add(entity);
            } else {
                PropertyUtils.setProperty(newRelationEntity, associatedPropertyName, entity);
            }
        }
    }

    /**
     * Makes the entity's collection property hold exactly the entities loaded from the given
     * identifiers, changing the existing collection object in place and updating the other side of
     * each added or removed member.
     */
    @SuppressWarnings("unchecked")
    private static void setCollectionEntities(final Session session, final ClassMetadata classMetadata, final Entity<? extends Serializable> entity, final String collectionName, final Object newCollectionEntityIds) throws Exception {
        Validate.notNull(session);
        Validate.notNull(classMetadata);
        Validate.notNull(entity);
        Validate.notNull(collectionName);
        // Both shapes occur: annotated getters pass their raw value, and the deferred one-to-many
        // path passes a HashSet of identifiers.
        Validate.isTrue((newCollectionEntityIds instanceof Serializable[]) || (newCollectionEntityIds instanceof Collection<?>));

        final String entityName = classMetadata.getEntityName();
        final SessionFactory sessionFactory = session.getSessionFactory();
        final CollectionType collectionType = (CollectionType) classMetadata.getPropertyType(collectionName);
        final AbstractCollectionPersister collectionPersister = (AbstractCollectionPersister) sessionFactory.getCollectionMetadata(collectionType.getRole());
        final String tableName = collectionPersister.getTableName();
        final String[] keyColumnNames = collectionPersister.getKeyColumnNames();
        final String[] elementColumnNames = collectionPersister.getElementColumnNames();

        final String associatedEntityName = collectionType.getAssociatedEntityName((SessionFactoryImplementor) sessionFactory);
        final AbstractEntityPersister associatedEntityPersister = (AbstractEntityPersister) sessionFactory.getClassMetadata(associatedEntityName);
        String associatedPropertyName = null;
        // The other side is either a collection over the same join table with key and element
        // columns swapped (many-to-many) or a many-to-one to this entity in the same table whose
        // columns equal this collection's key columns.
        for (final String associatedEntityPropertyName : associatedEntityPersister.getPropertyNames()) {
            final Type associatedEntityPropertyType = associatedEntityPersister.getPropertyType(associatedEntityPropertyName);
            if (associatedEntityPropertyType instanceof CollectionType) {
                final CollectionType associatedEntityCollectionType = (CollectionType) associatedEntityPropertyType;
                if (entityName.equals(associatedEntityCollectionType.getAssociatedEntityName((SessionFactoryImplementor) sessionFactory))) {
                    final AbstractCollectionPersister associatedEntityCollectionPersister = (AbstractCollectionPersister) sessionFactory.getCollectionMetadata(associatedEntityCollectionType.getRole());
                    if (tableName.equals(associatedEntityCollectionPersister.getTableName()) && (Arrays.equals(keyColumnNames, associatedEntityCollectionPersister.getElementColumnNames())) && (Arrays.equals(elementColumnNames, associatedEntityCollectionPersister.getKeyColumnNames()))) {
                        associatedPropertyName = associatedEntityCollectionPersister.getName().substring(associatedEntityName.length() + 1);
                        break;
                    }
                }
            } else if (associatedEntityPropertyType instanceof ManyToOneType) {
                final ManyToOneType associatedEntityManyToOneType = (ManyToOneType) associatedEntityPropertyType;
                if (entityName.equals(associatedEntityManyToOneType.getAssociatedEntityName()) && (LogicUtils.areEqual(tableName, associatedEntityPersister.getPropertyTableName(associatedEntityPropertyName))) && (Arrays.equals(keyColumnNames, associatedEntityPersister.getPropertyColumnNames(associatedEntityPropertyName)))) {
                    associatedPropertyName = associatedEntityPropertyName;
                    break;
                }
            }
        }

        final Collection<Entity<? extends Serializable>> oldCollectionEntities = (Collection<Entity<? extends Serializable>>) PropertyUtils.getProperty(entity, collectionName);
        final Collection<Entity<? extends Serializable>> newCollectionEntities = new HashSet<Entity<? extends Serializable>>();
        // Identifiers with no matching row are dropped, and duplicates collapse in the HashSet.
        if (newCollectionEntityIds instanceof Serializable[]) {
            for (final Serializable collectionEntityId : (Serializable[]) newCollectionEntityIds) {
                final Entity<? extends Serializable> collectionEntity = (Entity<? extends Serializable>) session.get(associatedEntityName, collectionEntityId);
                if (collectionEntity != null) {
                    newCollectionEntities.add(collectionEntity);
                }
            }
        } else {
            for (final Serializable collectionEntityId : (Collection<Serializable>) newCollectionEntityIds) {
                final Entity<? extends Serializable> collectionEntity = (Entity<? extends Serializable>) session.get(associatedEntityName, collectionEntityId);
                if (collectionEntity != null) {
                    newCollectionEntities.add(collectionEntity);
                }
            }
        }

        // Nothing is touched when both collections hold the same entities. For example, old {A,B}
        // and new {B,C} differ, giving removals {A} and additions {C}.
        if ((oldCollectionEntities.size() != newCollectionEntities.size()) || (!oldCollectionEntities.containsAll(newCollectionEntities))) {
            // Removed entities are old minus new; each one has its link back to this entity
            // cleared, as a collection removal or a null reference.
            final Collection<Entity<? extends Serializable>> removeCollectionEntities = new HashSet<Entity<? extends Serializable>>(oldCollectionEntities);
            removeCollectionEntities.removeAll(newCollectionEntities);
            if (associatedPropertyName != null) {
                for (final Entity<? extends Serializable> removeCollectionEntity : removeCollectionEntities) {
                    final Object removeAssociatedEntityPropertyValue = PropertyUtils.getProperty(removeCollectionEntity, associatedPropertyName);
                    if (removeAssociatedEntityPropertyValue instanceof Collection) {
                        ((Collection<Entity<? extends Serializable>>) removeAssociatedEntityPropertyValue).remove(entity);
                    } else {
                        PropertyUtils.setProperty(removeCollectionEntity, associatedPropertyName, null);
                    }
                }
            }

            // Additions are new minus old. They are computed before the old collection is changed
            // below, since the calculation depends on its current contents.
            final Collection<Entity<? extends Serializable>> addCollectionEntities = new HashSet<Entity<? extends Serializable>>(newCollectionEntities);
            addCollectionEntities.removeAll(oldCollectionEntities);
            if (associatedPropertyName != null) {
                for (final Object addCollectionEntity : addCollectionEntities) {
                    final Object addAssociatedEntityPropertyValue = PropertyUtils.getProperty(addCollectionEntity, associatedPropertyName);
                    if (addAssociatedEntityPropertyValue instanceof Collection) {
                        ((Collection<Entity<? extends Serializable>>) addAssociatedEntityPropertyValue).add(entity);
                    } else {
                        PropertyUtils.setProperty(addCollectionEntity, associatedPropertyName, entity);
                    }
                }
            }

            // The existing collection object is edited rather than replaced, so the instance
            // Hibernate already manages for this property stays in place.
            oldCollectionEntities.removeAll(removeCollectionEntities);
            oldCollectionEntities.addAll(addCollectionEntities);
        }
    }

}
