package org.evnovex.jaf.swtjface.binding;

import java.beans.IndexedPropertyDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import org.apache.commons.beanutils.NestedNullException;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.Validate;
import org.evnovex.jaf.lang.GenericUtils;

/**
 * Reads, writes and types bean properties by nested and indexed paths such as
 * <code>"context.name"</code> or <code>"rolesAllowness[2]"</code>.
 */
public final class PropertyPaths {

	private PropertyPaths() {
	}

	/**
	 * Returns the value at the path, or <code>null</code> when an object on the way is
	 * <code>null</code>.
	 */
	public static Object getValue(Object bean, String propertyPath) {
		Validate.notNull(propertyPath);
		if (bean == null) {
			return null;
		}
		try {
			return PropertyUtils.getProperty(bean, propertyPath);
		} catch (NestedNullException exception) {
			return null;
		} catch (Exception exception) {
			throw new RuntimeException(String.format("Cannot read property '%s' of %s", propertyPath, bean.getClass().getName()), exception);
		}
	}

	/**
	 * Writes the value at the path. An object missing on the way is an error.
	 */
	public static void setValue(Object bean, String propertyPath, Object value) {
		Validate.notNull(bean);
		Validate.notNull(propertyPath);
		try {
			PropertyUtils.setProperty(bean, propertyPath, value);
		} catch (Exception exception) {
			throw new RuntimeException(String.format("Cannot write property '%s' of %s", propertyPath, bean.getClass().getName()), exception);
		}
	}

	/**
	 * Tells if the property at the path has a setter.
	 */
	public static boolean isWritable(Object bean, String propertyPath) {
		Validate.notNull(propertyPath);
		// Only whether a setter is found matters here; the resolved type is dropped.
		return resolve(bean, propertyPath, true, new Class<?>[1]) != null;
	}

	/**
	 * Returns the type of the property at the path: of the objects on the way where they are
	 * there, else the declared one; <code>null</code> if unknown.
	 */
	public static Class<?> getType(Object bean, String propertyPath) {
		Validate.notNull(propertyPath);
		Class<?>[] type = new Class<?>[1];
		// type[0] is read only when the last segment resolved to a method.
		return resolve(bean, propertyPath, false, type) != null ? type[0] : null;
	}

	/**
	 * Finds the read (or write) method of the last segment of the path, walking the objects on
	 * the way and, past a <code>null</code> one, the declared property types; the type of the last
	 * segment is put into <code>resolvedType[0]</code>.
	 */
	private static Method resolve(Object bean, String propertyPath, boolean write, Class<?>[] resolvedType) {
		// Splits on dots only, so an index such as "[2]" stays attached to its segment.
		String[] names = propertyPath.split("\\.");
		Object object = bean;
		Class<?> type = bean != null ? bean.getClass() : null;
		Method method = null;
		for (int i = 0; i != names.length && type != null; i++) {
			String name = names[i];
			boolean indexed = name.endsWith("]");
			if (indexed) {
				// "rolesAllowness[2]" is looked up as "rolesAllowness".
				name = name.substring(0, name.indexOf('['));
			}
			PropertyDescriptor propertyDescriptor = null;
			for (PropertyDescriptor descriptor : PropertyUtils.getPropertyDescriptors(type)) {
				if (descriptor.getName().equals(name)) {
					propertyDescriptor = descriptor;
					break;
				}
			}
			if (propertyDescriptor == null) {
				return null;
			}
			Method readMethod;
			if (indexed && propertyDescriptor instanceof IndexedPropertyDescriptor) {
				readMethod = ((IndexedPropertyDescriptor) propertyDescriptor).getIndexedReadMethod();
				// Only the last segment uses the write method; every earlier segment is walked
				// through its getter.
				method = write && i == names.length - 1 ? ((IndexedPropertyDescriptor) propertyDescriptor).getIndexedWriteMethod() : readMethod;
			} else {
				readMethod = propertyDescriptor.getReadMethod();
				method = write && i == names.length - 1 ? propertyDescriptor.getWriteMethod() : readMethod;
			}
			// A getter is required even when writing, since its return type gives the type for the
			// next step. A property with a setter but no getter resolves to null.
			if (readMethod == null) {
				return null;
			}
			Class<?> declaredType = GenericUtils.getActualClass(readMethod.getGenericReturnType(), type);
			// An index into a plain array property types the element: a String[] property with
			// "[0]" gives String.
			if (indexed && !(propertyDescriptor instanceof IndexedPropertyDescriptor) && declaredType.isArray()) {
				declaredType = declaredType.getComponentType();
			}
			// The last segment's value is never read. Past a null object, the walk continues by
			// declared types alone.
			object = object != null && i != names.length - 1 ? getValue(object, names[i]) : null;
			// The runtime class is preferred over the declared type, so properties of a subclass
			// are found.
			type = object != null ? object.getClass() : declaredType;
		}
		resolvedType[0] = type;
		return method;
	}
}
