/*
 * Builds cglib subclasses of bean types that also implement BeanModel, and copies, compares and
 * diffs bean properties by walking JavaBeans introspection data. createBeanModel(Class, T) keeps
 * one Enhancer-made Factory and one property descriptor map per unenhanced type in a synchronized
 * static cache, then creates instances from it, each bound to its own BeanModelInterceptor. The
 * bean-argument overload first builds a model tree for reachable component properties and then
 * calls copyProperties to fill it. copyProperties, arePropertiesEqual and fillPropertiesDiff share
 * one rule: a property is a value handled through a matching getter and setter, unless it counts
 * as a component (by its ValueObject, else by not being a value type) and is not an array, in
 * which case it is walked recursively and collections are handled as a whole. Each recursive walk
 * carries a set of RefBean pairs so that a pair already visited is skipped, and any reflection
 * failure is rethrown as a RuntimeException.
 */
package org.evnovex.jaf.beans;

import java.beans.IndexedPropertyDescriptor;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.Validate;
import org.evnovex.jaf.lang.GenericUtils;
import org.evnovex.jaf.lang.LogicUtils;
import org.evnovex.jaf.lang.RefBean;
import org.evnovex.jaf.lang.StringUtilsEx;
import org.evnovex.jaf.lang.TypeUtils;
import org.evnovex.jaf.lang.annotation.ValueObject;

/**
 * Bean model utils.
 *
 * @see org.evnovex.jaf.beans.BeanModel
 */
public class BeanModelUtils
{
    /**
     * Per-type cache entry: the cglib Factory used to create new proxy instances, and the
     * introspected property descriptors keyed by property name, which is the one map handed to
     * every interceptor of that type.
     */
    private static class BeanModelData
    {
        private final Factory                        factory;
        private final Map<String, PropertyDescriptor> propertyDescriptors;

        /**
         * Validate.notNull throws for a null argument, so a cached entry always holds both parts.
         */
        public BeanModelData(Factory factory, Map<String, PropertyDescriptor> propertyDescriptors)
        {
            Validate.notNull(factory);
            Validate.notNull(propertyDescriptors);

            this.factory = factory;
            this.propertyDescriptors = propertyDescriptors;
        }

        public Factory getFactory()
        {
            return factory;
        }

        public Map<String, PropertyDescriptor> getPropertyDescriptors()
        {
            return propertyDescriptors;
        }
    }

    /**
     * Interface added to every generated subclass; getTargetBean relies on it through its
     * instanceof BeanModel check.
     */
    private static final Class<?>[]                       INTERFACES                   = {BeanModel.class};
    /**
     * Cache from unenhanced bean type to its BeanModelData; it is a plain HashMap, so every read
     * and write goes through a synchronized block on the map itself.
     */
    private static final Map<Class<?>, BeanModelData>     BEAN_MODEL_DATAS = new HashMap<Class<?>, BeanModelData>();
    /**
     * Callback used only for the instance made by enhancer.create(); it forwards each call to the
     * superclass method, so that instance behaves as the plain bean. Models returned to callers
     * get a BeanModelInterceptor through Factory.newInstance instead.
     */
    private static final MethodInterceptor                INITIAL_METHOD_INTERCEPTOR = new MethodInterceptor()
    {
        public Object intercept(Object bean, Method method, Object[] args, MethodProxy methodProxy) throws Throwable
        {
            return methodProxy.invokeSuper(bean, args);
        }
    };

    private BeanModelUtils()
    {
    }

    /**
     * Allows to create deeply copied bean model instance.
     *
     * @param bean target bean, cannot be null.
     * @return created bean model instance.
     */
    @SuppressWarnings({"unchecked"})
    public static <T> T createBeanModel(T bean)
    {
        Validate.notNull(bean);

        // The map is fresh for each call, so models are shared only within one tree: a bean
        // reached twice through this walk maps to a single model.
        T beanModel = (T) createBeanModel(bean, new HashMap<RefBean, Object>());

        // copyProperties copies into component values only when the target already holds a
        // non-null one. The models installed by the previous step are what let nested values be
        // copied rather than skipped.
        copyProperties(bean, beanModel);

        return beanModel;
    }

