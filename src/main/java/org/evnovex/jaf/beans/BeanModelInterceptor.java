/*
 * Intercepts every call on a cglib proxy so the proxy behaves as an observable bean. Until
 * initialize supplies a target, calls run the proxy's own superclass code. Afterwards the four
 * listener add/remove signatures are served by a PropertyChangeSupport whose event source is the
 * target, and a setter whose property has a public reader has its old value read, the call made,
 * and then a change event fired. Other calls pass to the target, or to the superclass when the
 * proxy is its own target.
 */
package org.evnovex.jaf.beans;

import java.beans.IndexedPropertyDescriptor;
import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang.Validate;

class BeanModelInterceptor implements MethodInterceptor {
    private static final String ADDPROPERTYCHANGELISTENER_METHOD_NAME =
        "addPropertyChangeListener";

    private static final String REMOVEPROPERTYCHANGELISTENER_METHOD_NAME =
        "removePropertyChangeListener";

    private static final String SETTER_METHOD_PREFIX = "set";

    /**
     * Descriptors keyed by property name, matched against Introspector.decapitalize of the setter
     * name without its prefix; only read through get here.
     */
    private final Map<String, PropertyDescriptor> propertyDescriptors;

    private Object targetBean;

    private PropertyChangeSupport propertyChangeSupport;

    public BeanModelInterceptor(Map<String, PropertyDescriptor> propertyDescriptors) {
        Validate.notNull(propertyDescriptors);

        this.propertyDescriptors = propertyDescriptors;
    }

    /**
     * One-shot: a second call throws IllegalStateException, so the target and the change support,
     * created with the target as event source, stay fixed.
     */
    public void initialize(Object targetBean) {
        Validate.notNull(targetBean);
        if (this.targetBean != null) {
            throw new IllegalStateException();
        }

        this.targetBean = targetBean;

        this.propertyChangeSupport = new PropertyChangeSupport(targetBean);
    }

    public Object getTargetBean() {
        return targetBean;
    }

    public Object intercept(Object bean, Method method, Object[] args, MethodProxy methodProxy)
        throws Throwable {

        Object returnValue;

        if (this.targetBean != null) {
            String methodName = method.getName();

            Class<?>[] parameterTypes = method.getParameterTypes();
            int parametersCount = parameterTypes.length;

            // Listener registration is handled by the interceptor's own change support
            if ((methodName.equals(ADDPROPERTYCHANGELISTENER_METHOD_NAME) ||
                methodName.equals(REMOVEPROPERTYCHANGELISTENER_METHOD_NAME)) &&
                ((parametersCount == 1 &&
                parameterTypes[0].equals(PropertyChangeListener.class)) ||
                (parametersCount == 2 &&
                parameterTypes[0].equals(String.class) &&
                parameterTypes[1].equals(PropertyChangeListener.class)))) {

                // Parameter count picks the all-properties or the named-property variant; these
                // calls never reach the target or superclass, so listeners live only in this
                // interceptor.
                if (methodName.equals(ADDPROPERTYCHANGELISTENER_METHOD_NAME)) {
                    if (parametersCount == 1) {
                        this.propertyChangeSupport.addPropertyChangeListener(
                            (PropertyChangeListener)args[0]);
                    }
                    else {
                        this.propertyChangeSupport.addPropertyChangeListener(
                            (String)args[0], (PropertyChangeListener)args[1]);
                    }
                }
                else {
                    if (parametersCount == 1) {
                        this.propertyChangeSupport.removePropertyChangeListener(
                            (PropertyChangeListener)args[0]);
                    }
                    else {
                        this.propertyChangeSupport.removePropertyChangeListener(
                            (String)args[0], (PropertyChangeListener)args[1]);
                    }
                }

                returnValue = null;
            }
            else {
                // Setters (plain or indexed) with a public reader fire change events
                PropertyDescriptor propertyDescriptor =
                    methodName.startsWith(SETTER_METHOD_PREFIX) && (parametersCount == 1 ||
                    (parametersCount == 2 && parameterTypes[0].equals(int.class))) ?

                    this.propertyDescriptors.get(Introspector.decapitalize(
                    methodName.substring(SETTER_METHOD_PREFIX.length()))) : null;

                // Example: setName(x) looks up name and uses getName; setItem(2, x) uses the
                // indexed reader only if the descriptor is an IndexedPropertyDescriptor. Dropping
                // the descriptor when there is no public reader means the setter still runs but no
                // event fires.
                Method readerMethod = null;
                if (propertyDescriptor != null) {
                    if (parametersCount == 1) {
                        readerMethod = propertyDescriptor.getReadMethod();
                    }
                    else if (propertyDescriptor instanceof IndexedPropertyDescriptor) {
                        readerMethod = ((IndexedPropertyDescriptor)propertyDescriptor).
                            getIndexedReadMethod();
                    }

                    if (readerMethod == null ||
                        !Modifier.isPublic(readerMethod.getModifiers())) {

                        propertyDescriptor = null;
                        readerMethod = null;
                    }
                }

                // The old value must be read before the setter runs; the indexed form passes the
                // index args[0] to the reader.
                Object oldValue = null;
                if (readerMethod != null) {
                    oldValue = parametersCount == 1 ? readerMethod.invoke(this.targetBean, (Object[])null) :
                        readerMethod.invoke(this.targetBean, args[0]);
                }

                // Distinct target: equals(Object) compares the proxy itself by identity, since
                // forwarding it would compare the target with the argument. Every other method is
                // invoked reflectively on the target.
                if (bean != this.targetBean) {
                    if (methodName.equals("equals") &&
                        parameterTypes.length == 1 &&
                        parameterTypes[0].equals(Object.class)) {

                        returnValue = (bean == args[0]);
                    }
                    else {
                        returnValue = method.invoke(this.targetBean, args);
                    }
                }
                else {
                    // The proxy is its own target, so the superclass implementation runs on it
                    // directly.
                    returnValue = methodProxy.invokeSuper(bean, args);
                }

                // The new value is the argument, not re-read; PropertyChangeSupport skips the
                // event when old and new values are equal and non-null.
                if (propertyDescriptor != null) {
                    String propertyName = propertyDescriptor.getName();
                    if (parametersCount == 1) {
                        this.propertyChangeSupport.firePropertyChange(propertyName, oldValue, args[0]);
                    }
                    else {
                        this.propertyChangeSupport.fireIndexedPropertyChange(propertyName,
                            ((Integer)args[0]).intValue(), oldValue, args[1]);
                    }
                }
            }
        }
        else {
            // Not yet initialized: nothing is intercepted, including listener methods and setters.
            returnValue = methodProxy.invokeSuper(bean, args);
        }

        return returnValue;
    }
}
