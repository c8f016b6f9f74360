/*
 * Describes a sort order as a chain of property orders, where each link names a property, a
 * direction and case sensitivity, and its nested link breaks ties left by the links before it.
 * Links are immutable, and toComparator walks the chain from this link inward, turning each link
 * into a PropertyComparator and joining them so that the first non-zero result decides. For
 * example, new DataOrder("name", true, new DataOrder("age", false)) sorts by name ascending, then
 * by age descending.
 */
package org.evnovex.jaf.persistence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.comparators.ComparatorChain;
import org.apache.commons.collections.comparators.ReverseComparator;
import org.apache.commons.lang.StringUtils;
import org.evnovex.jaf.lang.LogicUtils;
import org.evnovex.jaf.lang.comparator.PropertyComparator;

/**
 * Simple single-property nestable order object.
 * <p>
 * <b>NOTE:</b> To emit dots when using data order object property names within
 * JavaScript data components (or conflicts regarding package names upper case)
 * use a hash (#).
 * </p>
 * 
 */
public class DataOrder implements Serializable {
	private static final long serialVersionUID = 6868880841992370014L;

	private final String propertyName;
	private final boolean ascending;
	private final boolean ignoreCase;
	private final DataOrder nestedDataOrder;

	public DataOrder(final String propertyName) {
		this(propertyName, true, false, null);
	}

	public DataOrder(final String propertyName, final DataOrder nestedDataOrder) {
		this(propertyName, true, false, nestedDataOrder);
	}

	public DataOrder(final String propertyName, final boolean ascending) {
		this(propertyName, ascending, false, null);
	}

	public DataOrder(final String propertyName, final boolean ascending, final DataOrder nestedDataOrder) {
		this(propertyName, ascending, false, nestedDataOrder);
	}

	public DataOrder(final String propertyName, final boolean ascending, final boolean ignoreCase) {
		this(propertyName, ascending, ignoreCase, null);
	}

	public DataOrder(final String propertyName, final boolean ascending, final boolean ignoreCase, final DataOrder nestedDataOrder) {
		// StringUtils.isBlank is true for null, empty and whitespace-only names, so every stored
		// propertyName is non-null and non-blank.
		if (StringUtils.isBlank(propertyName)) {
			throw new IllegalArgumentException();
		}

		this.propertyName = propertyName;
		this.ascending = ascending;
		this.ignoreCase = ignoreCase;
		this.nestedDataOrder = nestedDataOrder;
	}

	public int hashCode() {
		// Hashing on the name alone stays consistent with equals, which also requires equal names.
		return propertyName.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if ((obj == null) || !obj.getClass().equals(getClass())) {
			return false;
		}

		final DataOrder dataOrder = (DataOrder) obj;
		return propertyName.equals(dataOrder.getPropertyName()) && (ascending == dataOrder.isAscending()) && (ignoreCase == dataOrder.isIgnoreCase()) && LogicUtils.areEqual(nestedDataOrder, dataOrder.getNestedDataOrder());
	}

	public final String getPropertyName() {
		return propertyName;
	}

	public final boolean isAscending() {
		return ascending;
	}

	public final boolean isIgnoreCase() {
		return ignoreCase;
	}

	public final DataOrder getNestedDataOrder() {
		return nestedDataOrder;
	}

	/**
	 * Translates this data order into a comparator.
	 * 
	 * @param <T>
	 *            compared object type.
	 * 
	 * @return Translated comparator.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public final <T> Comparator<T> toComparator() {
		final List<Comparator<T>> comparatorsList = new ArrayList<>();
		for (DataOrder dataOrder = this; dataOrder != null; dataOrder = dataOrder.getNestedDataOrder()) {
			// The component delimiter is mapped to dots to form bean property paths. When
			// ignoreCase is set, String.CASE_INSENSITIVE_ORDER compares the values, so that
			// property's values must be Strings, and nulls are placed first.
			Comparator<?> comparator = new PropertyComparator<T, Object>(dataOrder.getPropertyName().replace(PersistenceConstants.COMPONENT_PROPERTY_NAME_DELIMITER, '.'), (Comparator) (dataOrder.isIgnoreCase() ? String.CASE_INSENSITIVE_ORDER : null), false);
			if (!dataOrder.isAscending()) {
				// Reversing wraps the whole property comparator, so in a descending link null
				// beans and null values move to the end.
				comparator = new ReverseComparator(comparator);
			}

			comparatorsList.add((Comparator<T>) comparator);
		}

		// The chain keeps list order, outer link first, so nested orders only act when every
		// earlier comparator returns 0.
		return new ComparatorChain(comparatorsList);
	}
}
