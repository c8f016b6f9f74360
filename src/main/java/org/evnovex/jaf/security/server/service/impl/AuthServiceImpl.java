/*
 * Implements the authentication and authorization service by delegating to the Spring Security
 * context, to a method security checker and synchronizer, and to five BO objects that store
 * contexts, beans, methods, roles and domains. isUserAuthenticated and getUserAuthorities both go
 * through getAuthentication, which reads the current thread's SecurityContextHolder,
 * re-authenticates the token when needed, and writes the result back. Every collaborator is
 * injected through a @Required setter, so the container must set all of them before any method
 * runs. @Guarded makes OVal enforce the @NotNull parameter constraints before a call reaches the
 * delegates.
 */
package org.evnovex.jaf.security.server.service.impl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.oval.constraint.NotNull;
import net.sf.oval.guard.Guarded;

import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.PatternListSearchData;
import org.evnovex.jaf.security.domain.AuthBeanT;
import org.evnovex.jaf.security.domain.AuthContextT;
import org.evnovex.jaf.security.domain.AuthDomainT;
import org.evnovex.jaf.security.domain.AuthMethodT;
import org.evnovex.jaf.security.domain.AuthRoleT;
import org.evnovex.jaf.security.server.MethodSecurityChecker;
import org.evnovex.jaf.security.server.SecuritySynchronizer;
import org.evnovex.jaf.security.server.bo.AuthBeanBO;
import org.evnovex.jaf.security.server.bo.AuthContextBO;
import org.evnovex.jaf.security.server.bo.AuthDomainBO;
import org.evnovex.jaf.security.server.bo.AuthMethodBO;
import org.evnovex.jaf.security.server.bo.AuthRoleBO;
import org.evnovex.jaf.security.server.provider.MethodSecurityProvider;
import org.evnovex.jaf.security.service.AuthService;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.access.intercept.AbstractSecurityInterceptor;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * AuthService implementation.
 *
 * @see AuthService
 */
@Service
@Guarded
public class AuthServiceImpl implements AuthService {

	/**
	 * Used only inside getAuthentication, for its always-reauthenticate flag and its
	 * authentication manager.
	 */
	private AbstractSecurityInterceptor securityInterceptor;

	/**
	 * Supplies the context name that getCurrentAuthContext looks up.
	 */
	private MethodSecurityProvider methodSecurityProvider;

	private MethodSecurityChecker methodSecurityChecker;

	private SecuritySynchronizer securitySynchronizer;

	private AuthContextBO authContextBO;

	private AuthBeanBO authBeanBO;

	private AuthMethodBO authMethodBO;

	private AuthRoleBO authRoleBO;

	private AuthDomainBO authDomainBO;

	@Override
	public boolean isUserAuthenticated() {
		Authentication authentication = getAuthentication();
		// getAuthentication has already re-authenticated where required, and a failed attempt
		// leaves the token flagged unauthenticated, so both a missing token and a rejected one
		// yield false.
		return authentication != null && authentication.isAuthenticated();
	}

	@Override
	public AuthContextT getCurrentAuthContext() {
		// The lookup is by name, so a context record must be stored under exactly the name the
		// provider reports.
		return authContextBO.getByName(methodSecurityProvider.getContextName());
	}

	@Override
	public List<String> getUserAuthorities() {
		// Stays null when there is no authenticated user, and the method then returns null rather
		// than an empty list.
		List<String> authorities = null;
		Authentication authentication = getAuthentication();
		if (authentication != null && authentication.isAuthenticated()) {
			Collection<? extends GrantedAuthority> grantedAuthorities = authentication.getAuthorities();
			// Sized to the number of granted authorities and filled in their iteration order; two
			// authorities ROLE_A and ROLE_B give the list [ROLE_A, ROLE_B].
			authorities = new ArrayList<String>(grantedAuthorities.size());
			for (GrantedAuthority grantedAuthority : grantedAuthorities) {
				authorities.add(grantedAuthority.getAuthority());
			}
		}

		// Wrapped as unmodifiable so callers cannot change the list built here.
		return authorities != null ? Collections.unmodifiableList(authorities) : null;
	}

	@Override
	public Map<String, Map<String, Boolean>> getBeansMethodsAccessibilities() {
		return methodSecurityChecker.getBeansMethodsAccessibilities();
	}

