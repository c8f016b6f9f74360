/*
 * Builds detached copies of Hibernate entities. Each entity is unwrapped from its proxy, and its
 * bean properties are copied into a new instance of its transient type. Every public overload
 * funnels into the five-argument getTransient and shares one cache of built transients per call,
 * so an entity reached twice, or through a cycle, maps to one copy. Optional TransiencyDefinition
 * maps, keyed by class, choose which properties are copied and how collections are filtered and
 * sorted. Definitions are merged up the superclass chain and memoized per transient type.
 * RelationName and CollectionName properties get identifiers, while other entity associations are
 * copied recursively.
 */
package org.evnovex.jaf.hibernate;

import java.beans.IndexedPropertyDescriptor;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.type.AssociationType;
import org.hibernate.type.ComponentType;
import org.hibernate.type.CustomType;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;
import org.evnovex.jaf.lang.GenericUtils;
import org.evnovex.jaf.lang.RefBean;
import org.evnovex.jaf.lang.TypeUtils;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.annotation.CollectionName;
import org.evnovex.jaf.persistence.annotation.RelationName;
import org.evnovex.jaf.persistence.annotation.TransientType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It's intermediate service which is intented to get
 * transient version for the given Entity.
 */
public final class HibernateTransientor {

	private final static Logger LOGGER = LoggerFactory.getLogger(HibernateTransientor.class);

	private HibernateTransientor() {}

	/**
	 * With no definitions, only properties classed as simple are copied. Associations are skipped
	 * because the filter in the main overload copies non-simple properties only when they are
	 * named in the includes.
	 */
	public static Entity<? extends Serializable> getTransient(final Session session, final Entity<? extends Serializable> entity) {
		Validate.notNull(session);
		Validate.notNull(entity);

		return getTransient(session, entity, null);
	}

	/**
	 * The resolved-definitions map is created only when definitions are given, which meets the
	 * main overload's rule that both are null or both are set. A fresh cache means nothing is
	 * shared with other calls.
	 */
	public static Entity<? extends Serializable> getTransient(final Session session, final Entity<? extends Serializable> entity, final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
		Validate.notNull(session);
		Validate.notNull(entity);

		return getTransient(session, entity, transiencyDefinitions, transiencyDefinitions != null ?
			new HashMap<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition>() : null,
			new HashMap<RefBean, Entity<? extends Serializable>>());
	}

	@SuppressWarnings("unchecked")
	public static Entity<? extends Serializable>[] getTransients(final Session session, final Entity<? extends Serializable>[] entities) {
		Validate.notNull(session);
		Validate.notNull(entities);

		return getTransients(session, entities, null);
	}

	/**
	 * The result array is created with the input array's runtime component type, so a subtype
	 * array stays a subtype array.
	 */
	@SuppressWarnings("unchecked")
	public static Entity<? extends Serializable>[] getTransients(final Session session, final Entity<? extends Serializable>[] entities, final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
		Validate.notNull(session);
		Validate.notNull(entities);

		int entitiesCount = entities.length;
		Entity<? extends Serializable>[] transients = (Entity<? extends Serializable>[])java.lang.reflect.Array.
			newInstance(entities.getClass().getComponentType(), entitiesCount);
		Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> resolvedTransiencyDefinitions = transiencyDefinitions != null ?
			new HashMap<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition>() : null;
		Map<RefBean, Entity<? extends Serializable>> cachedTransients = new HashMap<RefBean, Entity<? extends Serializable>>();
		// One cache and one resolved map serve every element, so an entity in two slots, or
		// referenced from two elements, gets the same transient. Null slots stay null.
		for (int i = 0; i != entitiesCount; i++) {
			Entity<? extends Serializable> entity = entities[i];
			if (entity != null) {
				transients[i] = getTransient(session, entity, transiencyDefinitions, resolvedTransiencyDefinitions, cachedTransients);
			}
		}

		return transients;
	}

	public static Collection<? extends Entity<? extends Serializable>> getTransients(final Session session, final Collection<? extends Entity<? extends Serializable>> entities) {
		Validate.notNull(session);
		Validate.notNull(entities);

		return getTransients(session, entities, null);
	}

