package org.evnovex.jaf.persistence;

import java.beans.Introspector;
import java.io.Serializable;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.comparators.ComparatorChain;
import org.apache.commons.lang.Validate;
import org.evnovex.jaf.app.BaseUserContext;
import org.evnovex.jaf.lang.CollectionUtilsEx;
import org.evnovex.jaf.lang.StringResources;
import org.evnovex.jaf.persistence.annotation.EntitiesTitle;
import org.evnovex.jaf.persistence.annotation.EntityIdTitle;
import org.evnovex.jaf.persistence.annotation.EntityTitle;
import org.evnovex.jaf.persistence.annotation.TransientType;

/**
 * Persistence related utility class.
 * 
 */
public class PersistenceUtils {

	/**
	 * Fallback order used by getPredictableDataOrder when no base data order is given; shared, so
	 * it must stay unmodified.
	 */
	private static final DataOrder ID_DATA_ORDER = new DataOrder("id");

	private static final String DEFAULT_ENTITY_TITLE_KEY_PATTERN = "entity.{0}.title.single";

	private static final String DEFAULT_ENTITIES_TITLE_KEY_PATTERN = "entity.{0}.title.plural";

	private static final String DEFAULT_ENTITY_ID_TITLE_KEY_PATTERN = "entity.{0}.property.id";

	private static final String DEFAULT_ENTITY_ID_TITLE = "ID";

	private PersistenceUtils() {
	}

	/**
	 * Returns a {@link DataOrder} with data order entries for all properties
	 * referenced by the passed data orders. Because there is no guaranteed data
	 * order in this case, <code>id</code> properties are provided as data order
	 * entries too. If target data order entries are missing for the entity
	 * <code>id</code> property, it will be also added as last target data order
	 * entry on base property level. If called with a <code>null</code> data
	 * order, <code>id</code> will be used as base data order entry.
	 * 
	 * @param baseDataOrder
	 *            Data order to get the predictable accompanying data order for.
	 * @return Predictable data order.
	 */
	public static DataOrder getPredictableDataOrder(DataOrder baseDataOrder) {
		// Builds the result chain back to front, so the entry created last becomes the head.
		DataOrder predictableDataOrder = null;
		if (baseDataOrder != null) {
			/*
			 * Collect data order entries and prepare data order.
			 */
			List<DataOrder> dataOrders = new ArrayList<DataOrder>();
			// Property names already ordered by the caller; an id listed here needs no extra
			// entry.
			Set<String> propertyNames = new HashSet<String>();
			// Holds one id property per path prefix plus the root id. For example, "customer#name"
			// adds "customer#id" and "name" adds "id".
			Set<String> idPropertyNames = new HashSet<String>();
			idPropertyNames.add("id");
			DataOrder nestedDataOrder = baseDataOrder;
			while (nestedDataOrder != null) {
				dataOrders.add(nestedDataOrder);
				String propertyName = nestedDataOrder.getPropertyName();
				propertyNames.add(propertyName);
				// Only the text up to and including the last '#' is kept as the prefix, so "a#b#c"
				// yields "a#b#id".
				int delimiterIndex = propertyName.lastIndexOf(PersistenceConstants.COMPONENT_PROPERTY_NAME_DELIMITER);
				idPropertyNames.add(((delimiterIndex != -1) ? propertyName
						.substring(0, delimiterIndex + 1) : "")
						+ "id");
				nestedDataOrder = nestedDataOrder.getNestedDataOrder();
			}

			/*
			 * Add id data order entries for all base properties that do not have
			 * one.
			 */
			idPropertyNames.removeAll(propertyNames);
			// If every id is already ordered, the caller's chain is returned unchanged and no new
			// objects are created.
			if (!idPropertyNames.isEmpty()) {
				// The order among the added id entries follows HashSet iteration and is not
				// defined. They only act as tie breakers after all base entries.
				for (String idPropertyName : idPropertyNames) {
					predictableDataOrder = new DataOrder(idPropertyName,
							predictableDataOrder);
				}
				// Copies the base entries in reverse onto the id tail, so the original order and
				// its ascending and ignore case flags stay ahead of every id entry.
				int i = dataOrders.size();
				while (i-- != 0) {
					DataOrder dataOrder = dataOrders.get(i);
					predictableDataOrder = new DataOrder(dataOrder
							.getPropertyName(), dataOrder.isAscending(),
							dataOrder.isIgnoreCase(), predictableDataOrder);
				}
			} else {
				predictableDataOrder = baseDataOrder;
			}
		} else {
			// A null order still gets a deterministic id order, so paging over equal elements
			// stays stable.
			predictableDataOrder = ID_DATA_ORDER;
		}
		return predictableDataOrder;
	}

