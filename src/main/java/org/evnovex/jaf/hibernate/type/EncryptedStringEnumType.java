/*
 * Maps enums that implement EnumValue<String> to encrypted string columns by their string value.
 * setParameterValues must run before the other methods, because it loads the enum class that
 * returnedClass reports and convertToObject scans.
 */
package org.evnovex.jaf.hibernate.type;

import java.util.Properties;

import org.hibernate.HibernateException;
import org.jasypt.hibernate3.type.AbstractEncryptedAsStringType;
import org.evnovex.jaf.lang.EnumValue;

public class EncryptedStringEnumType extends AbstractEncryptedAsStringType {

    private static final String CLASS_NAME = "CLASS_NAME";

    private Class<? extends EnumValue<String>> enumClass;

    @Override
    @SuppressWarnings("unchecked")
    public void setParameterValues(final Properties parameters) {
        super.setParameterValues(parameters);
        // The mapping parameter key is the literal text "CLASS_NAME", and its value is a fully
        // qualified class name.
        final String enumClassName = parameters.getProperty(CLASS_NAME);
        if (enumClassName == null) {
            throw new HibernateException(String.format(
                    "Enum definition is found, but property '%s' is not set. Instead parameters defined as [%s]",
                    CLASS_NAME, parameters));
        }

        try {
            // The thread's context class loader is used to load the named class.
            final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            this.enumClass = (Class<? extends EnumValue<String>>) classLoader.loadClass(enumClassName);
        } catch (final ClassNotFoundException cnfe) {
            throw new HibernateException(String.format("Enum class '%s' is not found", enumClassName), cnfe);
        }
    }

    @Override
    public Class<?> returnedClass() {
        return this.enumClass;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object convertToObject(final String value) {
        // Linear scan comparing each constant's value with the decrypted text. The first match
        // wins, so a duplicated value always resolves to the constant declared earlier.
        for (final EnumValue<String> enumValue : (EnumValue<String>[]) this.returnedClass().getEnumConstants()) {
            if (enumValue.getValue().equals(value)) {
                return enumValue;
            }
        }
        // Text that matches no constant yields null rather than an error.
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected String convertToString(final Object value) {
        return ((EnumValue<String>) value).getValue();
    }
}