	@Override
	public Map<String, Boolean> getBeanMethodsAccessibilities(@NotNull String beanName) {
		return methodSecurityChecker.getBeanMethodsAccessibilities(beanName);
	}

	@Override
	public Boolean getBeanMethodAccessibility(@NotNull String beanName, @NotNull String methodName) {
		return methodSecurityChecker.getBeanMethodAccessibility(beanName, methodName);
	}

	@Override
	public void reloadPermissions() {
		// Per the interface contract, changes made through the update, assign and delete methods
		// below are applied to access checks only after this call.
		securitySynchronizer.synchronize();
	}

	@Override
	public AuthContextT getAuthContextById(@NotNull Integer id) {
		return authContextBO.getById(id);
	}

	@Override
	public ListSearchResult<AuthContextT> listAuthContexts(
			@NotNull PatternListSearchData<Integer, AuthContextT> patternListSearchData) {
		return authContextBO.list(patternListSearchData);
	}

	@Override
	public List<AuthContextT> findAllAuthContexts() {
		return authContextBO.findAll();
	}

	@Override
	public AuthBeanT getAuthBeanById(@NotNull Integer id) {
		return authBeanBO.getById(id);
	}

	@Override
	public ListSearchResult<AuthBeanT> listAuthBeans(
			@NotNull PatternListSearchData<Integer, AuthBeanT> patternListSearchData) {
		return authBeanBO.list(patternListSearchData);
	}

	@Override
	public List<AuthBeanT> findAllAuthBeans() {
		return authBeanBO.findAll();
	}

	@Override
	public void updateAuthBean(@NotNull AuthBeanT authBean) {
		authBeanBO.update(authBean);
	}

	@Override
	public List<AuthBeanT> findAuthBeansByContextId(@NotNull Integer contextId) {
		return authBeanBO.findByContextId(contextId);
	}

	@Override
	public AuthMethodT getAuthMethodById(@NotNull Integer id) {
		return authMethodBO.getById(id);
	}

	@Override
	public void updateAuthMethod(@NotNull AuthMethodT authMethod) {
		authMethodBO.update(authMethod);
	}

	@Override
	public void assignAuthMethodsDomain(@NotNull Integer[] methodIds, @NotNull Integer domainId) {
		// All listed method ids receive the same domain in one delegated call.
		authMethodBO.assignDomain(methodIds, domainId);
	}

	@Override
	public void unassignAuthMethodsDomain(@NotNull Integer[] methodIds) {
		authMethodBO.unassignDomain(methodIds);
	}

	@Override
	public ListSearchResult<AuthMethodT> listAuthMethods(
			@NotNull PatternListSearchData<Integer, AuthMethodT> patternListSearchData) {
		return authMethodBO.list(patternListSearchData);
	}

	@Override
	public List<AuthMethodT> findAuthMethodsByBeanId(@NotNull Integer beanId) {
		return authMethodBO.findByBeanId(beanId);
	}

	@Override
	public Integer insertAuthRole(@NotNull AuthRoleT authRole) {
		return authRoleBO.insert(authRole);
	}

	@Override
	public AuthRoleT getAuthRoleById(@NotNull Integer id) {
		return authRoleBO.getById(id);
	}

	@Override
	public void updateAuthRole(@NotNull AuthRoleT authRole) {
		authRoleBO.update(authRole);
	}

	@Override
	public boolean deleteAuthRoleById(@NotNull Integer id, Timestamp version) {
		// version carries no @NotNull constraint, so a null version reaches the BO unchanged; the
		// BO's boolean is returned as the success flag.
		return authRoleBO.deleteTransientById(id, version);
	}

	@Override
	public ListSearchResult<AuthRoleT> listAuthRoles(
			@NotNull PatternListSearchData<Integer, AuthRoleT> patternListSearchData) {
		return authRoleBO.list(patternListSearchData);
	}

	@Override
	public List<AuthRoleT> findAllAuthRoles() {
		return authRoleBO.findAll();
	}

	@Override
	public List<AuthRoleT> findAuthRolesByContextId(@NotNull Integer contextId) {
		return authRoleBO.findByContextId(contextId);
	}

	@Override
	public Integer insertAuthDomain(@NotNull AuthDomainT authDomain) {
		return authDomainBO.insert(authDomain);
	}

	@Override
	public AuthDomainT getAuthDomainById(@NotNull Integer id) {
		return authDomainBO.getById(id);
	}

