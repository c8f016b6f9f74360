package org.evnovex.jaf.lang;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.MutableDateTime;
import org.evnovex.jaf.lang.annotation.ValueObject;

/**
 * Utility class for getting some meta information about a type.
 */
public class TypeUtils
{
    private static final Set<Class<?>> BOOLEAN_TYPES = 
        ArrayUtilsEx.asSet( new Class<?>[] {
            boolean.class, Boolean.class } );

    private static final Set<Class<?>> CHARACTER_TYPES = 
        ArrayUtilsEx.asSet( new Class<?>[] {
            char.class, Character.class } );

    private static final Set<Class<?>> INTEGRAL_TYPES = 
        ArrayUtilsEx.asSet( new Class<?>[] {
            byte.class, Byte.class,
            short.class, Short.class,
            int.class, Integer.class,
            long.class, Long.class } );

    private static final Set<Class<?>> DECIMAL_TYPES = 
        ArrayUtilsEx.asSet( new Class<?>[] {
            float.class, Float.class,
            double.class, Double.class,
            BigDecimal.class } );

    /**
     * This set is built from INTEGRAL_TYPES and DECIMAL_TYPES during static initialization, so
     * those sets must stay declared above it. Otherwise they would still be null here.
     */
    private static final Set<Class<?>> NUMERIC_TYPES = new HashSet<Class<?>>()
    {{
        addAll( INTEGRAL_TYPES );
        addAll( DECIMAL_TYPES );
    }};

    private static final Set<Class<?>> DATE_TYPES = 
        ArrayUtilsEx.asSet( new Class<?>[] {
            Date.class, LocalDate.class } );

    private static final Set<Class<?>> TIME_TYPES = 
        ArrayUtilsEx.asSet( new Class<?>[] {
            Time.class, LocalTime.class } );

    private static final Set<Class<?>> DATE_AND_TIME_TYPES = 
        ArrayUtilsEx.asSet( new Class<?>[] {
            java.util.Date.class, Timestamp.class,
            Calendar.class, GregorianCalendar.class,
            DateTime.class, MutableDateTime.class, LocalDateTime.class } );

    /**
     * This set depends on the three date and time sets above being initialized first.
     */
    private static final Set<Class<?>> DATE_OR_TIME_TYPES = new HashSet<Class<?>>()
    {{
        addAll( DATE_TYPES );
        addAll( TIME_TYPES );
        addAll( DATE_AND_TIME_TYPES );
    }};

    /**
     * This set must come after all the sets it merges.
     */
    private static final Set<Class<?>> VALUE_TYPES = new HashSet<Class<?>>()
    {{
        add( String.class );
        addAll( BOOLEAN_TYPES );
        addAll( CHARACTER_TYPES );
        addAll( NUMERIC_TYPES );
        addAll( DATE_OR_TIME_TYPES );
    }};

    private TypeUtils() {}

    /**
     * Checks if this type is a boolean type (boolean or {@link Boolean}).
     *
     * @param type the type to be checked.
     * @return true if type is a boolean type; false otherwise.
     */
    public static boolean isBooleanType(Class<?> type) {
        Validate.notNull(type);
        return BOOLEAN_TYPES.contains(type);
    }

    /**
     * Checks if this type is a character type (char or {@link Character}).
     *
     * @param type the type to be checked.
     * @return true if type is a character type; false otherwise.
     */
    public static boolean isCharacterType(Class<?> type) {
        Validate.notNull(type);
        return CHARACTER_TYPES.contains(type);
    }

    /**
     * Checks if this type is an integral type (e.g. {@link Integer}).
     *
     * @param type the type to be checked.
     * @return true if type is an integral type; false otherwise.
     */
    public static boolean isIntegralType(Class<?> type) {
        Validate.notNull(type);
        return INTEGRAL_TYPES.contains(type);
    }

    /**
     * Checks if this type is a decimal type (e.g. {@link BigDecimal}).
     *
     * @param type the type to be checked.
     * @return true if type is a decimal type; false otherwise.
     */
    public static boolean isDecimalType(Class<?> type) {
        Validate.notNull(type);
        return DECIMAL_TYPES.contains(type);
    }

    /**
     * Checks if this type is a numeric type like {@link Float} or {@link BigDecimal}.
     *
     * @param type the type to be checked.
     * @return true if type is a numeric type; false otherwise.
     */
    public static boolean isNumericType(Class<?> type) {
        Validate.notNull(type);
        return NUMERIC_TYPES.contains(type);
    }

    /**
     * Checks if this type is a date type (e.g. {@link LocalDate}).
     *
     * @param type the type to be checked.
     * @return true if type is a date type; false otherwise.
     */
    public static boolean isDateType(Class<?> type) {
        Validate.notNull(type);
        return DATE_TYPES.contains(type);
    }

    /**
     * Checks if this type is a time type (e.g. {@link java.sql.Time}).
     *
     * @param type the type to be checked.
     * @return true if type is a time type; false otherwise.
     */
    public static boolean isTimeType(Class<?> type) {
        Validate.notNull(type);
        return TIME_TYPES.contains(type);
    }

