/*
 * Adds collection helpers to the inherited commons CollectionUtils: a mutable map entry, copying
 * all or part of any array into a collection, turning a collection into a typed array or an array
 * of one bean property, and finding the first element with a given property value. Property reads
 * go through BeanUtilsEx.
 */
package org.evnovex.jaf.lang;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.evnovex.jaf.beans.BeanUtilsEx;

/**
 * Utilitarian class for working with collections.
 */
public class CollectionUtilsEx extends CollectionUtils {
	/**
	 * The key is fixed after construction, while setValue replaces the value and returns the old
	 * one.
	 */
	public static class MapEntry<K, V> implements Map.Entry<K, V> {
		private final K key;
		private V value;

		public MapEntry(K key, V value) {
			super();
			this.key = key;
			this.value = value;
		}

		public K getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}

		public V setValue(V value) {
			V oldValue = this.value;
			this.value = value;
			return oldValue;
		}
	}

	private CollectionUtilsEx() {
	}

	/**
	 * Adds array items in the collection.
	 */
	public static <T> void addArray(Collection<T> collection, Object array) {
		if (collection != null && array != null && array.getClass().isArray()) {
			int arrayLength = Array.getLength(array);
			for (int index = 0; index != arrayLength; index++) {
				// Array.get boxes primitive elements, so an int[] adds Integer objects; the cast
				// to T is unchecked.
				collection.add((T)Array.get(array, index));
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Adds array items in the collection.
	 */
	public static <T> void addArray(Collection<T> collection, Object array, int offset, int length) {
		if (collection != null && array != null && array.getClass().isArray() && offset >= 0 && length >= 0) {
			int arrayLength = Array.getLength(array);
			// The range must fit the array: for length 3, offset 3 with length 0 adds nothing,
			// while offset 2 with length 2 is rejected.
			if ((arrayLength != 0 ? offset <= arrayLength : offset == 0) && offset + length <= arrayLength) {
				for (int index = offset; index != offset + length; index++) {
					collection.add((T)Array.get(array, index));
				}
			} else {
				throw new IllegalArgumentException();
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Converts collection to the array of specified component type.
	 */
	public static <T> T[] toArray(Collection<T> collection, Class<T> clazz) {
		Validate.notNull(collection);
		Validate.notNull(clazz);

		@SuppressWarnings({ "unchecked" })
		T[] array = collection.toArray((T[])Array.newInstance(clazz, collection.size()));
		return array;
	}

	public static <T> Object toArray(Collection<T> collection, String propertyName, Class<?> propertyType) {
		Validate.notNull(collection);
		Validate.notNull(propertyName);
		Validate.notNull(propertyType);

		int arrayLengh = collection.size();
		// propertyType may be primitive; Array.set then unwraps each value and throws if one is
		// null or cannot be unwrapped to that type.
		Object targetArray = Array.newInstance(propertyType, arrayLengh);

		int arrayIndex = 0;
		for (T item : collection) {
			Array.set(targetArray, arrayIndex ++, BeanUtilsEx.getPropertyValue(item, propertyName));
		}

		return targetArray;
	}

	/**
	 * Finds the index of the given property in the given collection.
	 */
	public static int indexOf(Collection<?> collection, String propertyName, Object propertyValue) {
		int index = 0;
		for (Object object : collection) {
			if (object != null && BeanUtilsEx.getDeclaredPropertyType(object, propertyName) != null && LogicUtils.areEqual(BeanUtilsEx.getPropertyValue(object, propertyName), propertyValue)) {
				break;
			}
			index ++;
		}

		// Null elements and elements without the property are passed over; with no match the
		// counter ends at the size and -1 is returned.
		return index < collection.size() ? index : -1;
	}
}
