package org.evnovex.jaf.spring;

import java.util.IdentityHashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Knows the name of each bean the container creates, both of the bean itself and of the proxy
 * that wraps it. Being unordered, it runs after the ordered post-processors that create proxies.
 */
public class BeanNameRegistry implements BeanPostProcessor {

	/**
	 * Keyed by identity, so a bean and its proxy, or beans whose equals calls them equal, get
	 * separate entries.
	 */
	private final Map<Object, String> beanNames = new IdentityHashMap<Object, String>();

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		register(bean, beanName);
		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		// By now the bean may be a proxy made by an earlier post-processor, so both the bean and
		// its proxy end up under one name.
		register(bean, beanName);
		return bean;
	}

	/**
	 * @param bean
	 *            a bean or its proxy.
	 * @return the bean's name, or null when the bean is unknown.
	 */
	public String getBeanName(Object bean) {
		synchronized (beanNames) {
			return beanNames.get(bean);
		}
	}

	private void register(Object bean, String beanName) {
		if ((bean != null) && (beanName != null)) {
			synchronized (beanNames) {
				beanNames.put(bean, beanName);
			}
		}
	}
}
