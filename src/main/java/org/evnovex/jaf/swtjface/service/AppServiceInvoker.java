package org.evnovex.jaf.swtjface.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.Validate;
import org.evnovex.jaf.app.BaseAppContext;
import org.evnovex.jaf.app.BaseClientAppContext;

/**
 * Calls methods of the current application service ({@link BaseClientAppContext#getCurrentAppService()})
 * by name, the way the grids and dialogs reach the server.
 */
public final class AppServiceInvoker {

	private AppServiceInvoker() {
	}

	/**
	 * The current application service.
	 * 
	 * @throws IllegalStateException if no client application context with a service is current.
	 */
	public static Object getAppService() {
		// Tells apart a missing client context from a context without a service.
		if (BaseAppContext.getCurrent(BaseClientAppContext.class) == null) {
			throw new IllegalStateException("No client application context is current");
		}
		Object appService = BaseClientAppContext.getCurrentAppService();
		if (appService == null) {
			throw new IllegalStateException("The current client application context has no application service");
		}
		return appService;
	}

	/**
	 * Tells if the application service has a public method of that name taking that many
	 * arguments.
	 */
	public static boolean hasMethod(String methodName, int argumentsCount) {
		Validate.notNull(methodName);
		// Checks only the name and the argument count, not the types, so invoke may still find no
		// match.
		for (Method method : getMethods(getAppService().getClass())) {
			if (method.getName().equals(methodName) && method.getParameterTypes().length == argumentsCount) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Calls the application service's method of that name whose parameters take the arguments.
	 * Exceptions thrown by the method pass through unchanged when unchecked.
	 * 
	 * @throws IllegalArgumentException if the service has no such method.
	 */
	public static Object invoke(String methodName, Object... arguments) {
		Validate.notNull(methodName);
		Validate.notNull(arguments);
		Object appService = getAppService();
		// The first match in getMethods order wins. Overloads with the same count are chosen by
		// that order, not by the most specific type.
		Method method = findMethod(appService.getClass(), methodName, arguments);
		if (method == null) {
			throw new IllegalArgumentException(String.format("The application service %s has no method %s taking %d arguments",
					appService.getClass().getName(), methodName, arguments.length));
		}
		try {
			return method.invoke(appService, arguments);
		} catch (InvocationTargetException exception) {
			Throwable cause = exception.getCause();
			// Service exceptions reach callers as thrown: unchecked ones and errors unwrapped,
			// checked ones wrapped.
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException exception) {
			throw new RuntimeException(exception);
		}
	}

	private static Method findMethod(Class<?> serviceType, String methodName, Object[] arguments) {
		for (Method method : getMethods(serviceType)) {
			Class<?>[] parameterTypes = method.getParameterTypes();
			if (method.getName().equals(methodName) && parameterTypes.length == arguments.length) {
				boolean matches = true;
				for (int i = 0; i != arguments.length && matches; i++) {
					// Arguments arrive boxed, so a primitive parameter is matched against its
					// wrapper. A long parameter accepts a Long but not an Integer.
					Class<?> parameterType = parameterTypes[i].isPrimitive() ? ClassUtils.primitiveToWrapper(parameterTypes[i]) : parameterTypes[i];
					// Null fits any reference parameter but never a primitive one.
					matches = arguments[i] == null ? !parameterTypes[i].isPrimitive() : parameterType.isInstance(arguments[i]);
				}
				if (matches) {
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * The methods of the public interfaces first, so that services of non-public classes (such as
	 * proxies) can be called, then the public methods of public classes.
	 */
	@SuppressWarnings("unchecked")
	private static List<Method> getMethods(Class<?> serviceType) {
		List<Method> methods = new ArrayList<Method>();
		// Also takes the interfaces of superclasses, so a method may be listed again below for the
		// class; the first match is used either way.
		for (Class<?> interfaceType : (List<Class<?>>) ClassUtils.getAllInterfaces(serviceType)) {
			if (Modifier.isPublic(interfaceType.getModifiers())) {
				for (Method method : interfaceType.getMethods()) {
					methods.add(method);
				}
			}
		}
		for (Method method : serviceType.getMethods()) {
			// Methods declared in non-public classes are skipped, since invoking them through
			// reflection would fail with IllegalAccessException.
			if (Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
				methods.add(method);
			}
		}
		return methods;
	}
}
