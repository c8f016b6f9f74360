package org.evnovex.jaf.spring;

import org.apache.commons.lang.Validate;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanNameAware;

/**
 * Base of beans whose methods call their own transactional methods: such calls must go through
 * the bean as the container hands it out (its proxy), not through {@code this}.
 */
public abstract class AbstractTransactionalBO implements BeanFactoryAware, BeanNameAware {

	private BeanFactory beanFactory;

	private String beanName;

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

	@Override
	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	/**
	 * @return this bean as the container hands it out.
	 */
	protected Object getSelf() {
		return getSelf(Object.class);
	}

	/**
	 * @param type
	 *            a type the bean (or its proxy) has.
	 * @return this bean as the container hands it out, or {@code this} outside a container.
	 */
	protected <T> T getSelf(Class<T> type) {
		Validate.notNull(type);
		// Outside a container both fields stay null, so calls on the result bypass any proxy and
		// its transactions. A type that the proxy lacks throws ClassCastException.
		return type.cast(((beanFactory != null) && (beanName != null)) ? beanFactory.getBean(beanName) : this);
	}
}