	public static Collection<? extends Entity<? extends Serializable>> getTransients(final Session session, final Collection<? extends Entity<? extends Serializable>> entities, final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
		Validate.notNull(session);
		Validate.notNull(entities);

		Collection<Entity<? extends Serializable>> transients;
		// LinkedHashSet is tested before Set because it is also a Set. Each other Set becomes a
		// HashSet, a Queue becomes a LinkedList, and anything else becomes an ArrayList.
		if (entities instanceof LinkedHashSet) {
			transients = new LinkedHashSet<Entity<? extends Serializable>>();
		}
		else if (entities instanceof Set) {
			transients = new HashSet<Entity<? extends Serializable>>();
		}
		else if (entities instanceof Queue) {
			transients = new LinkedList<Entity<? extends Serializable>>();
		}
		else {
			transients = new ArrayList<Entity<? extends Serializable>>();
		}

		Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> resolvedTransiencyDefinitions = transiencyDefinitions != null ?
			new HashMap<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition>() : null;
		Map<RefBean, Entity<? extends Serializable>> cachedTransients = new HashMap<RefBean, Entity<? extends Serializable>>();
		for (Entity<? extends Serializable> entity : entities) {
			// Null elements are added as null rather than skipped, so a list keeps its size and
			// positions.
			transients.add(entity != null ? getTransient(session, entity, transiencyDefinitions, resolvedTransiencyDefinitions, cachedTransients) : null);
		}

		return transients;
	}

