/*
 * Hibernate user type that stores an enum constant as the value its EnumValue getValue() returns,
 * and reads a column back by finding the constant of the enum class with that value.
 * setParameterValues must run before any other call, since it loads the enum class that
 * returnedClass and nullSafeGet use. The constants are handled as immutable: equality is identity,
 * and copies, cache forms and merges are the value itself.
 */
package org.evnovex.jaf.hibernate.type;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.usertype.ParameterizedType;
import org.hibernate.usertype.UserType;
import org.evnovex.jaf.lang.EnumUtilsEx;
import org.evnovex.jaf.lang.EnumValue;

/**
 * Maps an enum implementing EnumValue<V> to the value returned by its getValue(); the enum class is
 * named by the CLASS_NAME type parameter. Subclasses give the column type by sqlTypes().
 */
public abstract class AbstractEnumValueType<V extends Serializable> implements UserType, ParameterizedType {

    private static final String CLASS_NAME = "CLASS_NAME";

    private Class<? extends Enum<?>> enumClass;

    @SuppressWarnings("unchecked")
    public void setParameterValues(final Properties parameters) {
        // Null parameters are treated like a missing CLASS_NAME, so both end in the exception
        // below.
        final String enumClassName = (parameters != null) ? parameters.getProperty(CLASS_NAME) : null;
        if (enumClassName == null) {
            throw new HibernateException(String.format(
                    "Enum definition is found, but property '%s' is not set. Instead parameters defined as [%s]",
                    CLASS_NAME, parameters));
        }

        try {
            final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            // The name is loaded through the current thread's context class loader; a name that
            // cannot be loaded becomes a HibernateException carrying the cause.
            this.enumClass = (Class<? extends Enum<?>>) classLoader.loadClass(enumClassName);
        } catch (final ClassNotFoundException cnfe) {
            throw new HibernateException(String.format("Enum class '%s' is not found", enumClassName), cnfe);
        }
    }

    public Class<?> returnedClass() {
        return this.enumClass;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
        // Only the first column name is read; SQL NULL yields null without calling enumOf.
        final Object value = rs.getObject(names[0]);
        return (value != null) ? EnumUtilsEx.enumOf((Class) enumClass, (V) value) : null;
    }

    @SuppressWarnings("unchecked")
    public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
        if (value != null) {
            // The value must implement EnumValue; its getValue() is written with the JDBC type
            // from sqlTypes()[0], the same type used for null.
            st.setObject(index, ((EnumValue<V>) value).getValue(), sqlTypes()[0]);
        } else {
            st.setNull(index, sqlTypes()[0]);
        }
    }

    public boolean equals(Object x, Object y) throws HibernateException {
        // Identity is enough because each enum constant is a single instance.
        return x == y;
    }

    public int hashCode(Object x) throws HibernateException {
        return x.hashCode();
    }

    public Object deepCopy(Object value) throws HibernateException {
        // An enum constant cannot change, so the value itself serves as copy, cached form and
        // merge result.
        return value;
    }

    public boolean isMutable() {
        return false;
    }

    public Serializable disassemble(Object value) throws HibernateException {
        return (Serializable) value;
    }

    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        return cached;
    }

    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        return original;
    }
}