	/**
	 * Searches the relevant entities of the specified predicate list search
	 * data.
	 * 
	 * @param entityType
	 *            Entity type to search entities for.
	 * @param allEntities
	 *            Entities of the specified <code>entityType</code> to list the
	 *            relevant entities for.
	 * @param entityComparator
	 *            Comparator to sort the entities before search.
	 * @param predicateListSearchData
	 *            Predicate list search data.
	 * @return List search result.
	 */
	public static <ID extends Serializable, T extends Entity<ID>> ListSearchResult<T> listEntities(
			Class<T> entityType, List<T> allEntities,
			Comparator<T> entityComparator,
			PredicateListSearchData<ID, T> predicateListSearchData) {
		// Without search data the list is returned as is, with no sorting, filtering or paging.
		Validate.notNull(entityType);
		Validate.notNull(allEntities);

		int firstEntityIndex = 0;
		// This is the total before paging. With search data it is replaced by the count of
		// filtered matches, not the page size.
		int entitiesCount = allEntities.size();
		List<T> entitiesList;
		Integer currentEntityIndex = null;
		Timestamp lastVersion = null;
		if (predicateListSearchData != null) {
			// Prepare entities array for sorting.
			T[] entitiesArray = CollectionUtilsEx.toArray(allEntities,
					entityType);

			// Sort entities.
			DataOrder dataOrder = predicateListSearchData.getDataOrder();
			Comparator<?> dataOrderComparator = (dataOrder != null ? dataOrder
					.toComparator() : null);
			// When both comparators are present, the entity comparator ranks first and the data
			// order comparator only breaks its ties.
			if ((entityComparator != null) || (dataOrderComparator != null)) {
				Comparator<T> comparator;
				if ((entityComparator != null)
						&& (dataOrderComparator != null)) {
					comparator = new ComparatorChain(Arrays.asList(
							entityComparator, dataOrderComparator));
				} else {
					comparator = ((entityComparator != null) ? entityComparator
							: (Comparator<T>) dataOrderComparator);
				}
				// Sorts the copied array, so the caller's list keeps its order.
				Arrays.sort(entitiesArray, comparator);
			}

			// Get all entities that match the search criteria.
			entitiesList = new ArrayList<T>();
			// The predicate is never null here, because the PredicateListSearchData constructor
			// rejects null.
			Predicate predicate = predicateListSearchData.getPredicate();
			for (T entity : entitiesArray) {
				if (predicate.evaluate(entity)) {
					entitiesList.add(entity);
				}
			}
			entitiesCount = entitiesList.size();

			// Calculate index of current entity in items list.
			Serializable currentEntityId = predicateListSearchData
					.getCurrentItemId();
			// The index is taken within all filtered matches before paging, so it can point
			// outside the returned page.
			if (currentEntityId != null) {
				int entityIndex = 0;
				Iterator<T> entitiesIterator = entitiesList.iterator();
				while (entitiesIterator.hasNext()) {
					T entity = entitiesIterator.next();
					if (currentEntityId.equals(entity.getEntityId())) {
						currentEntityIndex = entityIndex;
						break;
					}
					entityIndex++;
				}
			}

			// Get last version.
			lastVersion = getEntitiesLastVersion(entityType, entitiesList);

			// Get limited list.
			Integer offset = predicateListSearchData.getOffset();
			if (offset != null) {
				firstEntityIndex = offset;
			}
			Integer limit = predicateListSearchData.getLimit();
			// The offset is unboxed here without a null check, so adjustOffset with a null offset
			// throws a NullPointerException. The limit must also be non-null and non-zero, or the
			// division fails.
			if (predicateListSearchData.isAdjustOffset()
					&& (offset != 0)
					&& ((offset >= entitiesCount) || ((offset % limit) != 0))) {
				// Snaps to a page start. For example, offset 25 with limit 10 becomes 20. Offset
				// 50 with 42 matches and limit 10 becomes ((42-1)/10)*10 = 40, the last page.
				firstEntityIndex = (offset >= entitiesCount) ? ((entitiesCount - 1) / limit)
						* limit
						: (offset / limit) * limit;
			}
			// With no matches the unadjusted firstEntityIndex is still reported, though the list
			// is empty.
			if (entitiesCount != 0) {
				if (firstEntityIndex != 0) {
					// Clamped so an offset past the end empties the list instead of failing.
					int delete = Math.min(firstEntityIndex, entitiesCount);
					while (delete-- != 0) {
						entitiesList.remove(0);
					}
				}
				if (limit != null) {
					// A negative result means the page is already shorter than the limit, and
					// nothing is removed.
					int delete = entitiesList.size() - limit;
					while (delete-- > 0) {
						entitiesList.remove(entitiesList.size() - 1);
					}
				}
			}
		} else {
			// Get last version.
			entitiesList = allEntities;
			lastVersion = getEntitiesLastVersion(entityType, allEntities);
		}

		return new ListSearchResult<T>(entitiesList, entitiesCount,
				lastVersion, firstEntityIndex, currentEntityIndex);
	}

