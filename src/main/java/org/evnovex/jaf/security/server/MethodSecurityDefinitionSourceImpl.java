/*
 * Serves role attributes for bean methods from an in-memory cache built from the provider's
 * bean-method-role map. refresh, which afterPropertiesSet also calls once, reads the provider and
 * swaps in a newly built cache, and lookups read whichever cache is current. Attributes are
 * answered for a BeanMethod pair or for a proxy method invocation, whose proxy the registry turns
 * into a bean name. The method-and-class lookup and the all-attributes query return null.
 */
package org.evnovex.jaf.security.server;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.Validate;
import org.evnovex.jaf.lang.CollectionUtilsEx;
import org.evnovex.jaf.security.server.provider.MethodSecurityProvider;
import org.evnovex.jaf.spring.BeanNameRegistry;
import org.springframework.aop.ProxyMethodInvocation;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;

public class MethodSecurityDefinitionSourceImpl implements MethodSecurityDefinitionSource, InitializingBean {

	private BeanNameRegistry beanNameRegistry;
	
	private MethodSecurityProvider methodSecurityProvider;
	
	/**
	 * Keyed by bean name, then by method name. Replaced whole by refresh, so readers on other
	 * threads see either the old or the new cache, never a half-built one.
	 */
	private volatile Map<String, Map<String, Collection<ConfigAttribute>>> beansMethodCADs = 
			new HashMap<String, Map<String,Collection<ConfigAttribute>>>();
	
	public MethodSecurityProvider getMethodSecurityProvider() {
		return this.methodSecurityProvider;
	}
	
	public Collection<ConfigAttribute> getAttributes(final Method method, final Class<?> targetClass) {
		return null;
	}

	public Collection<ConfigAttribute> getAttributes(final Object object) throws IllegalArgumentException {
		Collection<ConfigAttribute> cad = null;
		if (object instanceof BeanMethod) {
			BeanMethod beanMethod = (BeanMethod)object;
			cad = getMethodSecurityDefinition(beanMethod.getBeanName(), beanMethod.getMethodName());
		} else if (object instanceof ProxyMethodInvocation) {
			ProxyMethodInvocation proxyMethodInvocation = (ProxyMethodInvocation)object;
			// Only the method name is used, so all overloads of a name share the same roles; a
			// proxy the registry does not know yields null.
			String beanName = beanNameRegistry.getBeanName(proxyMethodInvocation.getProxy());
			if (beanName != null) {				
				cad = getMethodSecurityDefinition(beanName, proxyMethodInvocation.getMethod().getName());
			}
		}
		return cad;
	}

	public Collection<ConfigAttribute> getAllConfigAttributes() {
		return null;
	}

	/**
	 * Accepts BeanMethod and any MethodInvocation type, though among invocations getAttributes
	 * answers only ProxyMethodInvocation.
	 */
	public boolean supports(final Class<?> clazz) {
		return BeanMethod.class.isAssignableFrom(clazz) ||
				MethodInvocation.class.isAssignableFrom(clazz);
	}
	
	public void refresh() {
		Map<String, Map<String, Set<String>>> beansMethodsRoles = methodSecurityProvider.getBeansMethodsRoles();
		// The cache is rebuilt from empty, so beans and methods dropped by the provider lose their
		// roles.
		Map<String, Map<String, Collection<ConfigAttribute>>> beansMethodCADs =
				new HashMap<String, Map<String,Collection<ConfigAttribute>>>();
		if (beansMethodsRoles != null && !beansMethodsRoles.isEmpty()) {
			for (String beanName : beansMethodsRoles.keySet()) {
				Map<String, Set<String>> beanMethodsRoles = beansMethodsRoles.get(beanName);
				Map<String, Collection<ConfigAttribute>> beanMethodCADs =
						new HashMap<String, Collection<ConfigAttribute>>();
				// The bean's map is stored before it is filled, so a bean listed with no methods
				// still appears, with an empty map that answers null for every method.
				beansMethodCADs.put(beanName, beanMethodCADs);
				for (String methodName : beanMethodsRoles.keySet()) {
					// Each role name becomes one SecurityConfig attribute. Example: roles {ROLE_A,
					// ROLE_B} give a two-element list, while an empty role set gives an empty
					// list, which the checker treats like no roles.
					beanMethodCADs.put(methodName, SecurityConfig.createList(CollectionUtilsEx.toArray(
							beanMethodsRoles.get(methodName),String.class)));
				}
			}
		}
		this.beansMethodCADs = beansMethodCADs;
	}
	
	public void afterPropertiesSet() throws Exception {
		refresh();
	}
    
	private Collection<ConfigAttribute> getMethodSecurityDefinition(final String beanName,
			final String methodName) {
		Validate.notNull(beanName);
		Validate.notNull(methodName);
		// The volatile field is read once here, so a concurrent refresh cannot mix the old bean
		// map with a new method map.
		Map<String, Collection<ConfigAttribute>> beanMethodCADs = beansMethodCADs.get(beanName);
		return beanMethodCADs != null ? beanMethodCADs.get(methodName) : null;
	}
	
	@Required
	public void setMethodSecurityProvider(final MethodSecurityProvider methodSecurityProvider) {
		this.methodSecurityProvider = methodSecurityProvider;
	}
	
	@Required
	public void setBeanNameRegistry(final BeanNameRegistry beanNameRegistry) {
		this.beanNameRegistry = beanNameRegistry;
	}
	
}
