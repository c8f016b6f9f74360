package org.evnovex.jaf.lang;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.evnovex.jaf.beans.BeanUtilsEx;

/**
 * Utilitarian class for working with arrays.
 */
public class ArrayUtilsEx extends ArrayUtils {
	private ArrayUtilsEx() {
	}

	
	/**
	 * Checks whether the specified array contains the given object reference.
	 */
	public static boolean containsRef(Object[] array, Object objectRefToFind) {
		return indexOfRef(array, objectRefToFind) != INDEX_NOT_FOUND;
	}

	/**
	 * Finds the index of the given object reference in the array.
	 */
	public static int indexOfRef(Object[] array, Object objectRefToFind) {
		return indexOfRef(array, objectRefToFind, 0);
	}

	/**
	 * Finds the index of the given object reference in the array starting at
	 * the given index.
	 */
	public static int indexOfRef(Object[] array, Object objectRefToFind, int startIndex) {
		if (array == null) {
			return INDEX_NOT_FOUND;
		}
		// A negative start is clamped to 0; a start past the end simply finds nothing.
		if (startIndex < 0) {
			startIndex = 0;
		}
		for (int i = startIndex; i < array.length; i++) {
			// Compares identity, not equals(), so equal but distinct objects are not found.
			if (objectRefToFind == array[i]) {
				return i;
			}
		}
		return INDEX_NOT_FOUND;
	}
	
	/**
	 * Finds the index of the given property in the given array.
	 */
	public static int indexOf(Object[] array, String propertyName, Object propertyValue) {
		Validate.notNull(array);
		Validate.notNull(propertyName);

		return indexOf(array, propertyName, propertyValue, 0);
	}
	
	/**
	 * Finds the index of the given property in the array starting at the given
	 * index.
	 */
	public static int indexOf(Object[] array, String propertyName, Object propertyValue, int startIndex) {
		Validate.notNull(array);
		Validate.notNull(propertyName);
		// A start equal to the array length is allowed and always yields -1.
		Validate.isTrue(startIndex >= 0 && startIndex <= array.length);

		int index;
		for (index = startIndex; index != array.length; index++) {
			Object object = array[index];
			// Elements are skipped when they are null or lack the property, so mixed-type arrays
			// are allowed.
			if (object != null && BeanUtilsEx.getDeclaredPropertyType(object, propertyName) != null && LogicUtils.areEqual(BeanUtilsEx.getPropertyValue(object, propertyName), propertyValue)) {
				break;
			}
		}

		return index < array.length ? index : INDEX_NOT_FOUND;
	}
	
	/**
	 * Inserts the given object into the specified array at the given index.
	 */
	public static <AT, IT> AT expand(AT array, IT item, int index) {
		Validate.notNull(array);
		Validate.isTrue(index >= 0);

		int arrayLength = Array.getLength(array);
		// An index equal to the length appends the item. Works for primitive arrays too, since the
		// copy goes through reflection.
		if (index > arrayLength) {
			throw new IllegalArgumentException();
		}
		
		// The new array keeps the runtime component type of the input, so the cast back to AT
		// holds.
		@SuppressWarnings("unchecked")
		AT newArray = (AT)Array.newInstance(array.getClass().getComponentType(), arrayLength + 1);
		if (index != 0) {
			System.arraycopy(array, 0, newArray, 0, index);
		}
		Array.set(newArray, index, item);
		if (index < arrayLength) {
			System.arraycopy(array, index, newArray, index + 1, arrayLength - index);
		}

		return newArray;
	}

	/**
	 * Converts the given var-arg array to the set.
	 */
	public static <T> Set<T> asSet(T... array) {
		Validate.notNull(array);

		int arrayLength = array.length;
		Set<T> set = new HashSet<T>(arrayLength);
		if (arrayLength != 0) {
			Collections.addAll(set, array);
		}
		return set;
	}

	/**
	 * Creates a new map from variable number of <code>Map.Entry</code>
	 * parameters.
	 */
	public static <K, V> Map<K, V> asMap(Map.Entry<K, V>... mapEntries) {
		Validate.notNull(mapEntries);

		int arrayLength = mapEntries.length;
		Map<K, V> map = new HashMap<K, V>(arrayLength);
		if (arrayLength != 0) {
			for (int i = 0; i != arrayLength; i++) {
				Map.Entry<K, V> mapEntry = mapEntries[i];
				// Later entries with duplicate keys overwrite earlier ones.
				map.put(mapEntry.getKey(), mapEntry.getValue());
			}
		}
		return map;
	}

	/**
	 * Creates a new map using keys and values from two arrays.
	 */
	public static <K, V> Map<K, V> asMap(K[] keys, V[] values) {
		Validate.notNull(keys);
		Validate.notNull(values);
		Validate.isTrue(keys.length == values.length);

		int arrayLength = keys.length;
		Map<K, V> map = new HashMap<K, V>(arrayLength);
		if (arrayLength != 0) {
			for (int i = 0; i != arrayLength; i++) {
				map.put(keys[i], values[i]);
			}
		}
		return map;
	}

