/*
 * Describes a uniqueness rule for an entity as a singly linked chain of property conditions, and
 * renders that rule for a given entity as a readable condition string. Each link names a property,
 * may name a different bean path to read its value from, and carries flags for skipping nulls and
 * for case-insensitive matching. Chains are built either through the constructors, passing the
 * next link as the nested definition, or by valueOf from prefixed strings. getExpression walks the
 * chain from this link through each nested one, reads each value from the entity and joins one
 * condition per link with AND.
 */
package org.evnovex.jaf.persistence;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.evnovex.jaf.beans.BeanUtilsEx;
import org.evnovex.jaf.lang.LogicUtils;
import org.evnovex.jaf.lang.ValidateEx;

public class EntityUniquenessDefinition<T extends Entity<? extends Serializable>> implements Serializable {

	private static final long serialVersionUID = 1124114222905829425L;
	
	/**
	 * These are the prefixes and delimiter that valueOf understands: '*' sets ignoreNull, '^' sets
	 * ignoreCase, and any text after the first '=' becomes the value property name.
	 */
	public static final String IGNORENULL_PREFIX = "*";
	public static final String IGNORECASE_PREFIX = "^";
	public static final String VALUEPROPERTYNAME_DELIMITER = "=";
	
	/**
	 * This name appears in the rendered expression; when valuePropertyName is null it also gives
	 * the bean path, with '#' turned into '.'.
	 */
	private final String propertyName;
	private final String valuePropertyName;
	private final boolean ignoreNull;
	private final boolean ignoreCase;
	/**
	 * This is the next link of the chain, or null at its end; getExpression follows these links in
	 * order, starting from the link it is called on.
	 */
	private final EntityUniquenessDefinition<T> nestedEntityUniqueness;
	private final String description;
	
	public EntityUniquenessDefinition(final String propertyName) {
		this(propertyName, null, false, false, null, null);
	}
	
	public EntityUniquenessDefinition(final String propertyName, final String valuePropertyName) {
		this(propertyName, valuePropertyName, false, false, null, null);
	}
	
	public EntityUniquenessDefinition(final String propertyName, final String valuePropertyName, final String description) {
		this(propertyName, valuePropertyName, false, false, null, description);
	}
	
	public EntityUniquenessDefinition(
			final String propertyName, 
			final EntityUniquenessDefinition<T> nestedEntityUniqueness) {
		this(propertyName, null, false, false, nestedEntityUniqueness, null);
	}
	
	public EntityUniquenessDefinition(
			final String propertyName, 
			final String valuePropertyName, 
			final EntityUniquenessDefinition<T> nestedEntityUniqueness) {
		this(propertyName, valuePropertyName, false, false, nestedEntityUniqueness, null);
	}
	public EntityUniquenessDefinition(final String propertyName, final boolean ignoreNull) {
		this(propertyName, null, ignoreNull, false, null, null);
	}
	
	public EntityUniquenessDefinition(
			final String propertyName, 
			final boolean ignoreNull, 
			final String description) {
		this(propertyName, null, ignoreNull, false, null, description);
	}
	
	public EntityUniquenessDefinition(
			final String propertyName, 
			final String valuePropertyName, 
			final boolean ignoreNull) {
		this(propertyName, valuePropertyName, ignoreNull, false, null, null);
	}
	
	public EntityUniquenessDefinition(
			final String propertyName, 
			final String valuePropertyName, 
			final boolean ignoreNull, 
			final String description) {
		this(propertyName, valuePropertyName, ignoreNull, false, null, description);
	}
	
	public EntityUniquenessDefinition(
			final String propertyName, 
			final boolean ignoreNull, 
			final EntityUniquenessDefinition<T> nestedEntityUniqueness) {
		this(propertyName, null, ignoreNull, false, nestedEntityUniqueness, null);
	}
	
	public EntityUniquenessDefinition(
			final String propertyName, 
			final String valuePropertyName, 
			final boolean ignoreNull, 
			final EntityUniquenessDefinition<T> nestedEntityUniqueness) {
		this(propertyName, valuePropertyName, ignoreNull, false, nestedEntityUniqueness, null);
	}
	