	/**
	 *
	 * @param session
	 * Hibernate session
	 * @param entity
	 * Entity to be transiented
	 * @param transiencyDefinitions
	 * Transiency definitions.
	 * <b>NO MODIFICATIONS ARE ALLOWED</b>
	 * @param resolvedTransiencyDefinitions
	 * Map to save resolved transiency definitions
	 * @param cachedTransients
	 * Map of already created transients
	 * @return transient version of the entity
	 */
	public static Entity<? extends Serializable> getTransient(final Session session, final Entity<? extends Serializable> entity, final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions,
		final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> resolvedTransiencyDefinitions,
		final Map<RefBean, Entity<? extends Serializable>> cachedTransients) {
		Validate.notNull(session);
		Validate.notNull(entity);
		// The XOR is true exactly when both maps are null or both are non-null. Passing
		// definitions without a map for the resolved ones, or the reverse, is rejected.
		Validate.isTrue((transiencyDefinitions == null) ^ (resolvedTransiencyDefinitions != null));
		Validate.notNull(cachedTransients);

		// A proxy is replaced by its implementation, so property reads and the cache key use the
		// real object, and a proxy and its target share one cache entry.
		Entity<? extends Serializable> resolvedEntity = entity instanceof HibernateProxy ?
			(Entity<? extends Serializable>)((HibernateProxy)entity).getHibernateLazyInitializer().getImplementation() : entity;

		Entity<? extends Serializable> tranzient = null;
		RefBean entityIdentity = new RefBean(new Object[] {resolvedEntity});
		if (!cachedTransients.containsKey(entityIdentity)) {
			try {
				Class<? extends Entity<? extends Serializable>> entityType = HibernateUtils.getEntityType(resolvedEntity);
				Class<? extends Entity<? extends Serializable>> transientType = entityType;
				TransientType transientTypeAnnotation = transientType.getAnnotation(TransientType.class);
				if (transientTypeAnnotation != null) {
					transientType = transientTypeAnnotation.value();
					// The transient type must be the entity type itself or its direct subclass. A
					// deeper subclass or an unrelated class fails here.
					if (!transientType.equals(entityType) &&
						!entityType.equals(transientType.getSuperclass())) {
						throw new RuntimeException(String.format("Incorrect transient type is specified for '%s'", entityType.getName()));
					}
				}

				SessionFactory sessionFactory = session.getSessionFactory();
				ClassMetadata classMetadata = sessionFactory.getClassMetadata(entityType);

				tranzient = transientType.newInstance();
				// The new instance is cached before any property is copied. A cycle leading back
				// to this entity then returns this same, partly filled instance instead of
				// recursing without end.
				cachedTransients.put(entityIdentity, tranzient);

				TransiencyDefinition transiencyDefinition = null;
				if (transiencyDefinitions != null) {
					// Definitions are merged from the transient type up through each superclass
					// that is still an Entity, subclass first. For B extends A, this gives
					// defB.combine(defA). The result is memoized even when null, so later entities
					// of the same type skip the walk.
					if (!resolvedTransiencyDefinitions.containsKey(transientType)) {
						Class<? extends Entity<? extends Serializable>> superTransientType = transientType;
						while (true) {
							TransiencyDefinition typeTransiencyDefinition = transiencyDefinitions.get(superTransientType);
							if (typeTransiencyDefinition != null) {
								transiencyDefinition = transiencyDefinition != null ?
									transiencyDefinition.combine(typeTransiencyDefinition) : typeTransiencyDefinition;
							}
							Class<?> superType = superTransientType.getSuperclass();
							if (superType == null || !Entity.class.isAssignableFrom(superType)) {
								break;
							}
							superTransientType = (Class<? extends Entity<? extends Serializable>>)superType;
						}
						resolvedTransiencyDefinitions.put(transientType, transiencyDefinition);
					}
					else {
						transiencyDefinition = resolvedTransiencyDefinitions.get(transientType);
					}
				}

				Set<String> includeProperties = null, excludeProperties = null;
				Map<String, Comparator<Object>> sortCollections = null;
				Map<String, org.apache.commons.collections.Predicate> filterCollections = null;
				if (transiencyDefinition != null) {
					includeProperties = transiencyDefinition.getIncludeProperties();
					excludeProperties = transiencyDefinition.getExcludeProperties();
					sortCollections = transiencyDefinition.getSortCollections();
					filterCollections = transiencyDefinition.getFilterCollections();
				}

				// Only readable, non-indexed bean properties of the transient type are considered.
				// A property without a getter is never copied.
				for (PropertyDescriptor propertyDescriptor : Introspector.getBeanInfo(transientType).getPropertyDescriptors()) {
					// TODO implement indexed properties
					if (!(propertyDescriptor instanceof IndexedPropertyDescriptor)) {
						Method propertyReadMethod = propertyDescriptor.getReadMethod();
						if (propertyReadMethod != null) {
							String propertyName = propertyDescriptor.getName();
							Class<?> propertyType = GenericUtils.getActualClass(propertyReadMethod.getGenericReturnType(), transientType);

							Class<? extends Entity<? extends Serializable>> fieldTransientType = transientType;
							Field propertyField = null;
							// Looks for a field named like the property, first in the transient
							// type and then up its Entity superclasses. If no class declares one,
							// it stays null and annotations are read from the getter only.
							while (true) {
								try {
									propertyField = fieldTransientType.getDeclaredField(propertyName);
									break;
								}
								catch (NoSuchFieldException e) {
									final Class<?> superType = fieldTransientType.getSuperclass();
									if (superType != null && Entity.class.isAssignableFrom(superType)) {
										fieldTransientType = (Class<? extends Entity<? extends Serializable>>)superType;
									}
									else {
										break;
									}
								}
							}
							Type entityPropertyType = null;
							// A property that the entity's Hibernate metadata does not map leaves
							// entityPropertyType null, so it is never handled as an association.
							try {
								entityPropertyType = classMetadata.getPropertyType(propertyName);
							}
							catch (Exception e) {
								// property is not mapped by the entity
							}
							// A property counts as simple if its class is a value type, TypeUtils
							// finds a value object for it, or Hibernate maps it as a component or
							// custom type.
							boolean simpleTypeProperty = TypeUtils.isValueType(propertyType) ||
								TypeUtils.getValueObject(propertyType, propertyReadMethod, propertyField) != null ||
								entityPropertyType instanceof ComponentType || entityPropertyType instanceof CustomType;
							// A simple property is copied if includes are absent or hold
							// ANY_SIMPLE_PROPERTY, and a property named in includes is always a
							// candidate. Either is then dropped if excluded by name, and a simple
							// one also if excludes hold ANY_SIMPLE_PROPERTY. With includes
							// {ANY_SIMPLE_PROPERTY, orders}, every simple property plus orders is
							// copied; with includes {orders}, only orders is.
							if (((simpleTypeProperty && (includeProperties == null || includeProperties.contains(TransiencyDefinition.ANY_SIMPLE_PROPERTY)) ||
								(includeProperties != null && includeProperties.contains(propertyName)))) &&
								(excludeProperties == null || (!excludeProperties.contains(propertyName) &&
								(!simpleTypeProperty || !excludeProperties.contains(TransiencyDefinition.ANY_SIMPLE_PROPERTY))))) {
								// RelationName and CollectionName may be put on the getter or on
								// the field. The same annotation on both places, or both
								// annotations on one property, is rejected.
								RelationName relationName = propertyReadMethod.getAnnotation(RelationName.class);
								CollectionName collectionName = propertyReadMethod.getAnnotation(CollectionName.class);
								if (propertyField != null) {
									RelationName fieldRelationName = propertyField.getAnnotation(RelationName.class);
									if (fieldRelationName != null) {
										if (relationName != null) {
											throw new RuntimeException(String.format("Annotation 'RelationName' for property '%s' is set on the method and on the field of '%s'",
												new Object[] {propertyName, transientType.getName()}));
										}
										relationName = fieldRelationName;
									}
									CollectionName fieldCollectionName = propertyField.getAnnotation(CollectionName.class);
									if (fieldCollectionName != null) {
										if (collectionName != null) {
											throw new RuntimeException(String.format("Annotation 'CollectionName' for property '%s' is set on the method and on the field of '%s'",
												new Object[] {propertyName, transientType.getName()}));
										}
										collectionName = fieldCollectionName;
									}
								}
								if (relationName != null && collectionName != null) {
									throw new RuntimeException(String.format("Both annotations 'RelationName' and 'CollectionName' are set for the property '%s' of '%s'",
										new Object[] {propertyName, transientType.getName()}));
								}
								Method propertyWriteMethod = propertyDescriptor.getWriteMethod();
								// A RelationName property receives the identifier of the entity
								// held in the named entity property, or null if none is held.
								// Without a setter nothing is written, and the property never
								// falls through to plain copying.
								if (relationName != null) {
									if (propertyWriteMethod != null) {
										Entity<? extends Serializable> relationEntity =
											(Entity<? extends Serializable>)PropertyUtils.getSimpleProperty(resolvedEntity, relationName.value());
										propertyWriteMethod.invoke(tranzient, relationEntity != null ?
											HibernateUtils.getEntityIdentifier(session, relationEntity) : null);
									}
									continue;
								}
								if (collectionName != null) {
									// An array-typed id property needs a setter because the array
									// is built here, so without one the property is skipped.
									if (propertyType.isArray() && propertyWriteMethod == null) {
										continue;
									}
									String collectionPropertyName = collectionName.value();
									Collection<Entity<? extends Serializable>> collectionEntities =
										(Collection<Entity<? extends Serializable>>)PropertyUtils.getSimpleProperty(resolvedEntity, collectionPropertyName);
									// Filtering and sorting are keyed by the entity's collection
									// name, not by the transient property name. They work on
									// copies, so the entity's own collection is untouched, and
									// filtering runs before sorting.
									if (filterCollections != null && filterCollections.containsKey(collectionPropertyName)) {
										List<Entity<? extends Serializable>> filteredCollectionEntities = new ArrayList<Entity<? extends Serializable>>(collectionEntities);
										CollectionUtils.filter(filteredCollectionEntities, filterCollections.get(collectionPropertyName));
										collectionEntities = filteredCollectionEntities;
									}
									if (sortCollections != null && sortCollections.containsKey(collectionPropertyName)) {
										List<Entity<? extends Serializable>> sortedCollectionEntities = new ArrayList<Entity<? extends Serializable>>(collectionEntities);
										Collections.sort(sortedCollectionEntities, sortCollections.get(collectionPropertyName));
										collectionEntities = sortedCollectionEntities;
									}
									if (propertyType.isArray()) {
										// The id array gets the declared component type, such as
										// Long for a Long[] property, and ids are stored in the
										// collection's iteration order.
										Serializable[] collectionEntityIds = (Serializable[])java.lang.reflect.Array.newInstance(propertyType.getComponentType(), collectionEntities.size());
										int collectionEntityIndex = 0;
										for (Entity<? extends Serializable> collectionEntity : collectionEntities) {
											java.lang.reflect.Array.set(collectionEntityIds, collectionEntityIndex++, HibernateUtils.getEntityIdentifier(session, collectionEntity));
										}
										propertyWriteMethod.invoke(tranzient, new Object[] {collectionEntityIds});
									}
									else {
										// Non-array id collections must already be created by the
										// transient's constructor; a null one is logged and left
										// unfilled.
										Collection<Serializable> collectionEntityIds = (Collection<Serializable>)propertyReadMethod.invoke(tranzient, (Object[])null);
										if (collectionEntityIds == null) {
											LOGGER.warn("Found uninitialized collection '{}' for entity '{}'",
												new Object[] {propertyName, entityType});
											continue;
										}
										for (Entity<? extends Serializable> collectionEntity : collectionEntities) {
											collectionEntityIds.add(HibernateUtils.getEntityIdentifier(session, collectionEntity));
										}
									}
									continue;
								}
								// Only getters declared on the entity type or one of its
								// supertypes are invoked on the entity. Properties that only a
								// transient subclass adds keep their initial values.
								if (propertyReadMethod.getDeclaringClass().isAssignableFrom(entityType)) {
									Object propertyValue = propertyReadMethod.invoke(resolvedEntity);
									// Here the filter and sort keys are the transient property
									// name, and the value is cast to a Collection.
									if (filterCollections != null && filterCollections.containsKey(propertyName)) {
										Collection<Object> filteredCollection = new ArrayList<Object>((Collection<Object>)propertyValue);
										CollectionUtils.filter(filteredCollection, filterCollections.get(propertyName));
										propertyValue = filteredCollection;
									}
									if (sortCollections != null && sortCollections.containsKey(propertyName)) {
										List<Object> sortedCollection = new ArrayList<Object>((Collection<Object>)propertyValue);
										Collections.sort(sortedCollection, sortCollections.get(propertyName));
										propertyValue = sortedCollection;
									}
									if (entityPropertyType instanceof AssociationType) {
										// A single-entity association is replaced by its
										// transient, built recursively with this call's caches and
										// definitions. Without a setter, it is left unset.
										if (entityPropertyType instanceof EntityType) {
											if (propertyWriteMethod != null) {
												propertyWriteMethod.invoke(tranzient, propertyValue != null ?
													getTransient(session, (Entity<? extends Serializable>)propertyValue, transiencyDefinitions,
													resolvedTransiencyDefinitions, cachedTransients) : null);
											}
										}
										else {
											// Collection association
											Collection<Entity<? extends Serializable>> collectionTransients = (Collection<Entity<? extends Serializable>>)propertyReadMethod.invoke(tranzient, (Object[])null);
											// As with id collections, a null target collection is
											// only logged and left unfilled.
											if (collectionTransients == null) {
												LOGGER.warn(String.format("In object '%s' property '%s' with type '%s' has to be initialized",
													resolvedEntity.getClass().getName(), propertyName, propertyType.getName()));
												continue;
											}
											// Each element goes through the shared cache, so
											// repeated or cyclic elements reuse one transient.
											// Null elements are kept as null.
											for (Entity<? extends Serializable> collectionEntity : (Collection<Entity<? extends Serializable>>)propertyValue) {
												collectionTransients.add(collectionEntity != null ? getTransient(session, collectionEntity, transiencyDefinitions,
													resolvedTransiencyDefinitions, cachedTransients) : null);
											}
										}
									}
									else {
										// Collections that Hibernate does not map as associations
										// are copied element by element into the collection the
										// transient's getter returns. The elements themselves are
										// not converted.
										if (propertyValue instanceof Collection<?>) {
											Collection<Object> collectionValues = (Collection<Object>)propertyReadMethod.invoke(tranzient, (Object[])null);
											for (Object collectionValue : (Collection<Object>)propertyValue) {
												collectionValues.add(collectionValue);
											}
										}
										else {
											if (propertyWriteMethod != null) {
												// Any other value is set on the transient as is,
												// with no recursion.
												propertyWriteMethod.invoke(tranzient, propertyValue);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			catch (RuntimeException e) {
				// Runtime failures, including the checks above, pass through unchanged. Checked
				// reflection, introspection and instantiation exceptions are logged and then
				// wrapped.
				throw e;
			}
			catch (Exception e) {
				LOGGER.error("Error on performing transiency", e);
				throw new RuntimeException(e);
			}
		}

		else {
			// The cached transient may still be being filled if this call is part of a cycle.
			tranzient = cachedTransients.get(entityIdentity);
		}

		return tranzient;
	}

}
