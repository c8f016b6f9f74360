/*
 * Static helpers over commons-beanutils. getCopy duplicates an object by serialization, by cloning
 * or by property copy, or else returns it as is. The other methods follow dotted property paths to
 * give a property's type, descriptor, value or writability. The instance-based methods walk real
 * values for every segment but the last, while getPropertyType and getPropertyDescriptor walk
 * declared read-method types from a class, one segment per recursion. Failures in getCopy and in
 * the instance-based methods come out as RuntimeException.
 */
package org.evnovex.jaf.beans;

import java.beans.IndexedPropertyDescriptor;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.Validate;
import org.evnovex.jaf.lang.GenericUtils;
import org.evnovex.jaf.lang.TypeUtils;
import org.springframework.core.ResolvableType;
import org.springframework.util.ReflectionUtils;

public class BeanUtilsEx
	extends BeanUtils
{
	private BeanUtilsEx()
	{
	}

	@SuppressWarnings("unchecked")
	public static <T> T getCopy(T orig)
	{
		T copy = null;

		if (orig != null)
		{
			try
			{
				// Serializable is tested first, so an object that is also Cloneable gets the
				// serialization copy, which also copies the serializable objects it references.
				if (orig instanceof Serializable)
				{
					// copy by Java Serialization
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(baos);
					try
					{
						oos.writeObject(orig);
					}
					finally
					{
						// Closing flushes the stream's buffered block data into baos, so it must
						// come before toByteArray or the copied bytes could be incomplete.
						oos.close();
					}
					ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()));
					try
					{
						copy = (T)ois.readObject();
					}
					finally
					{
						ois.close();
					}
				}
				else
				{
					Class<T> type = (Class<T>)orig.getClass();
					if (orig instanceof Cloneable)
					{
						// copy by Java Object Cloning; a clone method left protected is made accessible
						Method cloneMethod = ReflectionUtils.findMethod(type, "clone");
						ReflectionUtils.makeAccessible(cloneMethod);
						copy = (T)cloneMethod.invoke(orig, (Object[])null);
					}
					else
					{
						// For objects that are neither serializable nor cloneable, cloneBean
						// builds a new instance and copies its properties when TypeUtils accepts
						// the type; otherwise the original is returned, so caller and source share
						// one object.
						if (TypeUtils.isInstantiableType(type))
						{
							// copy by BeanUtils
							copy = (T)cloneBean(orig);
						}
						else
						{
							copy = orig;
						}
					}
				}
			}
			catch (Exception exception)
			{
				throw new RuntimeException(exception);
			}
		}

		return copy;
	}

	/**
	 * The segments before the last are read as real values, and the last is looked up on the
	 * runtime class of the value reached. For example, "address.city" calls getAddress and then
	 * finds city's read method on that result. A null partway gives null, and an empty path fails
	 * in nextToken and comes out as RuntimeException.
	 */
	public static Class<?> getDeclaredPropertyType(final Object bean, final String propertyName)
	{
		Validate.notNull(bean);
		Validate.notNull(propertyName);

		Class<?> propertyType = null;
		try
		{
			StringTokenizer propertyNameTokenizer = new StringTokenizer(propertyName, String.valueOf(BeanConstants.PROPERTY_NAME_DELIMITER));
			Object nestedBean = bean;
			String nestedPropertyName = propertyNameTokenizer.nextToken();
			try
			{
				while (propertyNameTokenizer.hasMoreTokens())
				{
					nestedBean = PropertyUtils.getProperty(nestedBean, nestedPropertyName);
					// A null link ends the walk, and nestedBean stays null, so the lookup below is
					// skipped and null is returned.
					if (nestedBean == null)
					{
						break;
					}
					nestedPropertyName = propertyNameTokenizer.nextToken();
				}
				if (nestedBean != null)
				{
					// A segment ending in the right-bracket constant is indexed, and only the text
					// before its last left-bracket constant names the descriptor.
					boolean indexedProperty = nestedPropertyName.endsWith(String.valueOf(BeanConstants.INDEXED_PROPERTY_RIGHT_BRACKET));
					PropertyDescriptor propertyDescriptor = PropertyUtils.getPropertyDescriptor
						(nestedBean, !indexedProperty ? nestedPropertyName : nestedPropertyName.substring(0, nestedPropertyName.lastIndexOf(BeanConstants.INDEXED_PROPERTY_LEFT_BRACKET)));
					// A last segment the bean does not have (or cannot read) gives null. An indexed
					// segment on a plain list or array getter gives the element type of its value.
					boolean plainIndexedProperty = indexedProperty && !(propertyDescriptor instanceof IndexedPropertyDescriptor);
					// An IndexedPropertyDescriptor supplies the indexed getter, which returns one
					// element; otherwise the ordinary getter is used.
					Method propertyReadMethod = propertyDescriptor == null ? null : !indexedProperty || plainIndexedProperty ? propertyDescriptor.getReadMethod() : ((IndexedPropertyDescriptor)propertyDescriptor).getIndexedReadMethod();
					// getNested(2) takes the level below the returned type, such as String for
					// List<String>; if that level cannot be resolved, Object.class is returned.
					propertyType = propertyReadMethod == null ? null : plainIndexedProperty
						? ResolvableType.forMethodReturnType(propertyReadMethod, nestedBean.getClass()).getNested(2).resolve(Object.class)
						: GenericUtils.getActualClass(propertyReadMethod.getGenericReturnType(), nestedBean.getClass());
				}
			}
			catch (NoSuchMethodException exception)
			{
				// nestedPropertyName is the segment that failed, and the outer catch wraps this
				// exception in RuntimeException.
				throw new Exception(String.format("There is no property with name '%s' on bean with type '%s'", nestedPropertyName, nestedBean.getClass().getName()));
			}
		}
		catch (Exception exception)
		{
			throw new RuntimeException(exception);
		}
		return propertyType;
	}

	/**
	 * No instance is needed. The text before the first delimiter is matched verbatim against
	 * descriptor names, and the rest of the path recurses on the read method's return type as
	 * given by GenericUtils.getActualClass. A missing name at any level gives null.
	 */
	public static Class<?> getPropertyType(final Class<?> beanType, final String propertyName)
	{
		Validate.notNull(beanType);
		Validate.notNull(propertyName);

		int nestedPropertyNameIndex = propertyName.indexOf(BeanConstants.PROPERTY_NAME_DELIMITER);
		String basePropertyName = nestedPropertyNameIndex != -1 ? propertyName.substring(0, nestedPropertyNameIndex) : propertyName;
		for (PropertyDescriptor propertyDescriptor : PropertyUtils.getPropertyDescriptors(beanType))
		{
			// A write-only property has no type to read, so it counts as no match.
			if (propertyDescriptor.getName().equals(basePropertyName) && propertyDescriptor.getReadMethod() != null)
			{
				Class<?> propertyType = GenericUtils.getActualClass(propertyDescriptor.getReadMethod().getGenericReturnType(), beanType);
				return nestedPropertyNameIndex != -1 ? getPropertyType(propertyType, propertyName.substring(nestedPropertyNameIndex + 1)) : propertyType;
			}
		}

		return null;
	}

	public static PropertyDescriptor getPropertyDescriptor(final Class<?> beanType, final String propertyName)
	{
		Validate.notNull(beanType);
		Validate.notNull(propertyName);

		int nestedPropertyNameIndex = propertyName.indexOf(BeanConstants.PROPERTY_NAME_DELIMITER);
		String basePropertyName = nestedPropertyNameIndex != -1 ? propertyName.substring(0, nestedPropertyNameIndex) : propertyName;
		for (PropertyDescriptor propertyDescriptor : PropertyUtils.getPropertyDescriptors(beanType))
		{
			// Unlike getPropertyType, the last segment's descriptor is returned even without a
			// read method.
			if (propertyDescriptor.getName().equals(basePropertyName))
			{
				// A write-only property cannot be walked through.
				return nestedPropertyNameIndex != -1 ? propertyDescriptor.getReadMethod() == null ? null :
					getPropertyDescriptor(GenericUtils.getActualClass(propertyDescriptor.getReadMethod().getGenericReturnType(), beanType),
						propertyName.substring(nestedPropertyNameIndex + 1)) :
					propertyDescriptor;
			}
		}

		return null;
	}

	/**
	 * Calls PropertyUtils.getProperty once per segment on the previous result. The cast to T is
	 * unchecked, so a wrong target type fails with ClassCastException at the caller rather than
	 * here.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getPropertyValue(final Object bean, final String propertyName)
	{
		Validate.notNull(bean);
		Validate.notNull(propertyName);

		T propertyValue;
		try
		{
			StringTokenizer propertyNameTokenizer = new StringTokenizer(propertyName, String.valueOf(BeanConstants.PROPERTY_NAME_DELIMITER));
			Object nestedBean = bean;
			String nestedPropertyName = propertyNameTokenizer.nextToken();
			while (propertyNameTokenizer.hasMoreTokens())
			{
				nestedBean = PropertyUtils.getProperty(nestedBean, nestedPropertyName);
				nestedPropertyName = propertyNameTokenizer.nextToken();
			}
			propertyValue = (T)PropertyUtils.getProperty(nestedBean, nestedPropertyName);
		}
		catch (Exception exception)
		{
			throw new RuntimeException(exception);
		}
		return propertyValue;
	}

	/**
	 * Walks the path the same way as getPropertyValue, then asks PropertyUtils whether the last
	 * segment is writable on the bean reached.
	 */
	public static boolean isWritableProperty(final Object bean, final String propertyName)
	{
		Validate.notNull(bean);
		Validate.notNull(propertyName);

		try
		{
			StringTokenizer propertyNameTokenizer = new StringTokenizer(propertyName, String.valueOf(BeanConstants.PROPERTY_NAME_DELIMITER));
			Object nestedBean = bean;
			String nestedPropertyName = propertyNameTokenizer.nextToken();
			while (propertyNameTokenizer.hasMoreTokens())
			{
				nestedBean = PropertyUtils.getProperty(nestedBean, nestedPropertyName);
				nestedPropertyName = propertyNameTokenizer.nextToken();
			}
			return PropertyUtils.isWriteable(nestedBean, nestedPropertyName);
		}
		catch (Exception exception)
		{
			throw new RuntimeException(exception);
		}
	}
}