    /**
     * Checks if this type is a date and time type (e.g. {@link java.util.Date} or {@link LocalDateTime}).
     *
     * @param type the type to be checked.
     * @return true if type is a date and time type; false otherwise.
     */
    public static boolean isDateAndTimeType(Class<?> type) {
        Validate.notNull(type);
        return DATE_AND_TIME_TYPES.contains(type);
    }

    /**
     * Checks if this type is a date or time type (e.g. {@link java.sql.Date}).
     *
     * @param type the type to be checked.
     * @return true if type is a date or time type; false otherwise.
     */
    public static boolean isDateOrTimeType(Class<?> type) {
        Validate.notNull(type);
        return DATE_OR_TIME_TYPES.contains(type);
    }

    /**
     * Checks if this type is a value type.
     *
     * @param type the type to be checked.
     * @return true if type is a value type; false otherwise.
     */
    public static boolean isValueType(Class<?> type) {
        Validate.notNull(type);
        // Every enum type counts as a value type even though enums are not listed in VALUE_TYPES.
        return type.isEnum() || VALUE_TYPES.contains(type);
    }

    /**
     * Checks if this type is a value object type and returns the resulting annotation.
     *
     * The {@link ValueObject} annotation may be set on only one of the type, the property
     * method or the property field; otherwise a RuntimeException is thrown.
     *
     * @param type the type to be checked.
     * @param propertyReadMethod the property read method to be also checked.
     * @param propertyField the property field to be also checked.
     * @return the found annotation, or null if none is set.
     */
    public static ValueObject getValueObject(
        Class<?> type, Method propertyReadMethod, Field propertyField)
    {
        Validate.notNull(type);
        Validate.notNull(propertyReadMethod);

        ValueObject typeValueObject = type.getAnnotation(ValueObject.class);
        ValueObject propertyValueObject = propertyReadMethod.getAnnotation(ValueObject.class);
        // The field is read only when type and method are not both annotated; if they both are,
        // the code throws before the field would matter.
        ValueObject fieldValueObject =
            (((propertyField != null) && ((typeValueObject == null) || (propertyValueObject == null)))
                ? propertyField.getAnnotation(ValueObject.class) : null);
        // Any two sources carrying the annotation throw, so at most one non-null result remains.
        if (typeValueObject != null) {
            if (propertyValueObject != null) {
                throw new RuntimeException(
                    String.format("Annotation 'ValueObject' is set on the type '%s " +
                        "and on the property method '%s' of '%s'", type.getName(),
                        propertyReadMethod.getName(), propertyReadMethod.getDeclaringClass().getName()));
            } else if (fieldValueObject != null) {
                throw new RuntimeException(
                    String.format("Annotation 'ValueObject' is set on the type '%s " +
                        "and on the property field '%s' of '%s'", type.getName(),
                        propertyField.getName(), propertyField.getDeclaringClass().getName()));
            }
        } else if ((propertyValueObject != null) && (fieldValueObject != null)) {
            throw new RuntimeException(
                String.format("Annotation 'ValueObject' is set on the method '%s' of '%s' " +
                    "and on the field '%s' of '%s'", propertyReadMethod.getName(),
                    propertyReadMethod.getDeclaringClass().getName(),
                    propertyField.getName(), propertyField.getDeclaringClass().getName()));
        }

        // Only one can be non-null here; it is looked up on the type first, then the method, then
        // the field.
        return LogicUtils.ifNull(
            typeValueObject, LogicUtils.ifNull(propertyValueObject, fieldValueObject));
    }

    /**
     * Checks if this type is instantiable. A type is instantiable if it is a public,
     * non-interface, non-abstract class other than {@link Object} with a public
     * no-argument constructor.
     *
     * @param type the type to be checked.
     * @return true if the given type is instantiable; otherwise return false.
     */
    public static <T> boolean isInstantiableType(Class<T> type) {
        Validate.notNull(type);

        boolean instantiable = false;
        // Object is excluded even though it has a public no-argument constructor.
        if (!Object.class.equals(type)) {
            int modifiers = type.getModifiers();
            if (Modifier.isPublic(modifiers) && !Modifier.isInterface(modifiers)
                && !Modifier.isAbstract(modifiers)) {
                try {
                    // A null parameter array asks for the no-argument constructor. Its absence, or
                    // a security refusal, leaves the result false.
                    Constructor<T> constructor = type.getConstructor((Class<?>[]) null);
                    if (Modifier.isPublic(constructor.getModifiers())) {
                        instantiable = true;
                    }
                } catch (NoSuchMethodException exception) {
                } catch (SecurityException exception) {
                }
            }
        }
        return instantiable;
    }

    /**
     * Return an unenhanced type for the given type, like cglib proxy enhancement.
     *
     * @param type the type to check.
     * @return the unenhanced type.
     */
    public static Class<?> getUnenhancedType(Class<?> type) {
        Validate.notNull(type);

        Class<?> unenhancedType = type;
        // Superclasses are followed while the name carries a CGLIB or Javassist proxy marker,
        // which unwraps proxies layered on proxies.
        for (;;) {
            String typeName = unenhancedType.getName();
            if ((typeName.indexOf("$$EnhancerByCGLIB$$") == -1)
                && (typeName.indexOf("_$$_javassist_") == -1)) {
                break;
            }
            unenhancedType = unenhancedType.getSuperclass();
        }
        return unenhancedType;
    }
}