	@Override
	public void updateAuthDomain(@NotNull AuthDomainT authDomain) {
		authDomainBO.update(authDomain);
	}

	@Override
	public boolean deleteAuthDomainById(@NotNull Integer id, Timestamp version) {
		// Same pattern as role deletion: the id is guarded, the version may be null, and the BO's
		// result is passed through.
		return authDomainBO.deleteTransientById(id, version);
	}

	@Override
	public ListSearchResult<AuthDomainT> listAuthDomains(
			@NotNull PatternListSearchData<Integer, AuthDomainT> patternListSearchData) {
		return authDomainBO.list(patternListSearchData);
	}

	@Override
	public List<AuthDomainT> findAllAuthDomains() {
		return authDomainBO.findAll();
	}

	@Override
	public List<AuthDomainT> findAuthDomainsByContextId(@NotNull Integer contextId) {
		return authDomainBO.findByContextId(contextId);
	}

	/**
	 * Returns the thread's current Authentication, refreshed through the interceptor's
	 * authentication manager when needed, or null when the security context holds no token.
	 */
	private Authentication getAuthentication() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null) {

			// Re-authentication happens when the token is not yet authenticated, or on every call
			// when the interceptor is configured to always re-authenticate.
			if (!authentication.isAuthenticated() || securityInterceptor.isAlwaysReauthenticate()) {
				try {
					authentication = securityInterceptor.getAuthenticationManager().authenticate(authentication);
					// Storing the new token means later calls on this thread see an authenticated
					// token and skip this step, unless the always-reauthenticate flag is set.
					SecurityContextHolder.getContext().setAuthentication(authentication);
				} catch (AuthenticationException exception) {
					// The exception is swallowed and the original token is flagged unauthenticated
					// instead, so isUserAuthenticated returns false and getUserAuthorities returns
					// null rather than propagating the failure.
					authentication.setAuthenticated(false);
				}
			}
		}
		// May be the refreshed token, the original token unchanged, the original token flagged
		// unauthenticated, or null.
		return authentication;
	}

	/**
	 * Sets securityInterceptor property.
	 *
	 * @param securityInterceptor
	 */
	@Required
	public void setSecurityInterceptor(AbstractSecurityInterceptor securityInterceptor) {
		// Spring's @Required makes the container report an error at startup if this property is
		// not configured; the same holds for each setter below.
		this.securityInterceptor = securityInterceptor;
	}

	/**
	 * Sets methodSecurityProvider property.
	 *
	 * @param methodSecurityProvider
	 */
	@Required
	public void setMethodSecurityProvider(MethodSecurityProvider methodSecurityProvider) {
		this.methodSecurityProvider = methodSecurityProvider;
	}

	/**
	 * Sets methodSecurityChecker property.
	 *
	 * @param methodSecurityChecker
	 */
	@Required
	public void setMethodSecurityChecker(MethodSecurityChecker methodSecurityChecker) {
		this.methodSecurityChecker = methodSecurityChecker;
	}

	/**
	 * Sets securitySynchronizer property.
	 *
	 * @param securitySynchronizer
	 */
	@Required
	public void setSecuritySynchronizer(SecuritySynchronizer securitySynchronizer) {
		this.securitySynchronizer = securitySynchronizer;
	}

	/**
	 * Sets authContextBO property.
	 *
	 * @param authContextBO
	 */
	@Required
	public void setAuthContextBO(AuthContextBO authContextBO) {
		this.authContextBO = authContextBO;
	}

	/**
	 * Sets authBeanBO property.
	 *
	 * @param authBeanBO
	 */
	@Required
	public void setAuthBeanBO(AuthBeanBO authBeanBO) {
		this.authBeanBO = authBeanBO;
	}

	/**
	 * Sets authMethodBO property.
	 *
	 * @param authMethodBO
	 */
	@Required
	public void setAuthMethodBO(AuthMethodBO authMethodBO) {
		this.authMethodBO = authMethodBO;
	}

	/**
	 * Sets authRoleBO property.
	 *
	 * @param authRoleBO
	 */
	@Required
	public void setAuthRoleBO(AuthRoleBO authRoleBO) {
		this.authRoleBO = authRoleBO;
	}

	/**
	 * Sets authDomainBO property.
	 *
	 * @param authDomainBO
	 */
	@Required
	public void setAuthDomainBO(AuthDomainBO authDomainBO) {
		this.authDomainBO = authDomainBO;
	}
	
}
