/*
 * Answers which bean methods the current security context may call, without calling them. Each
 * query gets the metadata source from the interceptor and looks up the role attributes of a
 * bean-method pair. It passes those attributes, with the current Authentication, to the
 * interceptor's access decision manager, and an AccessDeniedException becomes false. Before
 * deciding, a token that is unauthenticated, or any token when always-reauthenticate is set, goes
 * back through the authentication manager. Pairs without attributes are answered from the
 * reject-public-invocations flag.
 */
package org.evnovex.jaf.security.server;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityMetadataSource;
import org.springframework.security.access.intercept.AbstractSecurityInterceptor;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;

public class MethodSecurityCheckerImpl implements MethodSecurityChecker {
   
	/**
	 * Supplies the metadata source, the authentication and access decision managers and the two
	 * flags that every query reads, so it must be set before any call.
	 */
	private AbstractSecurityInterceptor securityInterceptor;
	
	@Required
	public void setSecurityInterceptor(final AbstractSecurityInterceptor securityInterceptor) {
		this.securityInterceptor = securityInterceptor;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Boolean>> getBeansMethodsAccessibilities() {
		// Stays null when the source does not support BeanMethod or is not a
		// MethodSecurityDefinitionSource, because only that interface exposes the list of known
		// bean methods.
		Map<String, Map<String, Boolean>> beansMethodsAccessibilities = null;
		SecurityMetadataSource objectDefinitionSource = securityInterceptor.obtainSecurityMetadataSource();
		if (objectDefinitionSource.supports(BeanMethod.class) &&
				objectDefinitionSource instanceof MethodSecurityDefinitionSource) {
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			// With no Authentication in the context, re-authentication is skipped, and every
			// method that has roles comes out false.
			if (authentication != null && (!authentication.isAuthenticated() || securityInterceptor.isAlwaysReauthenticate())) {
				try {
					// The re-authenticated token replaces the one in the context, so later checks
					// on this thread use it.
					authentication = securityInterceptor.getAuthenticationManager().authenticate(authentication);
					SecurityContextHolder.getContext().setAuthentication(authentication);
				} catch (AuthenticationException exception) {
					// When authentication fails, the existing token is flagged unauthenticated, so
					// every role-protected method in this result is false, while public ones still
					// follow the reject flag.
					authentication.setAuthenticated(false);
				}
			}
			// Only pairs the provider already knows are reported; a null or empty map gives an
			// empty result, not null.
			Map<String, Set<String>> beansMethods = ((MethodSecurityDefinitionSource)objectDefinitionSource).
					getMethodSecurityProvider().getBeansMethods();
			if (beansMethods != null && !beansMethods.isEmpty()) {				
				beansMethodsAccessibilities = new HashMap<String, Map<String, Boolean>>();
				for (String beanName : beansMethods.keySet()) {
					Set<String> beanMethods = beansMethods.get(beanName);
					Map<String, Boolean> beanMethodsAccessibilities;
					// A bean registered with no methods maps to an empty map rather than being
					// left out.
					if (!beanMethods.isEmpty()) {
						beanMethodsAccessibilities = new HashMap<String, Boolean>();
						for (String methodName : beanMethods) {
							// A null or empty attribute collection means no roles are configured for
							// the method: like the interceptor, that is a public invocation, not a
							// decision for the decision manager.
							Collection<ConfigAttribute> cad = objectDefinitionSource.getAttributes(
									new BeanMethod(beanName, methodName));
							boolean beanMethodAccessibility;
							if (cad != null && !cad.isEmpty()) {
								if (authentication != null && authentication.isAuthenticated()) {
									try {
										// No secured object is passed, only the token and the
										// attributes. A normal return means granted, and
										// exceptions other than AccessDeniedException propagate to
										// the caller.
										securityInterceptor.getAccessDecisionManager().decide(authentication, null, cad);
										beanMethodAccessibility = true;
									} catch (AccessDeniedException accessDeniedException) {
										beanMethodAccessibility = false;
									}
								} else {
									beanMethodAccessibility = false;
								}
							} else {
								// Example: with rejectPublicInvocations false, a method without
								// roles is true for anyone, even when there is no Authentication;
								// with it true, the same method is false.
								beanMethodAccessibility = !securityInterceptor.isRejectPublicInvocations(); 
							}
							beanMethodsAccessibilities.put(methodName, beanMethodAccessibility);
						}
						beanMethodsAccessibilities = Collections.unmodifiableMap(beanMethodsAccessibilities);
					} else {
						beanMethodsAccessibilities = Collections.emptyMap();
					}
					// Example: bean orders has list with no roles and delete with ROLE_ADMIN, and
					// the caller holds only ROLE_USER, which the decision manager denies. With
					// public invocations allowed, the result is orders -> {list=true,
					// delete=false}.
					beansMethodsAccessibilities.put(beanName, beanMethodsAccessibilities);
				}
				// Both levels are wrapped unmodifiable, so callers cannot alter the answer.
				beansMethodsAccessibilities = Collections.unmodifiableMap(beansMethodsAccessibilities);
			} else {
				beansMethodsAccessibilities = Collections.emptyMap();
			}
		}
		return beansMethodsAccessibilities;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Boolean> getBeanMethodsAccessibilities(final String beanName) {
		Validate.notNull(beanName);
		Map<String, Boolean> beanMethodsAccessibilities = null;
		SecurityMetadataSource objectDefinitionSource = securityInterceptor.obtainSecurityMetadataSource();
		if (objectDefinitionSource.supports(BeanMethod.class) &&
				objectDefinitionSource instanceof MethodSecurityDefinitionSource) {
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			if (authentication != null && (!authentication.isAuthenticated() || securityInterceptor.isAlwaysReauthenticate())) {
				try {
					authentication = securityInterceptor.getAuthenticationManager().authenticate(authentication);
					SecurityContextHolder.getContext().setAuthentication(authentication);
				} catch (AuthenticationException exception) {
					authentication.setAuthenticated(false);
				}
			}
			// Only this bean's method set is used; a bean with no methods, or one the provider
			// does not list, gives an empty map.
			Set<String> beanMethods = ((MethodSecurityDefinitionSource)objectDefinitionSource).
					getMethodSecurityProvider().getBeansMethods().get(beanName);
			if (beanMethods != null && !beanMethods.isEmpty()) {
				beanMethodsAccessibilities = new HashMap<String, Boolean>();
				for (String methodName : beanMethods) {
					Collection<ConfigAttribute> cad = objectDefinitionSource.getAttributes(
							new BeanMethod(beanName, methodName));
					boolean beanMethodAccessibility;
					if (cad != null && !cad.isEmpty()) {
						if (authentication != null && authentication.isAuthenticated()) {
							try {
								securityInterceptor.getAccessDecisionManager().decide(authentication, null, cad);
								beanMethodAccessibility = true;
							} catch (AccessDeniedException accessDeniedException) {
								beanMethodAccessibility = false;
							}
						} else {
							beanMethodAccessibility = false;
						}
					} else {
						beanMethodAccessibility = !securityInterceptor.isRejectPublicInvocations(); 
					}
					beanMethodsAccessibilities.put(methodName, beanMethodAccessibility);
				}
				beanMethodsAccessibilities = Collections.unmodifiableMap(beanMethodsAccessibilities);
			} else {
				beanMethodsAccessibilities = Collections.emptyMap();
			}
		}
		return beanMethodsAccessibilities;
	}
	
	@SuppressWarnings("unchecked")
	public Boolean getBeanMethodAccessibility(final String beanName, final String methodName) {
		Validate.notNull(beanName);
		Validate.notNull(methodName);
		Boolean beanMethodAccessibility = null;
		SecurityMetadataSource objectDefinitionSource = securityInterceptor.obtainSecurityMetadataSource();
		// Unlike the map queries, this one does not need a MethodSecurityDefinitionSource, because
		// the pair comes from the caller rather than the provider; a source that does not support
		// BeanMethod gives null.
		if (objectDefinitionSource.supports(BeanMethod.class)) {
			Collection<ConfigAttribute> cad = objectDefinitionSource.getAttributes(
					new BeanMethod(beanName, methodName));
			if (cad != null && !cad.isEmpty()) {
				// The context is read, and possibly re-authenticated, only when the method has
				// roles, so public checks never touch it.
				Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
				if (authentication != null && (!authentication.isAuthenticated() || securityInterceptor.isAlwaysReauthenticate())) {
					try {
						authentication = securityInterceptor.getAuthenticationManager().authenticate(authentication);
						SecurityContextHolder.getContext().setAuthentication(authentication);
					} catch (AuthenticationException exception) {
						authentication.setAuthenticated(false);
					}
				}
				if (authentication != null && authentication.isAuthenticated()) {
					try {
						securityInterceptor.getAccessDecisionManager().decide(authentication, null, cad);
						beanMethodAccessibility = true;
					} catch (AccessDeniedException accessDeniedException) {
						beanMethodAccessibility = false;
					}
				} else {
					beanMethodAccessibility = false;
				}
			} else {
				// For a public method the answer depends only on the reject flag, not on who is
				// asking.
				beanMethodAccessibility = !securityInterceptor.isRejectPublicInvocations(); 
			}
		}
		return beanMethodAccessibility;
	}
	
}
