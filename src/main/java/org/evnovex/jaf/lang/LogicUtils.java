package org.evnovex.jaf.lang;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Provides methods for logic operations, checking and comparing objects and nullability control
 */
public class LogicUtils {
    private LogicUtils() {
    }

    /**
     * Gets not null object
     *
     * @param value     Object
     * @param nextValue Object
     * @param <T>       Type of objects
     * @return <b>value</b> if it is not null, or <b>nextValue</b>
     */
    public static <T> T ifNull(T value, T nextValue) {
        //noinspection ConstantConditions
        return value != null ? value : nextValue;
    }

    /**
     * Gets not null object or default value
     *
     * @param value    Object
     * @param defValue Default object
     * @param <T>      Type of objects
     * @return If <b>value</b> is not null, <b>value</b> otherwise <b>defValue</b>
     */
    public static <T> T notNull(T value, T defValue) {
        Validate.notNull(defValue);

        //noinspection ConstantConditions
        return value != null ? value : defValue;
    }

    /**
     * Checks if object is empty
     *
     * @param value Object
     * @return True, if <b>value</b> is empty, false otherwise
     */
    public static boolean isEmpty(Object value) {
        boolean empty;
        // Only arrays, collections and strings can be empty; any other non-null object is never
        // empty, and null always is.
        if (value != null) {
            if (value.getClass().isArray()) {
                //noinspection ConstantConditions
                empty = Array.getLength(value) == 0;
            } else if (value instanceof Collection) {
                //noinspection ConstantConditions
                empty = ((Collection<?>) value).isEmpty();
            } else if (value instanceof String) {
                // Whitespace-only strings are not empty here.
                empty = StringUtils.isEmpty((String) value);
            } else {
                empty = false;
            }
        } else {
            empty = true;
        }
        return empty;
    }

    /**
     * Gets object if it not empty or some other
     *
     * @param value     Object
     * @param nextValue Object
     * @param <T>       Type of objects
     * @return <b>value</b> if it is not empty or <b>nextValue</b> otherwise
     */
    public static <T> T ifEmpty(T value, T nextValue) {
        //noinspection ConstantConditions
        return !isEmpty(value) ? value : nextValue;
    }

    /**
     * Gets object if it is not empty or default object, throws exception if default object is empty
     *
     * @param value    Object
     * @param defValue Default object
     * @param <T>      Type of objects
     * @return <b>value</b> if it is not empty or <b>defValue</b>
     */
    public static <T> T notEmpty(T value, T defValue) {
        // An empty default is rejected even when value itself is non-empty.
        if (isEmpty(defValue)) {
            throw new IllegalArgumentException();
        }

        //noinspection ConstantConditions
        return !isEmpty(value) ? value : defValue;
    }

    /**
     * Compares objects
     *
     * @param value1 Object
     * @param value2 Object
     * @return True, if objects are equal, false otherwise
     */
    public static boolean areEqual(Object value1, Object value2) {
        if (value1 == value2) {
            return true;
        } else if (value1 == null || value2 == null) {
            return false;
        }

        Class<?> valueType1 = value1.getClass();
        Class<?> valueType2 = value2.getClass();
        // Arrays are compared by contents only when both have exactly the same runtime class; for
        // example int[] vs long[], or String[] vs Object[], fall through to reference equality.
        if (valueType1.equals(valueType2) && valueType1.isArray()) {
            Class<?> componentType = valueType1.getComponentType();
            if (!componentType.isArray()) {
                if (componentType.isPrimitive()) {
                    try {
                        // Picks the Arrays.equals overload for the exact primitive array type by
                        // reflection, for example equals(int[], int[]).
                        return (Boolean) Arrays.class.getMethod("equals", valueType1, valueType2).invoke(null, value1, value2);
                    } catch (Exception exception) {
                        throw new RuntimeException(exception);
                    }
                } else {
                    // Elements of one-dimensional object arrays are compared with equals, so
                    // nested arrays held in an Object[] are compared by reference.
                    return Arrays.equals((Object[]) value1, (Object[]) value2);
                }
            } else {
                // Arrays of arrays are compared element by element recursively, at any depth.
                int length1 = Array.getLength(value1);
                int length2 = Array.getLength(value2);
                if (length1 != length2) {
                    return false;
                }
                for (int i = 0; i != length1; i++) {
                    //noinspection ConstantConditions
                    if (!areEqual(Array.get(value1, i), Array.get(value2, i))) {
                        return false;
                    }
                }
                return true;
            }
        }

        return value1.equals(value2);
    }
}