    /**
     * Returns the model for bean, creating it and, recursively, models for its component
     * properties; beanModels serves both as memo and as cycle guard.
     */
    private static Object createBeanModel(Object bean, Map<RefBean, Object> beanModels)
    {
        Validate.notNull(bean);
        Validate.notNull(beanModels);

        Object beanModel = null;

        RefBean beanIdentity = new RefBean(bean);

        beanModel = beanModels.get(beanIdentity);

        if (beanModel == null)
        {
            try
            {
                Class<?> beanType = bean.getClass();

                beanModel = createBeanModel(beanType);

                // Registered before the recursion so that a cycle leading back to this bean finds
                // this model instead of recursing without end.
                beanModels.put(beanIdentity, beanModel);

                // recursively create beans for all reference properties

                for (PropertyDescriptor propertyDescriptor : Introspector.getBeanInfo(beanType).getPropertyDescriptors())
                {
                    // Indexed properties are skipped, and only properties with both getter and
                    // setter are considered, since the nested model must be installed through the
                    // setter.
                    if (!(propertyDescriptor instanceof IndexedPropertyDescriptor))
                    {
                        Method propertyReadMethod = propertyDescriptor.getReadMethod();
                        Method propertyWriteMethod = propertyDescriptor.getWriteMethod();

                        if (propertyReadMethod != null && propertyWriteMethod != null)
                        {
                            Object propertyValue = propertyReadMethod.invoke(bean);

                            if (propertyValue != null)
                            {
                                // The runtime class of the value, not the declared return type,
                                // decides whether a nested model is built, so a subclass value
                                // gets a model of its own class.
                                Class<?> propertyType = propertyValue.getClass();

                                Field propertyField = null;
                                
                                try
                                {
                                    // Only fields declared directly on the bean class are found;
                                    // an inherited or absent field leaves propertyField null, and
                                    // getValueObject receives null.
                                    propertyField = beanType.getDeclaredField(propertyDescriptor.getName());
                                }
                                catch (NoSuchFieldException exception)
                                {
                                }

                                ValueObject valueObject = TypeUtils.getValueObject(propertyType, propertyReadMethod, propertyField);

                                // A property counts as a component when its ValueObject says so;
                                // without a ValueObject, it counts when its type is not a value
                                // type.
                                if (valueObject != null ? valueObject.component() : !TypeUtils.isValueType(propertyType))
                                {
                                    // Collections and types TypeUtils reports as not instantiable
                                    // get no nested model here; copyProperties later works with
                                    // whatever value the new model already holds for them.
                                    if (TypeUtils.isInstantiableType(propertyType) && !Collection.class.isAssignableFrom(propertyType))
                                    {
                                        // Installs the nested model, either new or the one already
                                        // made for that value in this walk, through the model's
                                        // own setter.
                                        propertyWriteMethod.invoke(beanModel, createBeanModel(propertyValue, beanModels));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception exception)
            {
                // Introspection and reflection failures, including exceptions thrown inside
                // getters or setters, are rethrown unchecked.
                throw new RuntimeException(exception);
            }
        }

        return beanModel;
    }

    /**
     * Allows to create new bean model instance for specified bean type.
     *
     * @param beanType bean type, cannot be {@code null}.
     * @return created bean model instance.
     */
    public static <T> T createBeanModel(Class<T> beanType)
    {
        Validate.notNull(beanType);

        return createBeanModel(beanType, (T) null);
    }

    /**
     * Allows to create bean model instance for specified bean type using specified bean as target bean.
     *
     * @param beanType   bean type, cannot be {@code null}.
     * @param targetBean target bean.
     * @return created bean model instance.
     */
    @SuppressWarnings({"unchecked"})
    public static <T> T createBeanModel(Class<T> beanType, T targetBean)
    {
        Validate.notNull(beanType);

        try
        {
            // The unenhanced type, not beanType, is both the cache key and the proxy superclass.
            Class<T> unenhancedBeanType = (Class<T>) TypeUtils.getUnenhancedType(beanType);

            T beanModel;

            // Types that already implement BeanModel are not proxied: the target bean is returned
            // as is, or a new instance is made through Class.newInstance, which needs an
            // accessible no-argument constructor. No interceptor is attached in this branch.
            if (BeanModel.class.isAssignableFrom(unenhancedBeanType))
            {
                beanModel = targetBean != null ? targetBean : unenhancedBeanType.newInstance();
            }
            else
            {
                BeanModelData beanModelData;

                // Lookup and creation of a missing entry run under one lock, so concurrent first
                // calls for a type create only one Enhancer class and one cache entry.
                synchronized (BEAN_MODEL_DATAS)
                {
                    beanModelData = BEAN_MODEL_DATAS.get(unenhancedBeanType);

                    if (beanModelData == null)
                    {
                        Enhancer enhancer = new Enhancer();

                        enhancer.setSuperclass(unenhancedBeanType);
                        enhancer.setInterfaces(INTERFACES);
                        enhancer.setCallback(INITIAL_METHOD_INTERCEPTOR);

                        // create() instantiates the generated subclass once, running the bean's
                        // constructor with the forwarding callback; this instance is kept only as
                        // the Factory for later instances.
                        Factory factory = (Factory) enhancer.create();

                        Map<String, PropertyDescriptor> propertyDescriptors = new HashMap<String, PropertyDescriptor>();

                        // Descriptors come from the unenhanced type and are keyed by property name
                        // for the interceptor's use.
                        for (PropertyDescriptor propertyDescriptor : Introspector.getBeanInfo(unenhancedBeanType).getPropertyDescriptors())
                        {
                            propertyDescriptors.put(propertyDescriptor.getName(), propertyDescriptor);
                        }

                        beanModelData = new BeanModelData(factory, propertyDescriptors);

                        BEAN_MODEL_DATAS.put(unenhancedBeanType, beanModelData);
                    }
                }

                // Each model gets its own interceptor object, while the descriptor map passed to
                // it is the single cached map shared by all models of the type.
                BeanModelInterceptor beanModelInterceptor = new BeanModelInterceptor(beanModelData.getPropertyDescriptors());

                // Factory.newInstance(Callback) creates a fresh instance of the generated subclass
                // with this interceptor as its callback, running the bean constructor again.
                beanModel = (T) beanModelData.getFactory().newInstance(beanModelInterceptor);

                // Initialization follows creation because the model itself may be the argument:
                // without a target bean, the new model is passed as its own target.
                beanModelInterceptor.initialize(targetBean != null ? targetBean : beanModel);
            }

            return beanModel;
        }
        catch (Exception exception)
        {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Allows to get target bean instance for specified bean model.
     *
     * @param beanModel bean model instance.
     * @return target bean instance.
     */
    @SuppressWarnings({"unchecked"})
    public static <T> T getTargetBean(T beanModel)
    {
        Validate.notNull(beanModel);

        // Only cglib-made models qualify: the object must implement both BeanModel and Factory, or
        // Validate.isTrue throws IllegalArgumentException.
        Validate.isTrue(beanModel instanceof BeanModel && beanModel instanceof Factory);

        // Returns the target of the first BeanModelInterceptor among the callbacks; an instance
        // without one ends in IllegalArgumentException.
        for (Callback callback : ((Factory) beanModel).getCallbacks())
        {
            if (callback instanceof BeanModelInterceptor)
            {
                return (T) ((BeanModelInterceptor) callback).getTargetBean();
            }
        }

        throw new IllegalArgumentException();
    }

    /**
     * Copies properties from source bean to destination one.
     * Reference properties are copied recursively into the existing property values of the destination bean;
     * collection contents are replaced.
     *
     * @param sourceBean source bean.
     * @param targetBean destination bean.
     */
    public static <T> void copyProperties(T sourceBean, T targetBean)
    {
        Validate.notNull(sourceBean);
        Validate.notNull(targetBean);

        // A fresh set per top-level call, so pairs remembered in one copy never affect another.
        copyProperties(sourceBean, targetBean, new HashSet<RefBean>());
    }

    /**
     * Walks the source type's readable properties and, for each one the target exposes with the
     * same getter name and return type, either sets the value or descends into it.
     */
    @SuppressWarnings({"unchecked"})
    private static <T> void copyProperties(T sourceBean, T targetBean, Set<RefBean> beansIdentities)
    {
        Validate.notNull(sourceBean);
        Validate.notNull(targetBean);
        Validate.notNull(beansIdentities);

        try
        {
            Class<T> sourceBeanType = (Class<T>) TypeUtils.getUnenhancedType(sourceBean.getClass());
            Class<T> targetBeanType = (Class<T>) TypeUtils.getUnenhancedType(targetBean.getClass());

            for (PropertyDescriptor sourcePropertyDescriptor : Introspector.getBeanInfo(sourceBeanType).getPropertyDescriptors())
            {
                Method sourcePropertyReadMethod = sourcePropertyDescriptor.getReadMethod();

                // Getters declared by Object, such as getClass, are never treated as properties.
                if (sourcePropertyReadMethod != null && !sourcePropertyReadMethod.getDeclaringClass().equals(Object.class))
                {
                    Method targetReadMethod;

                    try
                    {
                        // The getter is looked up on the unenhanced target type by name and
                        // parameter types; a missing getter, or one with a different return type,
                        // skips the property.
                        targetReadMethod = targetBeanType.getMethod(sourcePropertyReadMethod.getName(), sourcePropertyReadMethod.getParameterTypes());
                    }
                    catch (NoSuchMethodException exception)
                    {
                        targetReadMethod = null;
                    }

                    if (targetReadMethod != null && sourcePropertyReadMethod.getReturnType() == targetReadMethod.getReturnType())
                    {
                        Object sourcePropertyValue = sourcePropertyReadMethod.invoke(sourceBean);

                        // The declared return type is resolved against the source type through
                        // GenericUtils, so the resolved class rather than the raw signature
                        // decides the branch below.
                        Class<?> propertyType = GenericUtils.getActualClass(sourcePropertyReadMethod.getGenericReturnType(), sourceBeanType);
                        
                        Field sourcePropertyField = null;
                        
                        try
                        {
                            sourcePropertyField = sourceBeanType.getDeclaredField(sourcePropertyDescriptor.getName());
                        }
                        catch (NoSuchFieldException exception)
                        {
                        }

                        ValueObject valueObject = TypeUtils.getValueObject(propertyType, sourcePropertyReadMethod, sourcePropertyField);

                        // Non-components and arrays are copied by reference through the setter,
                        // null included; an array is never walked even when it counts as a
                        // component.
                        if (!(valueObject != null ? valueObject.component() : !TypeUtils.isValueType(propertyType)) || propertyType.isArray())
                        {
                            Method targetPropertyWriteMethod = null;

                            try
                            {
                                // The setter's single parameter must equal the getter's return
                                // type exactly; when no such public method exists on the target
                                // type, the property is left unchanged.
                                targetPropertyWriteMethod = targetBeanType.getMethod(
                                        "set" + StringUtilsEx.right(sourcePropertyReadMethod.getName(), sourcePropertyDescriptor.getName().length()),
                                        sourcePropertyReadMethod.getReturnType());
                            }
                            catch (NoSuchMethodException exception)
                            {
                                targetPropertyWriteMethod = null;
                            }

                            if (targetPropertyWriteMethod != null)
                            {
                                // The value is set as is, so after the copy the target refers to
                                // the same object as the source.
                                targetPropertyWriteMethod.invoke(targetBean, sourcePropertyValue);
                            }
                        }
                        else if (sourcePropertyValue != null)
                        {
                            // Component branch: a null source value leaves the target's value
                            // untouched, and a null target value is not replaced, so nothing is
                            // copied beneath it.
                            Object targetPropertyValue = targetReadMethod.invoke(targetBean);

                            if (targetPropertyValue != null)
                            {
                                // Pair of source and target values; a pair already in the set is
                                // not copied again, which ends cycles and repeated visits.
                                RefBean beansIdentity = new RefBean(sourcePropertyValue, targetPropertyValue);

                                if (!beansIdentities.contains(beansIdentity))
                                {
                                    beansIdentities.add(beansIdentity);

                                    if (sourcePropertyValue instanceof Collection)
                                    {
                                        // The target collection object is kept and its contents
                                        // are replaced with the source elements, so both then hold
                                        // the same element references; the elements themselves are
                                        // not walked.
                                        Collection<Object> targetCollection = (Collection<Object>) targetPropertyValue;

                                        targetCollection.clear();
                                        targetCollection.addAll((Collection<Object>) sourcePropertyValue);
                                    }
                                    else
                                    {
                                        // Any other component is copied into the existing target
                                        // object recursively, sharing the same set of visited
                                        // pairs.
                                        copyProperties(sourcePropertyValue, targetPropertyValue, beansIdentities);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception exception)
        {
            // Reflection failures, including exceptions thrown by getters and setters, are
            // rethrown unchecked.
            throw new RuntimeException(exception);
        }
    }

    /**
     * Allows to set properties from specified map.
     * Property names should be expression described using common nested rules.
     *
     * @param bean       bean.
     * @param properties properties map.
     * @see PropertyUtils for more information.
     */
    public static <T> void setProperties(T bean, Map<String, Object> properties)
    {
        Validate.notNull(bean);
        Validate.notNull(properties);

        try
        {
            // Entries are applied in the map's iteration order, each name being a PropertyUtils
            // expression, so nested and indexed paths are accepted. A failure stops the loop,
            // leaving earlier entries already applied.
            for (String propertyName : properties.keySet())
            {
                PropertyUtils.setProperty(bean, propertyName, properties.get(propertyName));
            }
        }
        catch (Exception exception)
        {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Allows to check properties of two beans on equality.
     * Collection property values are compared using their equals method.
     *
     * @param sourceBean source bean.
     * @param targetBean target bean.
     * @return {@code true} if all properties have equal values.
     */
    public static <T> boolean arePropertiesEqual(T sourceBean, T targetBean)
    {
        Validate.notNull(sourceBean);
        Validate.notNull(targetBean);

        // A fresh set per top-level call, so each comparison starts with no remembered pairs.
        return arePropertiesEqual(sourceBean, targetBean, new HashSet<RefBean>());
    }

    @SuppressWarnings({"unchecked"})
    private static <T> boolean arePropertiesEqual(T sourceBean, T targetBean, Set<RefBean> beansIdentities)
    {
        Validate.notNull(sourceBean);
        Validate.notNull(targetBean);
        Validate.notNull(beansIdentities);

        // The loop breaks as soon as this turns false, so it is true at the start of every
        // iteration; a property skipped by any check below therefore counts as equal.
        boolean propertiesEqual = true;

        try
        {
            Class<T> sourceBeanType = (Class<T>) TypeUtils.getUnenhancedType(sourceBean.getClass());
            Class<T> targetBeanType = (Class<T>) TypeUtils.getUnenhancedType(targetBean.getClass());

            for (PropertyDescriptor sourcePropertyDescriptor : Introspector.getBeanInfo(sourceBeanType).getPropertyDescriptors())
            {
                Method sourcePropertyReadMethod = sourcePropertyDescriptor.getReadMethod();

                if (sourcePropertyReadMethod != null && !sourcePropertyReadMethod.getDeclaringClass().equals(Object.class))
                {
                    Method targetPropertyReadMethod;

                    try
                    {
                        // Same getter matching as in copyProperties: a missing getter or a
                        // different return type leaves the property out of the comparison.
                        targetPropertyReadMethod = targetBeanType.getMethod(sourcePropertyReadMethod.getName(), sourcePropertyReadMethod.getParameterTypes());
                    }
                    catch (NoSuchMethodException exception)
                    {
                        targetPropertyReadMethod = null;
                    }

                    if (targetPropertyReadMethod != null && sourcePropertyReadMethod.getReturnType() == targetPropertyReadMethod.getReturnType())
                    {
                        Object sourcePropertyValue = sourcePropertyReadMethod.invoke(sourceBean);
                        Object targetPropertyValue = targetPropertyReadMethod.invoke(targetBean);

                        Class<?> propertyType = GenericUtils.getActualClass(sourcePropertyReadMethod.getGenericReturnType(), sourceBeanType);
                        
                        Field sourcePropertyField = null;
                        
                        try
                        {
                            sourcePropertyField = sourceBeanType.getDeclaredField(sourcePropertyDescriptor.getName());
                        }
                        catch (NoSuchFieldException exception)
                        {
                        }

                        ValueObject valueObject = TypeUtils.getValueObject(propertyType, sourcePropertyReadMethod, sourcePropertyField);

                        // Value and array properties are compared only when the source has a
                        // setter and the target has the matching setter; read-only properties
                        // never change the result.
                        if (!(valueObject != null ? valueObject.component() : !TypeUtils.isValueType(propertyType)) || propertyType.isArray())
                        {
                            if (sourcePropertyDescriptor.getWriteMethod() != null)
                            {
                                Method targetPropertyWriteMethod = null;

                                try
                                {
                                    targetPropertyWriteMethod = targetBeanType.getMethod(
                                            "set" + StringUtilsEx.right(sourcePropertyReadMethod.getName(), sourcePropertyDescriptor.getName().length()),
                                            sourcePropertyReadMethod.getReturnType());
                                }
                                catch (NoSuchMethodException exception)
                                {
                                    targetPropertyWriteMethod = null;
                                }

                                if (targetPropertyWriteMethod != null)
                                {
                                    propertiesEqual = LogicUtils.areEqual(sourcePropertyValue, targetPropertyValue);
                                }
                            }
                        }
                        else if (sourcePropertyValue != null && targetPropertyValue != null)
                        {
                            // A pair already in the set counts as equal here, so a cycle back to a
                            // pair being compared does not recurse again.
                            RefBean beansIdentity = new RefBean(sourcePropertyValue, targetPropertyValue);

                            if (!beansIdentities.contains(beansIdentity))
                            {
                                beansIdentities.add(beansIdentity);

                                if (sourcePropertyValue instanceof Collection)
                                {
                                    // Collections are compared as a whole by the source
                                    // collection's equals, so element order counts or not as that
                                    // collection type defines.
                                    propertiesEqual = sourcePropertyValue.equals(targetPropertyValue);
                                }
                                else
                                {
                                    // Other components compare recursively, and their result
                                    // becomes this property's result.
                                    propertiesEqual = arePropertiesEqual(sourcePropertyValue, targetPropertyValue, beansIdentities);
                                }
                            }
                        }
                        else
                        {
                            // A null component equals only a null one.
                            propertiesEqual = sourcePropertyValue == targetPropertyValue;
                        }
                    }
                }

                // Stops at the first unequal property, returning false without reading the rest.
                if (!propertiesEqual)
                {
                    break;
                }
            }
        }
        catch (Exception exception)
        {
            throw new RuntimeException(exception);
        }

        return propertiesEqual;
    }

    /**
     * Creates changed properties diff.
     *
     * @param initialBean initial bean.
     * @param changedBean changed bean.
     * @return properties diff.
     */
    public static <T> Map<String, Object> getPropertiesDiff(T initialBean, T changedBean)
    {
        Validate.notNull(initialBean);
        Validate.notNull(changedBean);

        // Keys are property paths from the top bean; values are taken from the changed bean.
        Map<String, Object> propertiesDiff = new HashMap<String, Object>();

        fillPropertiesDiff(initialBean, changedBean, propertiesDiff, new HashSet<RefBean>(), null);

        return propertiesDiff;
    }

    @SuppressWarnings({"unchecked"})
    private static <T> void fillPropertiesDiff(T initialBean, T changedBean, Map<String, Object> propertiesDiff, Set<RefBean> beansIdentities, String parentPropertyName)
    {
        Validate.notNull(initialBean);
        Validate.notNull(changedBean);
        Validate.notNull(propertiesDiff);
        Validate.notNull(beansIdentities);

        try
        {
            Class<T> initialBeanType = (Class<T>) TypeUtils.getUnenhancedType(initialBean.getClass());
            Class<T> changedBeanType = (Class<T>) TypeUtils.getUnenhancedType(changedBean.getClass());

            for (PropertyDescriptor initialPropertyDescriptor : Introspector.getBeanInfo(initialBeanType).getPropertyDescriptors())
            {
                Method initialPropertyReadMethod = initialPropertyDescriptor.getReadMethod();

                if (initialPropertyReadMethod != null && !initialPropertyReadMethod.getDeclaringClass().equals(Object.class))
                {
                    Method changedPropertyReadMethod;

                    try
                    {
                        changedPropertyReadMethod = changedBeanType.getMethod(initialPropertyReadMethod.getName(), initialPropertyReadMethod.getParameterTypes());
                    }
                    catch (NoSuchMethodException exception)
                    {
                        changedPropertyReadMethod = null;
                    }

                    if (changedPropertyReadMethod != null && initialPropertyReadMethod.getReturnType() == changedPropertyReadMethod.getReturnType())
                    {
                        String propertyName = initialPropertyDescriptor.getName();
                        // The parent path and this name are joined with
                        // BeanConstants.PROPERTY_NAME_DELIMITER; at the top level the parent is
                        // null and the name stands alone. For example, property city reached
                        // through address becomes address, the delimiter, then city.
                        String fullPropertyName = (parentPropertyName != null ? parentPropertyName + BeanConstants.PROPERTY_NAME_DELIMITER : "") + propertyName;

                        Object initialPropertyValue = initialPropertyReadMethod.invoke(initialBean);
                        Object changedPropertyValue = changedPropertyReadMethod.invoke(changedBean);

                        Class<?> propertyType = GenericUtils.getActualClass(initialPropertyReadMethod.getGenericReturnType(), initialBeanType);
                        
                        Field initialPropertyField = null;
                        
                        try
                        {
                            initialPropertyField = initialBeanType.getDeclaredField(propertyName);
                        }
                        catch (NoSuchFieldException exception)
                        {
                        }

                        ValueObject valueObject = TypeUtils.getValueObject(propertyType, initialPropertyReadMethod, initialPropertyField);

                        // Value and array properties are recorded only when the initial type has a
                        // setter and the changed type has the matching one, and only when
                        // LogicUtils reports the two values unequal.
                        if (!(valueObject != null ? valueObject.component() : !TypeUtils.isValueType(propertyType)) || propertyType.isArray())
                        {
                            if (initialPropertyDescriptor.getWriteMethod() != null)
                            {
                                Method changedPropertyWriteMethod = null;

                                try
                                {
                                    changedPropertyWriteMethod = changedBeanType.getMethod(
                                            "set" + StringUtilsEx.right(initialPropertyReadMethod.getName(), propertyName.length()),
                                            initialPropertyReadMethod.getReturnType());
                                }
                                catch (NoSuchMethodException exception)
                                {
                                    changedPropertyWriteMethod = null;
                                }

                                if (changedPropertyWriteMethod != null)
                                {
                                    if (!LogicUtils.areEqual(initialPropertyValue, changedPropertyValue))
                                    {
                                        // The changed value is stored under the full path, not the
                                        // initial one.
                                        propertiesDiff.put(fullPropertyName, changedPropertyValue);
                                    }
                                }
                            }
                        }
                        else if (initialPropertyValue != null && changedPropertyValue != null)
                        {
                            // Reached only when both component values are non-null; if either is
                            // null, neither the property nor anything beneath it appears in the
                            // diff.
                            RefBean beansIdentity = new RefBean(initialPropertyValue, changedPropertyValue);

                            if (!beansIdentities.contains(beansIdentity))
                            {
                                beansIdentities.add(beansIdentity);

                                // Collections give no diff entries at all; other components are
                                // walked with this property's full name as their parent path.
                                if (!(initialPropertyValue instanceof Collection))
                                {
                                    fillPropertiesDiff(initialPropertyValue, changedPropertyValue, propertiesDiff, beansIdentities, fullPropertyName);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception exception)
        {
            // Reflection failures, including exceptions thrown by getters, are rethrown unchecked,
            // and entries already put into the diff map stay there.
            throw new RuntimeException(exception);
        }
    }
}
