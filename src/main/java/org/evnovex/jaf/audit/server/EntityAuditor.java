/*
 * Hibernate interceptor that writes inserts, updates and deletes of entities annotated as audited
 * into audit records: one revision per transaction on a thread, one event per entity and
 * operation, and one change per audited property. The save, flush-dirty and delete callbacks all
 * funnel into auditEntity, which tells the operation apart by which state array is null. The
 * revision lives in a thread-local that afterTransactionCompletion clears. Audit entity types and
 * properties are looked up by name and created on first use, while the audit context must already
 * exist.
 */
package org.evnovex.jaf.audit.server;

import java.beans.IndexedPropertyDescriptor;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.EmptyInterceptor;
import org.hibernate.Transaction;
import org.hibernate.type.Type;
import org.evnovex.jaf.app.AppUser;
import org.evnovex.jaf.app.AppUserProvider;
import org.evnovex.jaf.app.BaseAppContext;
import org.evnovex.jaf.app.BaseServerAppContext;
import org.evnovex.jaf.audit.server.auditChange.AuditChangeDAO;
import org.evnovex.jaf.audit.server.auditContext.AuditContextDAO;
import org.evnovex.jaf.audit.server.auditEntityProperty.AuditEntityPropertyDAO;
import org.evnovex.jaf.audit.server.auditEntityType.AuditEntityTypeDAO;
import org.evnovex.jaf.audit.server.auditEvent.AuditEventDAO;
import org.evnovex.jaf.audit.server.auditRevision.AuditRevisionDAO;
import org.evnovex.jaf.audit.shared.AuditUtils;
import org.evnovex.jaf.audit.shared.data.auditChange.AuditChange;
import org.evnovex.jaf.audit.shared.data.auditContext.AuditContext;
import org.evnovex.jaf.audit.shared.data.auditEntityProperty.AuditEntityProperty;
import org.evnovex.jaf.audit.shared.data.auditEntityType.AuditEntityType;
import org.evnovex.jaf.audit.shared.data.auditEvent.AuditEvent;
import org.evnovex.jaf.audit.shared.data.auditRevision.AuditRevision;
import org.evnovex.jaf.hibernate.HibernateUtils;
import org.evnovex.jaf.lang.ArrayUtilsEx;
import org.evnovex.jaf.lang.GenericUtils;
import org.evnovex.jaf.lang.LogicUtils;
import org.evnovex.jaf.lang.TypeUtils;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.annotation.AuditType;
import org.evnovex.jaf.persistence.annotation.AuditedEntity;
import org.evnovex.jaf.persistence.annotation.AuditedProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class EntityAuditor extends EmptyInterceptor
{
    private static final Logger LOGGER = LoggerFactory.getLogger(EntityAuditor.class);

    private static final long serialVersionUID = 2658377088734987338L;

    /**
     * Context name used when setAuditContextName is never called; a stored audit context with this
     * name must exist, or every audited operation fails.
     */
    public static final String DEFAULT_AUDIT_CONTEXT_NAME = "DEFAULT";

    /**
     * Revision of the transaction running on the current thread, null until its first audited
     * operation. Being static, it is shared by all interceptor instances on that thread.
     */
    private static final ThreadLocal<AuditRevision> AUDIT_REVISION = new ThreadLocal<AuditRevision>();

    /**
     * Selects the stored audit context that entity types, and through them all events, are filed
     * under.
     */
    private String auditContextName = DEFAULT_AUDIT_CONTEXT_NAME;

    private AuditRevisionDAO auditRevisionDAO;

    private AuditContextDAO auditContextDAO;

    private AuditEntityTypeDAO auditEntityTypeDAO;

    private AuditEntityPropertyDAO auditEntityPropertyDAO;

    private AuditEventDAO auditEventDAO;

    private AuditChangeDAO auditChangeDAO;

    /**
     * @param auditContextName the auditContextName to set
     */
    public void setAuditContextName(String auditContextName)
    {
        // Read on every audited operation, so a new name applies to later operations only.
        this.auditContextName = auditContextName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state,
        String[] propertyNames, Type[] types)
    {
        // A null previous state marks an insertion. Returning false tells Hibernate the
        // interceptor left the entity state unchanged.
        auditEntity(entity, id, state, null, propertyNames);
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState,
        Object[] previousState, String[] propertyNames, Type[] types)
    {
        // Both states given marks an update, where only properties whose values differ get
        // recorded.
        auditEntity(entity, id, currentState, previousState, propertyNames);
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDelete(Object entity, Serializable id, Object[] state,
        String[] propertyNames, Type[] types)
    {
        // A null current state marks a deletion; the deleted values become the old values of the
        // changes.
        auditEntity(entity, id, null, state, propertyNames);
    }

    @SuppressWarnings("unchecked")
    protected void auditEntity(Object entity, Serializable id, Object[] currentState,
        Object[] previousState, String[] propertyNames)
    {
        if (entity instanceof Entity)
        {
            Class<? extends Entity<? extends Serializable>> entityType =
                HibernateUtils.getEntityType((Entity<? extends Serializable>) entity);
            // The annotation is read from the resolved class only; the same class drives the
            // bean-info and field lookups below.
            AuditedEntity auditedEntity = entityType.getAnnotation(AuditedEntity.class);
            if (auditedEntity != null)
            {
                AuditType[] entityOnlyAuditTypes = auditedEntity.onlyAuditTypes();
                // An empty onlyAuditTypes audits every operation; otherwise the operation must be
                // listed. For example, with {INSERT, DELETE} a flush-dirty call has both states,
                // checks UPDATE and skips the entity entirely.
                if (entityOnlyAuditTypes.length == 0 ||
                    (previousState == null ? ArrayUtilsEx.contains(entityOnlyAuditTypes,
                        AuditType.INSERT) :
                    currentState == null ? ArrayUtilsEx.contains(entityOnlyAuditTypes,
                        AuditType.DELETE) :
                    ArrayUtilsEx.contains(entityOnlyAuditTypes, AuditType.UPDATE)))
                {
                    try
                    {
                        // Hibernate's mapped property names, whose positions index the state
                        // arrays.
                        List<String> propertyNamesList = Arrays.asList(propertyNames);
                        // Collects the properties that will get change records, in the order they
                        // are found; its keys drive the change loop below.
                        Map<String, Class<?>> auditablePropertyTypes =
                            new LinkedHashMap<String, Class<?>>();
                        // Walks the JavaBean properties of the entity class. Only properties with
                        // a getter that Hibernate also maps go on, and indexed properties are
                        // skipped.
                        for (PropertyDescriptor propertyDescriptor : Introspector
                            .getBeanInfo(entityType).getPropertyDescriptors())
                        {
                            if (!(propertyDescriptor instanceof IndexedPropertyDescriptor))
                            {
                                Method propertyReadMethod = propertyDescriptor.getReadMethod();
                                if (propertyReadMethod != null)
                                {
                                    String propertyName = propertyDescriptor.getName();
                                    if (propertyNamesList.contains(propertyName))
                                    {
                                        // Resolves the getter's generic return type against the
                                        // concrete entity class, so a property typed by a type
                                        // parameter gets its actual class.
                                        Class<?> propertyType = GenericUtils.getActualClass(
                                            propertyReadMethod.getGenericReturnType(), entityType);
                                        // Only value types, value objects, entity references,
                                        // collections and arrays are considered. Any other
                                        // property type is never audited.
                                        if (TypeUtils.isValueType(propertyType) ||
                                            TypeUtils.getValueObject(propertyType,
                                                propertyReadMethod, null) != null ||
                                            Entity.class.isAssignableFrom(propertyType) ||
                                            Collection.class.isAssignableFrom(propertyType) ||
                                            propertyType.isArray())
                                        {
                                            // Searches for a field named like the property, first
                                            // in the entity class and then in each superclass
                                            // while that superclass is still an Entity. The loop
                                            // ends at the first match, or with propertyField null
                                            // once the chain leaves Entity types.
                                            Class<? extends Entity<? extends Serializable>> fieldEntityType =
                                                entityType;
                                            Field propertyField = null;
                                            do
                                            {
                                                try
                                                {
                                                    propertyField =
                                                        fieldEntityType.getDeclaredField(propertyName);
                                                    break;
                                                }
                                                catch (NoSuchFieldException exception)
                                                {
                                                    // nothing to do here
                                                }
                                                Class<?> superType = fieldEntityType.getSuperclass();
                                                if (superType == null ||
                                                    !Entity.class.isAssignableFrom(superType))
                                                {
                                                    break;
                                                }
                                                fieldEntityType =
                                                    (Class<? extends Entity<? extends Serializable>>) superType;
                                            }
                                            while (true);
                                            // The audit annotation may sit on the getter or on the
                                            // field, but not both; if it is on both, the operation
                                            // aborts with an exception.
                                            AuditedProperty auditedProperty =
                                                propertyReadMethod.getAnnotation(AuditedProperty.class);
                                            if (propertyField != null)
                                            {
                                                AuditedProperty fieldAuditedProperty =
                                                    propertyField.getAnnotation(AuditedProperty.class);
                                                if (fieldAuditedProperty != null)
                                                {
                                                    if (auditedProperty != null)
                                                    {
                                                        throw new Exception(String
                                                            .format(
                                                                "Annotation 'Auditable' for property '%s' is set on the method and on the field of '%s'",
                                                                propertyName, entityType.getName()));
                                                    }
                                                    auditedProperty = fieldAuditedProperty;
                                                }
                                            }
                                            // Null means the property is not audited. An explicit
                                            // annotation wins. Without one, anyValueProperty
                                            // audits value types and value objects with the
                                            // entity's own operation list, while entity
                                            // references, collections and arrays stay unaudited.
                                            AuditType[] propertyOnlyAuditTypes = null;
                                            if (auditedProperty != null)
                                            {
                                                propertyOnlyAuditTypes =
                                                    auditedProperty.onlyAuditTypes();
                                            }
                                            else if (auditedEntity.anyValueProperty())
                                            {
                                                if (TypeUtils.isValueType(propertyType) ||
                                                    TypeUtils.getValueObject(propertyType,
                                                        propertyReadMethod, propertyField) != null)
                                                {
                                                    propertyOnlyAuditTypes =
                                                        auditedEntity.onlyAuditTypes();
                                                }
                                            }
                                            // The same operation test as for the entity, now on
                                            // the property's list, where an empty list again means
                                            // all operations.
                                            if (propertyOnlyAuditTypes != null &&
                                            // TODO: duplicated (condition)...
                                                (propertyOnlyAuditTypes.length == 0 ||
                                                (previousState == null ? ArrayUtilsEx.contains(
                                                    propertyOnlyAuditTypes, AuditType.INSERT) :
                                                currentState == null ? ArrayUtilsEx.contains(
                                                    propertyOnlyAuditTypes, AuditType.DELETE) :
                                                ArrayUtilsEx.contains(propertyOnlyAuditTypes,
                                                    AuditType.UPDATE))))
                                            {
                                                // Updates keep only properties whose value changed;
                                                // inserts and deletes keep every audited property.
                                                // Example: state [x, y] becoming [x, z] keeps just
                                                // the second property.
                                                int propertyIndex =
                                                    propertyNamesList.indexOf(propertyName);
                                                if (previousState == null || currentState == null ||
                                                    !LogicUtils.areEqual(
                                                        previousState[propertyIndex],
                                                        currentState[propertyIndex]))
                                                {
                                                    auditablePropertyTypes.put(propertyName,
                                                        propertyType);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Inserts and deletes always produce an event, even without any audited
                        // property; an update with nothing changed writes nothing at all.
                        if (currentState == null || previousState == null ||
                            !auditablePropertyTypes.isEmpty())
                        {
                            // The first audited operation on this thread creates and inserts the
                            // revision, and every later one reuses it until transaction
                            // completion.
                            AuditRevision auditRevision = AUDIT_REVISION.get();
                            boolean newRevision = auditRevision == null;
                            if (newRevision)
                            {
                                auditRevision = auditRevisionDAO.create();
                                AppUserProvider<Serializable, AppUser<Serializable>> currentAppUserProvider =
                                    BaseAppContext.getBaseCurrent() instanceof BaseServerAppContext ?
                                        BaseServerAppContext.getCurrentAppUserProvider() : null;
                                Serializable authentifiedAppUserIdentity =
                                    currentAppUserProvider != null ?
                                        currentAppUserProvider.getAuthentifiedAppUserIdentity() : null;
                                // Without a current server context, a user provider or an
                                // authenticated user the revision is saved with no user identity.
                                if (authentifiedAppUserIdentity != null)
                                {
                                    // The user identity is stored in the same string form as
                                    // entity references and values.
                                    auditRevision.setAppUserIdentity(AuditUtils
                                        .getEntityStringPropertyValue(authentifiedAppUserIdentity));
                                }
                                auditRevisionDAO.insert(auditRevision);
                                AUDIT_REVISION.set(auditRevision);
                            }
                            // Unlike entity types and properties, a missing context is not created
                            // on demand; the lookup failing aborts the operation.
                            AuditContext auditContext =
                                auditContextDAO.getAuditContextByName(auditContextName);
                            if (auditContext == null)
                            {
                                throw new Exception(String.format(
                                    "Could not find audit context with name '%s'", auditContextName));
                            }
                            String entityTypeName = entityType.getName();
                            // Entity types are keyed by context and class name and are inserted
                            // the first time a class is audited in that context.
                            AuditEntityType auditEntityType =
                                auditEntityTypeDAO.getContextAuditEntityTypeByName(
                                    auditContext.getId(), entityTypeName);
                            if (auditEntityType == null)
                            {
                                auditEntityType = auditEntityTypeDAO.create();
                                auditEntityType.setContext(auditContext);
                                auditEntityType.setName(entityTypeName);
                                auditEntityTypeDAO.insert(auditEntityType);
                            }
                            // Uses the same null tests as the filters: no previous state means
                            // INSERTED, no current state means DELETED.
                            AuditEvent.TypeEnum auditEventType = (previousState == null ?
                                AuditEvent.TypeEnum.INSERTED : (currentState != null ?
                                    AuditEvent.TypeEnum.UPDATED : AuditEvent.TypeEnum.DELETED));
                            // The entity id in string form identifies the audited entity within
                            // its type.
                            String entityRef = AuditUtils.getEntityStringPropertyValue(id);
                            // A revision created in this call cannot hold events yet, so the
                            // lookup is skipped. Otherwise an event with the same revision, entity
                            // type, operation and entity reference is reused, which merges
                            // repeated flushes of one entity into one event.
                            AuditEvent auditEvent = (newRevision ? null :
                                auditEventDAO.getRevisionEntityTypeAuditEventByTypeAndEntityRef(
                                    auditRevision.getId(), auditEntityType.getId(), auditEventType,
                                    entityRef));
                            boolean newAuditEvent = auditEvent == null;
                            if (newAuditEvent)
                            {
                                auditEvent = auditEventDAO.create();
                                auditEvent.setRevision(auditRevision);
                                auditEvent.setEntityType(auditEntityType);
                                auditEvent.setType(auditEventType);
                                auditEvent.setEntityRef(entityRef);
                                auditEventDAO.insert(auditEvent);
                            }
                            if (!auditablePropertyTypes.isEmpty())
                            {
                                Integer entityTypeId = auditEntityType.getId();
                                for (String propertyName : auditablePropertyTypes.keySet())
                                {
                                    AuditChange auditChange = null;
                                    // Property records are created on first use per entity type. A
                                    // change is searched for only when both the property record
                                    // and the event existed already, since a new record or a new
                                    // event cannot have changes yet.
                                    AuditEntityProperty auditEntityProperty =
                                        auditEntityPropertyDAO
                                            .getEntityTypeAuditEntityPropertyByName(entityTypeId,
                                                propertyName);
                                    if (auditEntityProperty == null)
                                    {
                                        auditEntityProperty = auditEntityPropertyDAO.create();
                                        auditEntityProperty.setName(propertyName);
                                        auditEntityProperty.setEntityType(auditEntityType);
                                        auditEntityPropertyDAO.insert(auditEntityProperty);
                                    }
                                    else if (!newAuditEvent)
                                    {
                                        auditChange =
                                            auditChangeDAO.getEventAuditChangeByPropertyId(
                                                auditEvent.getId(), auditEntityProperty.getId());
                                    }
                                    boolean newAuditChange = auditChange == null;
                                    if (newAuditChange)
                                    {
                                        auditChange = auditChangeDAO.create();
                                        auditChange.setEvent(auditEvent);
                                        auditChange.setEntityProperty(auditEntityProperty);
                                    }
                                    // A reused change keeps the old value of its first flush and
                                    // takes the new value of the latest one.
                                    int propertyIndex = propertyNamesList.indexOf(propertyName);
                                    // Both values are turned into strings by the audit utilities;
                                    // the side that is missing for an insert or a delete stays
                                    // null.
                                    String oldValue = (previousState != null ? AuditUtils
                                        .getEntityStringPropertyValue(previousState[propertyIndex])
                                        : null);
                                    String newValue = (currentState != null ? AuditUtils
                                        .getEntityStringPropertyValue(currentState[propertyIndex])
                                        : null);
                                    if (newAuditChange)
                                    {
                                        auditChange.setOldValue(oldValue);
                                    }
                                    auditChange.setNewValue(newValue);
                                    // Only a newly created change is added to the event's
                                    // collection and inserted; a reused change is just updated in
                                    // place.
                                    if (newAuditChange)
                                    {
                                        auditEvent.getChanges().add(auditChange);
                                        auditChangeDAO.insert(auditChange);
                                    }
                                }
                            }
                            // Flushes the data manager of the audit DAOs once per audited
                            // operation, after all of its audit rows were inserted.
                            auditEventDAO.getDataManager().flush();
                        }
                    }
                    catch (Exception exception)
                    {
                        // Interceptor callbacks cannot throw checked exceptions, so the failure is
                        // logged and rethrown unchecked, and the save, flush or delete that
                        // triggered the audit fails with it.
                        LOGGER.error("Audit exception", exception);
                        throw new RuntimeException(exception);
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterTransactionCompletion(Transaction tx)
    {
        // Hibernate calls this after commit or rollback; clearing the thread-local makes the next
        // transaction on this thread start a new revision.
        AUDIT_REVISION.set(null);
    }

    /**
     * The six DAOs are injected by Spring; auditEntity may use each of them and performs no null
     * checks on them.
     */
    @Autowired
    public void setAuditRevisionDAO(AuditRevisionDAO auditRevisionDAO)
    {
        this.auditRevisionDAO = auditRevisionDAO;
    }

    @Autowired
    public void setAuditContextDAO(AuditContextDAO auditContextDAO)
    {
        this.auditContextDAO = auditContextDAO;
    }

    @Autowired
    public void setAuditEntityTypeDAO(AuditEntityTypeDAO auditEntityTypeDAO)
    {
        this.auditEntityTypeDAO = auditEntityTypeDAO;
    }

    @Autowired
    public void setAuditEntityPropertyDAO(AuditEntityPropertyDAO auditEntityPropertyDAO)
    {
        this.auditEntityPropertyDAO = auditEntityPropertyDAO;
    }

    @Autowired
    public void setAuditEventDAO(AuditEventDAO auditEventDAO)
    {
        this.auditEventDAO = auditEventDAO;
    }

    @Autowired
    public void setAuditChangeDAO(AuditChangeDAO auditChangeDAO)
    {
        this.auditChangeDAO = auditChangeDAO;
    }
}