	/**
	 * Returns the newest {@link Timestamp} of {@link Versionable#getVersion()}
	 * of the specified entities or <code>null</code> if the specified entities
	 * are not {@link Versionable} or the specified collection is empty.
	 * 
	 * @param entityType
	 *            Entity type.
	 * @param entities
	 *            Entities of the specified type to get the newest
	 *            {@link Versionable#getVersion() version} for.
	 * @return The newest timestamp of the specified entities or
	 *         <code>null</code> if none of the specified entities is
	 *         {@link Versionable}.
	 */
	private static <T extends Entity<? extends Serializable>> Timestamp getEntitiesLastVersion(
			Class<T> entityType, List<T> entities) {
		// Returns null when the type does not implement Versionable, when the list is empty, or
		// when every version is null. Null versions are skipped.
		Validate.notNull(entityType);
		Validate.notNull(entities);
		Timestamp lastVersion = null;
		if (Versionable.class.isAssignableFrom(entityType)
				&& !entities.isEmpty()) {
			for (T entity : entities) {
				Timestamp entityVersion = ((Versionable) entity).getVersion();
				// Strictly after keeps the first of equal timestamps. Either way the value is the
				// same.
				if ((entityVersion != null)
						&& ((lastVersion == null) || entityVersion
								.after(lastVersion))) {
					lastVersion = entityVersion;
				}
			}
		}
		return lastVersion;
	}

	/**
	 * Returns the entity type of the specified entity.
	 * 
	 * @param transientType
	 *            Transient type.
	 * @return Entity type of <code>transientType</code>.
	 */
	public static Class<? extends Entity<? extends Serializable>> getEntityType(
			Class<? extends Entity<? extends Serializable>> transientType) {
		// A class is treated as transient only if its nearest ancestor carrying TransientType
		// names a type it is assignable to. Otherwise the passed class is returned.
		Class<? extends Entity<? extends Serializable>> entityType = transientType;
		TransientType transientTypeAnnotation = entityType
				.getAnnotation(TransientType.class);
		// An annotation on the class itself means it is already the entity type, so no ancestor is
		// searched.
		if (transientTypeAnnotation == null) {
			Class<?> transientSuperType = transientType.getSuperclass();
			while (transientSuperType != null) {
				transientTypeAnnotation = transientSuperType
						.getAnnotation(TransientType.class);
				if (transientTypeAnnotation != null) {
					if (transientTypeAnnotation.value().isAssignableFrom(
							transientType)) {
						entityType = (Class<? extends Entity<? extends Serializable>>) transientSuperType;
					}
					// The search stops at the first annotated ancestor even if that ancestor does
					// not match.
					break;
				}
				transientSuperType = transientSuperType.getSuperclass();
			}
		}
		return entityType;
	}

