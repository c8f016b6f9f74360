package org.evnovex.jaf.example;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.app.BaseAppContext;
import org.springframework.beans.factory.BeanFactory;

/**
 * Hands each call of the example's application service to the Spring bean serving the method's
 * interface, the bean as the context hands it out (so through its security and transaction
 * proxies). The call runs with the server's application context current, as it would on a server;
 * the caller's context (the client's) is current again afterwards.
 */
public final class ExampleAppServiceHandler implements InvocationHandler {

    private final BeanFactory beanFactory;

    private final BaseAppContext serverAppContext;

    private ExampleAppServiceHandler(BeanFactory beanFactory, BaseAppContext serverAppContext) {
        Validate.notNull(beanFactory);
        Validate.notNull(serverAppContext);

        this.beanFactory = beanFactory;
        this.serverAppContext = serverAppContext;
    }

    /**
     * Makes the application service over the beans of the given context.
     *
     * @param beanFactory the example's Spring context
     * @param serverAppContext the context current while a service method runs
     */
    public static ExampleAppService newAppService(BeanFactory beanFactory, BaseAppContext serverAppContext) {
        // A JDK proxy over the interface alone: each of its methods, and Object's, comes to
        // invoke.
        return (ExampleAppService) Proxy.newProxyInstance(ExampleAppService.class.getClassLoader(),
            new Class<?>[] { ExampleAppService.class }, new ExampleAppServiceHandler(beanFactory, serverAppContext));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Object's methods are answered here: there is no bean to hand them to.
        if (method.getDeclaringClass() == Object.class) {
            // equals, hashCode and toString of the service object itself
            if ("equals".equals(method.getName())) {
                // Equal only to this very proxy.
                return proxy == args[0];
            }
            return "hashCode".equals(method.getName()) ? System.identityHashCode(proxy) : "ExampleAppService";
        }
        // The bean is looked up by the method's declaring interface, so the context needs exactly
        // one bean of each of ExampleAppService's superinterfaces.
        Object service = beanFactory.getBean(method.getDeclaringClass());
        BaseAppContext callerAppContext = BaseAppContext.getBaseCurrent();
        // The caller's context is saved just before, so it can be restored.
        BaseAppContext.setCurrent(serverAppContext);
        try {
            return method.invoke(service, args);
        } catch (InvocationTargetException exception) {
            // The caller gets the service's own exception, not the reflection wrapper.
            throw exception.getCause();
        } finally {
            // Restored in finally, so a failing call still leaves the caller's context current.
            BaseAppContext.setCurrent(callerAppContext);
        }
    }
}
