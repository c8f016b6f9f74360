/*
 * Brings the provider's stored bean-method list in line with the beans defined in the Spring bean
 * factory. As a bean factory post-processor it captures the factory and, while autoSynchronize is
 * on, runs synchronize at once. synchronize collects, for each bean definition, the public methods
 * matching the AspectJ pointcut, sends the provider the pairs it lacks and then removes stored
 * pairs no longer found. It then runs the optional post-processor and finally refreshes the
 * definition source so its role cache reflects the changes.
 */
package org.evnovex.jaf.security.server;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.evnovex.jaf.security.server.provider.MethodSecurityProvider;
import org.evnovex.jaf.spring.AbstractTransactionalBO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.MethodMatcher;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.util.ClassUtils;

public class MethodSecuritySynchronizerImpl extends AbstractTransactionalBO implements BeanFactoryPostProcessor, 
		SecuritySynchronizer {

	private final static Logger LOGGER = LoggerFactory.getLogger(MethodSecuritySynchronizerImpl.class);
	
	/**
	 * Security interceptor definition source.
	 */
	private MethodSecurityDefinitionSource methodSecurityDefinitionSource;
	
	/**
	 * Use CGLIB or not.
	 */
	private boolean proxyTargetClass = true;
	
	/**
	 * Runs security synchronization on Spring application context refresh.
	 */
	private boolean autoSynchronize = true;
	
	/**
	 * Disables post processing hook on synchronize.
	 */
	private boolean disablePostProcessor;
	
	private SecuritySynchronizePostProcessor postProcessor;
	
	/**
	 * Set only in postProcessBeanFactory, and synchronize reads it, so a run needs the factory to
	 * have been post-processed first.
	 */
	private ConfigurableListableBeanFactory beanFactory;
	
	/**
	 * synchronize reads its method matcher before anything else, so it must be set first.
	 */
	private AspectJExpressionPointcut pointcutExpression;
	
	@Required
	public void setMethodSecurityDefinitionSource(MethodSecurityDefinitionSource methodSecurityDefinitionSource) {
		this.methodSecurityDefinitionSource = methodSecurityDefinitionSource;
	}
	
	public void setProxyTargetClass(boolean proxyTargetClass) {
		this.proxyTargetClass = proxyTargetClass;
	}
	
	public void setAutoSynchronize(boolean autoSynchronize) {
		this.autoSynchronize = autoSynchronize;
	}
	
	public void setDisablePostProcessor(boolean disablePostProcessor) {
		this.disablePostProcessor = disablePostProcessor;
	}
	
	public void setPostProcessor(SecuritySynchronizePostProcessor postProcessor) {
		this.postProcessor = postProcessor;
	}
	
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
		if (autoSynchronize) {
			getSelf(MethodSecuritySynchronizerImpl.class).synchronize();
		}
	}
	
	/**
	 * synchronized keeps two runs from interleaving their read, compare and write against the
	 * provider.
	 */
	public synchronized void synchronize() {
		LOGGER.debug("Starting synchronization");
		MethodMatcher methodMatcher = this.pointcutExpression.getMethodMatcher();
		try {
			MethodSecurityProvider methodSecurityProvider = methodSecurityDefinitionSource.getMethodSecurityProvider();
			Map<String, Set<String>> beansMethods = methodSecurityProvider.getBeansMethods();
			Map<String, Set<String>> newBeansMethods = new HashMap<String, Set<String>>();
			Map<String, Set<String>> addBeansMethods = new HashMap<String, Set<String>>();
			Set<String> skippedBeanNames = new HashSet<String>();
			LOGGER.debug("Starting phase of adding methods");
			for (String beanName : beanFactory.getBeanDefinitionNames()) {
				LOGGER.trace("Processing bean {}", beanName);
				BeanDefinition beanDefinition = beanFactory.getBeanDefinition(beanName);
				String beanClassName = beanDefinition.getBeanClassName();
				// A definition without a class name is skipped here and is also excluded from the
				// removal phase, so its stored methods survive.
				if (beanClassName == null) {
					skippedBeanNames.add(beanName);
					LOGGER.debug("Can't obtaing for {} class name -- potentially due factory method", 
							beanName);
				} else {
					// A class that cannot be loaded aborts the run through the catch below, before
					// anything is sent to the provider.
					Class<?> beanClass = Class.forName(beanClassName);
					Set<String> beanMethods = beansMethods.get(beanName);
					Set<String> newBeanMethods = new HashSet<String>();
					Set<String> addBeanMethods = null;
					Set<Class<?>> beanInterfaces = ClassUtils.getAllInterfacesForClassAsSet(beanClass);
					// getMethods yields public methods, inherited ones included, and only names
					// are kept, so overloads collapse into one entry.
					for (Method beanClassMethod : beanClass.getMethods()) {
						Class<?> beanClassMethodDeclaringClass = beanClassMethod.getDeclaringClass();
						String methodName = beanClassMethod.getName();
						// Methods declared by Object never count. Without proxyTargetClass, a
						// method must also appear on one of the class's interfaces, and the
						// pointcut must match it for this bean class.
						if (!beanClassMethodDeclaringClass.equals(Object.class) &&
								(proxyTargetClass || isInterfaceMethod(beanClassMethod, beanInterfaces)) &&
								methodMatcher.matches(beanClassMethod, beanClass)) {
							newBeanMethods.add(methodName);
							if (beanMethods == null || !beanMethods.contains(methodName)) {
								LOGGER.info("Found in bean {} new method definition {}", 
										beanName, methodName);
								// The set is created lazily, so only beans with real additions
								// reach the provider.
								if (addBeanMethods == null) {
									addBeanMethods = new HashSet<String>();
									addBeansMethods.put(beanName, addBeanMethods);
								}
								addBeanMethods.add(methodName);
							}
						} else {
							LOGGER.trace("Skipping for bean {} method {}", beanName, methodName);
						}
					}
					// Beans with no matching method are left out here, which makes the removal
					// phase drop them whole.
					if (!newBeanMethods.isEmpty()) {
						newBeansMethods.put(beanName, newBeanMethods);
					}
				}
			}
			if (!addBeansMethods.isEmpty()) {
				methodSecurityProvider.addBeansMethods(addBeansMethods);
			}
			Map<String, Set<String>> removeBeansMethods = new HashMap<String, Set<String>>();
			LOGGER.debug("Starting phase of removing methods");
			for (String beanName : beansMethods.keySet()) {
				LOGGER.trace("Processing bean {}", beanName);
				if (skippedBeanNames.contains(beanName)) {
					continue;
				}
				Set<String> newBeanMethods = newBeansMethods.get(beanName);
				// A bean with matched methods is compared method by method; otherwise the whole
				// bean is removed, signalled to the provider by a null method set.
				if (newBeanMethods != null) {
					Set<String> removeBeanMethods = null;
					// Example: stored svc -> {a, b} and the class now matches {b, c}, so the add
					// phase sent svc -> {c}, and here svc -> {a} is queued for removal.
					for (String methodName : beansMethods.get(beanName)) {
						if (!newBeanMethods.contains(methodName)) {
							LOGGER.info("Found in bean {} missed method definition {}", 
									beanName, methodName);
							if (removeBeanMethods == null) {
								removeBeanMethods = new HashSet<String>();
								removeBeansMethods.put(beanName, removeBeanMethods);
							}
							removeBeanMethods.add(methodName);
						}
					}
				} else {
					// Whole bean to remove. 
					removeBeansMethods.put(beanName, null);
				}
			}
			if (!removeBeansMethods.isEmpty()) {
				methodSecurityProvider.removeBeansMethods(removeBeansMethods);
			}
			// The post-processor runs after the provider is updated and before the refresh; it is
			// skipped when disabled or absent.
			if (!disablePostProcessor && postProcessor != null) {
				postProcessor.execute();
			}
			// Refresh comes last, so the definition source rebuilds its cache from the provider
			// after all changes.
			methodSecurityDefinitionSource.refresh();
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}
	
	public void setPointcutExpression(AspectJExpressionPointcut pointcutExpression) {
		this.pointcutExpression = pointcutExpression;
	}
	
	/**
	 * The method as found on the class names the class as its declaring class, so the interfaces
	 * are asked for the same signature.
	 */
	private static boolean isInterfaceMethod(Method method, Set<Class<?>> interfaces) {
		// Name and parameter types are compared, not the return type, and the first interface with
		// a match ends the search.
		for (Class<?> beanInterface : interfaces) {
			if (ClassUtils.hasMethod(beanInterface, method.getName(), method.getParameterTypes())) {
				return true;
			}
		}
		return false;
	}
	
}
