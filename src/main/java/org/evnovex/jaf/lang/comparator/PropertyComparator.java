/*
 * Orders beans by the value of one named property, read reflectively through BeanUtilsEx on every
 * comparison. The compare method first settles null beans, then null property values, both placed
 * first unless nullLast is set. Only then does it use the value comparator, a built-in Boolean
 * rule or the value's own Comparable ordering. Instances are immutable once built, and equals
 * matches on property name, value comparator and null placement.
 */
package org.evnovex.jaf.lang.comparator;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.beans.BeanUtilsEx;
import org.evnovex.jaf.lang.LogicUtils;

/**
 * Comparator on property value of objects.
 */
public final class PropertyComparator<T, V> implements Comparator<T>, Serializable {
    private static final long serialVersionUID = -3748366811952413729L;

    private final String propertyName;
    private final Comparator<V> valueComparator;
    private final boolean nullLast;

    /**
     * With no value comparator the property values must be Boolean or implement Comparable,
     * because compare falls back to those.
     */
    public PropertyComparator(String propertyName) {
        this(propertyName, null, false);
    }

    public PropertyComparator(String propertyName, Comparator<V> valueComparator) {
        this(propertyName, valueComparator, false);
    }

    public PropertyComparator(String propertyName, boolean nullLast) {
        this(propertyName, null, nullLast);
    }

    public PropertyComparator(String propertyName, Comparator<V> valueComparator, boolean nullLast) {
        Validate.notNull(propertyName);
        this.propertyName = propertyName;
        this.valueComparator = valueComparator;
        this.nullLast = nullLast;
    }

    @Override
	public int hashCode() {
        // Hashing only on the class keeps equal comparators with equal hashes, since equals also
        // requires matching classes.
        return this.getClass().hashCode();
    }

    @Override
	@SuppressWarnings("rawtypes")
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (!getClass().equals(o.getClass())) {
            return false;
        }
        PropertyComparator<?, ?> propertyComparator = (PropertyComparator) o;
        return LogicUtils.areEqual(this.propertyName, propertyComparator.propertyName)
                && LogicUtils.areEqual(this.valueComparator, propertyComparator.valueComparator)
                && (this.nullLast == propertyComparator.nullLast);
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Comparator<?> getValueComparator() {
        return valueComparator;
    }

    public boolean isNullLast() {
        return nullLast;
    }

    @Override
	@SuppressWarnings("unchecked")
    public int compare(T o1, T o2) {
        if (o1 == o2) {
            return 0;
        }
        if (o1 == null) {
            return nullLast ? 1 : -1;
        }
        if (o2 == null) {
            return nullLast ? -1 : 1;
        }

        V v1 = getPropertyValue(o1);
        V v2 = getPropertyValue(o2);
        // The identity check also covers both values being null, which then count as equal.
        if (v1 == v2) {
            return 0;
        }
        if (v1 == null) {
            return nullLast ? 1 : -1;
        }
        if (v2 == null) {
            return nullLast ? -1 : 1;
        }

        int result;
        if (valueComparator != null) {
            result = valueComparator.compare(v1, v2);
        } else if (v1 instanceof Boolean) {
            // Booleans are ordered true before false: for v1 = TRUE and v2 = FALSE the result is
            // -1.
            result = v1.equals(v2) ? 0 : ((Boolean) v1) ? -1 : 1;
        } else {
            result = ((Comparable<V>) v1).compareTo(v2);
        }
        return result;
    }

    private V getPropertyValue(Object o) {
        try {
            // When no declared property type is found, the value is taken as null and sorted by
            // the nullLast rule; reflection failures surface as an unchecked RuntimeException.
            return (BeanUtilsEx.getDeclaredPropertyType(o, propertyName) != null) ? BeanUtilsEx.getPropertyValue(o, propertyName) : null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