	public EntityUniquenessDefinition(final String propertyName, final boolean ignoreNull, final boolean ignoreCase) {
		this(propertyName, null, ignoreNull, ignoreCase, null, null);
	}
	
	public EntityUniquenessDefinition(
			final String propertyName, 
			final boolean ignoreNull, 
			final boolean ignoreCase, 
			final String description) {
		this(propertyName, null, ignoreNull, ignoreCase, null,  description);
	}
	
	public EntityUniquenessDefinition(
			final String propertyName, 
			final String valuePropertyName, 
			final boolean ignoreNull, 
			final boolean ignoreCase) {
		this(propertyName, valuePropertyName, ignoreNull, ignoreCase, null, null);
	}
	
	public EntityUniquenessDefinition(
			final String propertyName, 
			final String valuePropertyName, 
			final boolean ignoreNull, 
			final boolean ignoreCase, 
			final String description) {
		this(propertyName, valuePropertyName, ignoreNull, ignoreCase, null,  description);
	}
	
	public EntityUniquenessDefinition(
			final String propertyName, 
			final boolean ignoreNull, 
			final boolean ignoreCase, 
			final EntityUniquenessDefinition<T> nestedEntityUniqueness) {
		this(propertyName, null, ignoreNull, ignoreCase, nestedEntityUniqueness, null);
	}
	
	public EntityUniquenessDefinition(
			final String propertyName, 
			final String valuePropertyName, 
			final boolean ignoreNull, 
			final boolean ignoreCase, 
			final EntityUniquenessDefinition<T> nestedEntityUniqueness) {
		this(propertyName, valuePropertyName, ignoreNull, ignoreCase, nestedEntityUniqueness, null);
	}
	
	/**
	 * Every public constructor ends here. The property name goes to ValidateEx.notBlank, and
	 * Validate.isTrue throws IllegalArgumentException for a value property name that is non-null
	 * but blank, or for a nested definition combined with a description, so a description can only
	 * sit on a link that has no nested link.
	 */
	private EntityUniquenessDefinition(
			final String propertyName, 
			final String valuePropertyName, 
			final boolean ignoreNull, 
			final boolean ignoreCase, 
			final EntityUniquenessDefinition<T> nestedEntityUniqueness,
			final String description) {
		ValidateEx.notBlank(propertyName);
		Validate.isTrue(valuePropertyName == null || !StringUtils.isBlank(valuePropertyName));
		Validate.isTrue(nestedEntityUniqueness == null || description == null);
		this.propertyName = propertyName;
		this.valuePropertyName = valuePropertyName;
		this.ignoreNull = ignoreNull;
		this.ignoreCase = ignoreCase;
		this.nestedEntityUniqueness = nestedEntityUniqueness;
		this.description = description;
	}
	
	public final String getPropertyName() {
		return propertyName;
	}
	
	public final String getValuePropertyName() {
		return valuePropertyName;
	}
	
	public final boolean isIgnoreNull() {
		return ignoreNull;
	}
	
	public final boolean isIgnoreCase() {
		return ignoreCase;
	}
	
	public final EntityUniquenessDefinition<T> getNestedEntityUniqueness() {
		return nestedEntityUniqueness;
	}
	
	public final String getDescription() {
		return description;
	}
	
