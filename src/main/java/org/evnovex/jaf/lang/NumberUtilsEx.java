package org.evnovex.jaf.lang;

import java.math.BigDecimal;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Provides methods for working with numbers and extends Apache Commons Lang {@link NumberUtils} class
 */
public class NumberUtilsEx extends NumberUtils {
    private NumberUtilsEx() {
    }

    /**
     * Converts number instance to specified number type
     *
     * @param value      Number instance
     * @param <T>        Type of destination number
     * @param numberType Type of destination number
     * @return Number
     */
    @SuppressWarnings("unchecked")
    public static <T extends Number> T convert(Number value, Class<T> numberType) {
        Validate.notNull(numberType);
        // Both the target type and the runtime type of value must be recognised by
        // TypeUtils.isNumericType, otherwise an IllegalArgumentException is thrown.
        Validate.isTrue(TypeUtils.isNumericType(numberType));

        // A null input gives null, even for a primitive target type.
        T convertedValue = null;
        if (value != null) {
            Class<? extends Number> valueType = value.getClass();
            Validate.isTrue(TypeUtils.isNumericType(valueType));

            if (valueType.equals(numberType)) {
                // For a primitive target type this branch never matches, because the runtime class
                // of value is always a wrapper, so conversion goes through the branches below.
                convertedValue = (T) value;
            } else {
                if (numberType.equals(byte.class) || numberType.equals(Byte.class)) {
                    // Narrowing follows the Java primitive rules; for example 300 becomes (byte)
                    // 44, and 3.9 becomes (int) 3.
                    convertedValue = (T) Byte.valueOf(value.byteValue());
                } else if (numberType.equals(short.class) || numberType.equals(Short.class)) {
                    convertedValue = (T) Short.valueOf(value.shortValue());
                } else if (numberType.equals(int.class) || numberType.equals(Integer.class)) {
                    convertedValue = (T) Integer.valueOf(value.intValue());
                } else if (numberType.equals(long.class) || numberType.equals(Long.class)) {
                    convertedValue = (T) Long.valueOf(value.longValue());
                } else if (numberType.equals(float.class) || numberType.equals(Float.class)) {
                    convertedValue = (T) Float.valueOf(value.floatValue());
                } else if (numberType.equals(double.class) || numberType.equals(Double.class)) {
                    convertedValue = (T) Double.valueOf(value.doubleValue());
                } else {
                    // The only numeric type left is BigDecimal (TypeUtils has no BigInteger), built
                    // from the double value, so precision beyond a double is lost. For example,
                    // 2^63 + 1 becomes 9.223372036854775807E18.
                    convertedValue = (T) BigDecimal.valueOf(value.doubleValue());
                }
            }
        }
        return convertedValue;
    }
}