	/**
	 * Returns the entity ID type of the specified entity type.
	 * 
	 * @param entityType
	 *            Entity type.
	 * @return Entity ID type of <code>entityType</code>.
	 */
	public static <ID extends Serializable, E extends Entity<ID>> Class<ID> getEntityIdType(
			Class<E> entityType) {
		Validate.notNull(entityType);
		try {
			// Reads the declared return type of getEntityId reflectively. Reflection failures are
			// rethrown unchecked.
			return (Class<ID>) entityType.getMethod("getEntityId")
					.getReturnType();
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Returns the entity name of the specified entity.
	 * 
	 * @param entityType
	 *            Entity type.
	 * @param decapitalize
	 *            Flag indicating if the entity name should be decapitalized or
	 *            not.
	 * @return Entity name.
	 */
	public static String getEntityName(
			Class<? extends Entity<? extends Serializable>> entityType,
			boolean decapitalize) {
		Validate.notNull(entityType);
		try {
			// Uses the resolved entity type, so a transient subclass reports the name of its
			// entity.
			String entityName = getEntityType(entityType).getSimpleName();
			return (decapitalize ? Introspector.decapitalize(entityName)
					: entityName);
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Returns the entity plural name of the specified entity.
	 * 
	 * @param entityType
	 *            Entity type.
	 * @param decapitalize
	 *            Flag indicating if the entity plural name should be decapitalized
	 *            or not.
	 * @return Entity plural name.
	 */
	public static String getEntitiesName(
			Class<? extends Entity<? extends Serializable>> entityType,
			boolean decapitalize) {
		Validate.notNull(entityType);
		try {
			String entityName = getEntityName(entityType, decapitalize);
			// Simple English plural rules. Names ending in c, ch, x or ss add "es", for example
			// "Box" becomes "Boxes". Names ending in y become "ies", so "Category" becomes
			// "Categories", and even "Key" becomes "Keies". All others add "s".
			return (!entityName.endsWith("c") && !entityName.endsWith("ch")
					&& !entityName.endsWith("x") && !entityName.endsWith("ss") ? (entityName
					.endsWith("y") ? entityName
					.substring(0, entityName.length() - 1) + "ies"
					: (entityName + 's')) : (entityName + "es"));
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Returns the title of the specified entity.
	 * 
	 * @param entityType
	 *            Entity type.
	 * @return Entity title.
	 */
	public static String getEntityTitle(
			Class<? extends Entity<? extends Serializable>> entityType) {
		Validate.notNull(entityType);
		try {
			EntityTitle entityTitle = entityType
					.getAnnotation(EntityTitle.class);
			// The unlocalized title comes from the annotation, or falls back to the simple class
			// name without decapitalizing.
			return (entityTitle != null ? entityTitle.value() : getEntityName(
					entityType, false));
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Returns the title of the specified entity type for the current locale.
	 * 
	 * @param entityType
	 *            Entity type.
	 * @param stringResources
	 *            String resources to resolve message keys to localized entity
	 *            title strings.
	 * @return Entity title.
	 * @see BaseUserContext#getCurrentLocale()
	 */
	public static String getLocalizedEntityTitle(
			Class<? extends Entity<? extends Serializable>> entityType,
			StringResources stringResources) {
		Validate.notNull(entityType);
		Validate.notNull(stringResources);
		return getLocalizedEntityTitle(BaseUserContext.getCurrentLocale(),
				entityType, stringResources);
	}

	/**
	 * Returns the title of the specified entity type for the specified locale.
	 * 
	 * @param locale
	 *            Locale.
	 * @param entityType
	 *            Entity type.
	 * @param stringResources
	 *            String resources to resolve message keys to localized entity
	 *            title strings.
	 * @return Entity title.
	 */
	public static String getLocalizedEntityTitle(Locale locale,
			Class<? extends Entity<? extends Serializable>> entityType,
			StringResources stringResources) {
		Validate.notNull(locale);
		Validate.notNull(entityType);
		Validate.notNull(stringResources);
		try {
			String localizedEntityTitle;
			EntityTitle entityTitle = entityType
					.getAnnotation(EntityTitle.class);
			// An annotation value is resolved through the resources as given. Without one, a key
			// such as "entity.customer.title.single" is built from the decapitalized name.
			if (entityTitle != null) {
				localizedEntityTitle = stringResources.getResolvedString(
						locale, entityTitle.value());
			} else {
				localizedEntityTitle = stringResources
						.getString(
								locale,
								MessageFormat
										.format(
												PersistenceUtils.DEFAULT_ENTITY_TITLE_KEY_PATTERN,
												PersistenceUtils
														.getEntityName(
																entityType,
																true)));
				// If the resources have no entry for the built key, the plain entity name is used.
				if (localizedEntityTitle == null) {
					localizedEntityTitle = getEntityName(entityType, false);
				}
			}
			return localizedEntityTitle;
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Returns the plural title of the specified entity.
	 * 
	 * @param entityType
	 *            Entity type.
	 * @return Entity plural title.
	 */
	public static String getEntitiesTitle(
			Class<? extends Entity<? extends Serializable>> entityType) {
		Validate.notNull(entityType);
		try {
			EntitiesTitle entitiesTitle = entityType
					.getAnnotation(EntitiesTitle.class);
			return (entitiesTitle != null ? entitiesTitle.value()
					: getEntitiesName(entityType, false));
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Returns the plural title of the specified entity type for the current
	 * locale.
	 * 
	 * @param entityType
	 *            Entity type.
	 * @param stringResources
	 *            String resources to resolve message keys to localized entity
	 *            title strings.
	 * @return Entity plural title.
	 * @see BaseUserContext#getCurrentLocale()
	 */
	public static String getLocalizedEntitiesTitle(
			Class<? extends Entity<? extends Serializable>> entityType,
			StringResources stringResources) {
		Validate.notNull(entityType);
		Validate.notNull(stringResources);
		return getLocalizedEntitiesTitle(BaseUserContext.getCurrentLocale(),
				entityType, stringResources);
	}

	/**
	 * Returns the plural title of the specified entity type for the specified
	 * locale.
	 * 
	 * @param locale
	 *            Locale.
	 * @param entityType
	 *            Entity type.
	 * @param stringResources
	 *            String resources to resolve message keys to localized entity
	 *            title strings.
	 * @return Entity plural title.
	 */
	public static String getLocalizedEntitiesTitle(Locale locale,
			Class<? extends Entity<? extends Serializable>> entityType,
			StringResources stringResources) {
		Validate.notNull(locale);
		Validate.notNull(entityType);
		Validate.notNull(stringResources);
		try {
			String localizedEntitiesTitle;
			EntitiesTitle entitiesTitle = entityType
					.getAnnotation(EntitiesTitle.class);
			if (entitiesTitle != null) {
				localizedEntitiesTitle = stringResources.getResolvedString(
						locale, entitiesTitle.value());
			} else {
				localizedEntitiesTitle = stringResources
						.getString(
								locale,
								MessageFormat
										.format(
												DEFAULT_ENTITIES_TITLE_KEY_PATTERN,
												PersistenceUtils
														.getEntityName(
																entityType,
																true)));
				// If the resources have no entry, this falls back to the pluralized name derived
				// by getEntitiesName.
				if (localizedEntitiesTitle == null) {
					localizedEntitiesTitle = getEntitiesName(entityType, false);
				}
			}
			return localizedEntitiesTitle;
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Returns the title of the {@link Entity#getEntityId() id property} of the
	 * specified entity for the current locale.
	 * 
	 * @param entityType
	 *            Entity type.
	 * @param stringResources
	 *            String resources to resolve message keys to localized entity
	 *            id title.
	 * @return Entity id title.
	 * @see BaseUserContext#getCurrentLocale()
	 */
	public static String getLocalizedEntityIdTitle(
			Class<? extends Entity<? extends Serializable>> entityType,
			StringResources stringResources) {
		Validate.notNull(entityType);
		Validate.notNull(stringResources);
		return getLocalizedEntityIdTitle(BaseUserContext.getCurrentLocale(),
				entityType, stringResources);
	}

	/**
	 * Returns the title of the {@link Entity#getEntityId() id property} of the
	 * specified entity type for the specified locale.
	 * 
	 * @param locale
	 *            Locale.
	 * @param entityType
	 *            Entity type.
	 * @param stringResources
	 *            String resources to resolve message keys to localized entity
	 *            id title.
	 * @return Entity id title.
	 */
	public static String getLocalizedEntityIdTitle(Locale locale,
			Class<? extends Entity<? extends Serializable>> entityType,
			StringResources stringResources) {
		Validate.notNull(locale);
		Validate.notNull(entityType);
		Validate.notNull(stringResources);
		try {
			String localizedEntityIdTitle;
			EntityIdTitle entityIdTitle = entityType
					.getAnnotation(EntityIdTitle.class);
			if (entityIdTitle != null) {
				localizedEntityIdTitle = stringResources.getResolvedString(
						locale, entityIdTitle.value());
			} else {
				localizedEntityIdTitle = stringResources
						.getString(
								locale,
								MessageFormat
										.format(
												DEFAULT_ENTITY_ID_TITLE_KEY_PATTERN,
												PersistenceUtils
														.getEntityName(
																entityType,
																true)));
				// If no resource exists for "entity.<name>.property.id", the fixed title "ID" is
				// used.
				if (localizedEntityIdTitle == null) {
					localizedEntityIdTitle = DEFAULT_ENTITY_ID_TITLE;
				}
			}
			return localizedEntityIdTitle;
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}
}