	/**
	 * Creates a new map from variable number objects and specified bean's
	 * property to use as values of the map.
	 */
	public static <K, V> Map<K, V> asMap(String keyPropertyName, V... values) {
		Validate.notNull(keyPropertyName);
		Validate.notNull(values);

		int valuesCount = values.length;
		Map<K, V> map = new HashMap<K, V>(valuesCount);
		if (valuesCount != 0) {
			try {
				for (V value : values) {
					// The key is read reflectively from each value; a later value with the same
					// key replaces the earlier one. Any reflection failure is wrapped unchecked.
					map.put((K)PropertyUtils.getProperty(value, keyPropertyName), value);
				}
			} catch (Exception exception) {
				throw new RuntimeException(exception);
			}
		}
		return map;
	}

	/**
	 * Converts array of present component type to the array of some other
	 * component type.
	 */
	public static <T> T[] toArray(Class<T> componentType, Object... sourceArray) {
		Validate.notNull(componentType);
		Validate.isTrue(!componentType.isPrimitive());
		Validate.notNull(sourceArray);

		int arrayLength = sourceArray.length;

		@SuppressWarnings("unchecked")
		T[] targetArray = (T[])Array.newInstance(componentType, arrayLength);
		// System.arraycopy throws ArrayStoreException if an element is not an instance of
		// componentType.
		System.arraycopy(sourceArray, 0, targetArray, 0, arrayLength);

		return targetArray;
	}

	/**
	 * Extracts the values of a particular property in the objects of some type
	 * and creates array from those values.
	 */
	public static <T> Object toArray(String propertyName, Class<?> propertyType, T... array) {
		Validate.notNull(propertyName);
		Validate.notNull(propertyType);
		Validate.notNull(array);

		int arrayLength = array.length;
		Object targetArray = Array.newInstance(propertyType, arrayLength);

		int arrayIndex = 0;
		for (T item : array) {
			// A primitive propertyType makes Array.set unbox each value, so a null or mismatched
			// value throws.
			Array.set(targetArray, arrayIndex ++, BeanUtilsEx.getPropertyValue(item, propertyName));
		}

		return targetArray;
	}

	/**
	 * Converts argument to an object array if it depicts an array of primitive
	 * data type.
	 */
	public static Object[] toObject(Object primitiveArray) {
		Object[] objectArray;

		if (primitiveArray != null) {
			Class<? extends Object> primitiveArrayType = primitiveArray.getClass();
			// A non-array argument fails here; an object array fails below with
			// IllegalArgumentException.
			Validate.isTrue(primitiveArrayType.isArray());
			Class<?> primitiveArrayComponentType = primitiveArrayType.getComponentType();

			if (boolean.class.equals(primitiveArrayComponentType)) {
				objectArray = toObject((boolean[])primitiveArray);
			} else if (byte.class.equals(primitiveArrayComponentType)) {
				objectArray = toObject((byte[])primitiveArray);
			} else if (char.class.equals(primitiveArrayComponentType)) {
				objectArray = toObject((char[])primitiveArray);
			} else if (short.class.equals(primitiveArrayComponentType)) {
				objectArray = toObject((short[])primitiveArray);
			} else if (int.class.equals(primitiveArrayComponentType)) {
				objectArray = toObject((int[])primitiveArray);
			} else if (long.class.equals(primitiveArrayComponentType)) {
				objectArray = toObject((long[])primitiveArray);
			} else if (float.class.equals(primitiveArrayComponentType)) {
				objectArray = toObject((float[])primitiveArray);
			} else if (double.class.equals(primitiveArrayComponentType)) {
				objectArray = toObject((double[])primitiveArray);
			} else {
				// Only primitive component types are accepted.
				throw new IllegalArgumentException();
			}
		} else {
			objectArray = null;
		}

		return objectArray;
	}

	/**
	 * Converts argument to the array of primitive data type if it depicts an
	 * array of appropriate objects.
	 */
	public static Object toPrimitive(Object[] objectArray) {
		Object primitiveArray;

		if (objectArray != null) {
			Class<? extends Object> objectArrayType = objectArray.getClass();
			Class<?> objectArrayComponentType = objectArrayType.getComponentType();

			// Matches only the exact wrapper component type; Object[] or Number[] is rejected even
			// if it holds wrappers. A null element makes the inherited toPrimitive throw.
			if (Boolean.class.equals(objectArrayComponentType)) {
				primitiveArray = toPrimitive((Boolean[])objectArray);
			} else if (Byte.class.equals(objectArrayComponentType)) {
				primitiveArray = toPrimitive((Byte[])objectArray);
			} else if (Character.class.equals(objectArrayComponentType)) {
				primitiveArray = toPrimitive((Character[])objectArray);
			} else if (Short.class.equals(objectArrayComponentType)) {
				primitiveArray = toPrimitive((Short[])objectArray);
			} else if (Integer.class.equals(objectArrayComponentType)) {
				primitiveArray = toPrimitive((Integer[])objectArray);
			} else if (Long.class.equals(objectArrayComponentType)) {
				primitiveArray = toPrimitive((Long[])objectArray);
			} else if (Float.class.equals(objectArrayComponentType)) {
				primitiveArray = toPrimitive((Float[])objectArray);
			} else if (Double.class.equals(objectArrayComponentType)) {
				primitiveArray = toPrimitive((Double[])objectArray);
			} else {
				throw new IllegalArgumentException();
			}
		} else {
			primitiveArray = null;
		}

		return primitiveArray;
	}
}