	/**
	 * Builds one condition per link and joins them. A non-null value renders as 'name' = [value],
	 * or as 'name' ILIKE "value" when ignoreCase is set; a null value renders as 'name' IS NULL
	 * unless ignoreNull drops the link. With a head link ^name holding Foo and a nested link code
	 * holding A1, the result is 'name' ILIKE "Foo" AND 'code' = [A1]; if every link is dropped,
	 * the result is an empty string.
	 */
	public final String getExpression(final Entity<? extends Serializable> entity) {
		Validate.notNull(entity);
		final StringBuilder entityUniquenessExpression = new StringBuilder();
		EntityUniquenessDefinition<T> entityUniquenessDefinition = this;
		do {
			final String propertyName = entityUniquenessDefinition.getPropertyName();
			// Without an explicit value property, a name such as owner#id is read from the bean
			// path owner.id.
			final String valuePropertyName = LogicUtils.notNull(
					entityUniquenessDefinition.getValuePropertyName(), 
					propertyName.replace(PersistenceConstants.COMPONENT_PROPERTY_NAME_DELIMITER, '.'));
			final Object propertyValue;
			// When the entity does not declare the property, the value is treated as null, so the
			// link renders as IS NULL or is skipped instead of being read.
			if (BeanUtilsEx.getDeclaredPropertyType(entity, valuePropertyName) != null) {
				propertyValue = BeanUtilsEx.getPropertyValue(entity, valuePropertyName);
			} else {
				propertyValue = null;
			}
			String entityUniquenessSubexpression = null;
			if (propertyValue != null) {
				if (!entityUniquenessDefinition.isIgnoreCase()) {
					entityUniquenessSubexpression = "'" + propertyName + "' = [" + propertyValue + "]";
				} else {
					entityUniquenessSubexpression = "'" + propertyName + "' ILIKE \"" + propertyValue + "\"";
				}
			} else {
				if (!entityUniquenessDefinition.isIgnoreNull()) {
					entityUniquenessSubexpression = "'" + propertyName + "' IS NULL";
				}
			}
			if (entityUniquenessSubexpression != null) {
				// The separator goes only between two conditions, so links that are skipped leave
				// no stray AND.
				if (entityUniquenessExpression.length() != 0) {
					entityUniquenessExpression.append(" AND ");
				}
				entityUniquenessExpression.append(entityUniquenessSubexpression);
			}
			entityUniquenessDefinition = entityUniquenessDefinition.getNestedEntityUniqueness();
		} while (entityUniquenessDefinition != null);
		return entityUniquenessExpression.toString();
	}
	
	/**
	 * Parses each string into one link and wraps the link built so far as its nested definition.
	 * The last string therefore becomes the head, and getExpression renders the strings in reverse
	 * order. Validate.notEmpty rejects an array that is null or empty.
	 */
	public static <T extends Entity<? extends Serializable>> EntityUniquenessDefinition<T> valueOf(final String... strings) {
		Validate.notEmpty(strings);
		EntityUniquenessDefinition<T> entityUniqueness = null;
		for (final String string : strings) {
			String propertyName = string;
			String valuePropertyName = null;
			boolean ignoreNull = false;
			boolean ignoreCase = false;
			// Strips the two prefixes in either order, each at most once: both "^*name" and
			// "*^name" set both flags, while "**name" leaves one '*' in the property name.
			while (true) {
				if (!ignoreNull && propertyName.startsWith(IGNORENULL_PREFIX)) {
					propertyName = propertyName.substring(IGNORENULL_PREFIX.length());
					ignoreNull = true;
					continue;
				}
				if (!ignoreCase && propertyName.startsWith(IGNORECASE_PREFIX)) {
					propertyName = propertyName.substring(IGNORECASE_PREFIX.length());
					ignoreCase = true;
					continue;
				}
				break;
			}
			// Splits at the first '=': "*owner#id=owner.id" gives name owner#id and value path
			// owner.id, while "name=" gives an empty value path that the constructor rejects.
			final int delimiterIndex = propertyName.indexOf(VALUEPROPERTYNAME_DELIMITER);
			if (delimiterIndex != -1) {
				valuePropertyName = propertyName.substring(delimiterIndex + VALUEPROPERTYNAME_DELIMITER.length());
				propertyName = propertyName.substring(0, delimiterIndex);
			}
			entityUniqueness = new EntityUniquenessDefinition<T>(
					propertyName, 
					valuePropertyName, 
					ignoreNull, 
					ignoreCase, 
					entityUniqueness);
		}
		return entityUniqueness;
	}
	
}
