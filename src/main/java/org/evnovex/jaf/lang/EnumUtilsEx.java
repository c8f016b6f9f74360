/*
 * Static helpers, added to commons-lang EnumUtils, that compare enum constants by ordinal, that is
 * by declaration order, and test membership and find a constant by its EnumValue value. Reordering
 * the constants of an enum changes every result of the ordinal comparisons.
 */
package org.evnovex.jaf.lang;

import java.io.Serializable;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.enums.EnumUtils;

public class EnumUtilsEx extends EnumUtils
{
    private EnumUtilsEx()
    {
    }
    
    
    /**
     * Strictly lower ordinal. A null argument makes Validate throw IllegalArgumentException, as in
     * le, gt and ge.
     */
    public static <T extends Enum<?>> boolean lt(final T value, final T maxValue)
    {
        Validate.notNull(value);
        Validate.notNull(maxValue);
        
        return value.ordinal() < maxValue.ordinal();
    }
    
    
    public static <T extends Enum<?>> boolean le(final T value, final T maxValue)
    {
        Validate.notNull(value);
        Validate.notNull(maxValue);
        
        return value.ordinal() <= maxValue.ordinal();
    }
    
    
    public static <T extends Enum<?>> boolean gt(final T value, final T minValue)
    {
        Validate.notNull(value);
        Validate.notNull(minValue);
        
        return value.ordinal() > minValue.ordinal();
    }
    
    
    public static <T extends Enum<?>> boolean ge(final T value, final T minValue)
    {
        Validate.notNull(value);
        Validate.notNull(minValue);
        
        return value.ordinal() >= minValue.ordinal();
    }
    
    
    /**
     * Both bounds are inclusive. Nulls, or a minValue declared after maxValue, throw
     * IllegalArgumentException.
     */
    public static <T extends Enum<?>> boolean between(final T value, final T minValue, final T maxValue)
    {
        if (value == null || minValue == null || maxValue == null || minValue.ordinal() > maxValue.ordinal())
        {
            throw new IllegalArgumentException();
        }
        
        int valueOrdinal = value.ordinal();
        
        return valueOrdinal >= minValue.ordinal() && valueOrdinal <= maxValue.ordinal();
    }
    
    
    /**
     * Matches by identity, so null elements never match. A null or empty array throws
     * IllegalArgumentException.
     */
    public static <T extends Enum<?>> boolean in(final T value, final T... values)
    {
        if (value == null || values == null || values.length == 0)
        {
            throw new IllegalArgumentException();
        }
        
        boolean in = false;
        for (T inValue : values)
        {
            if (value == inValue)
            {
                in = true;
                
                break;
            }
        }
        
        return in;
    }
    
    
    /**
     * Scans the constants in declaration order and returns the first whose getValue() equals
     * value, with equals called on getValue(). A null value gives null, and a value no constant
     * has makes Validate throw IllegalArgumentException.
     */
    public static <T extends Serializable, E extends Enum<?> & EnumValue<T>> E enumOf(final Class<E> enumType, final T value)
    {
        Validate.notNull(enumType);
        
        E enumValue = null;
        
        if (value != null)
        {
            for (E enumConstant : enumType.getEnumConstants())
            {
                if (enumConstant.getValue().equals(value))
                {
                    enumValue = enumConstant;
                    
                    break;
                }
            }

            Validate.notNull(enumValue);
        }
        
        return enumValue;
    }
}
