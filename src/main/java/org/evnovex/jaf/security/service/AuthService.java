package org.evnovex.jaf.security.service;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.PatternListSearchData;
import org.evnovex.jaf.security.domain.AuthBeanT;
import org.evnovex.jaf.security.domain.AuthContextT;
import org.evnovex.jaf.security.domain.AuthDomainT;
import org.evnovex.jaf.security.domain.AuthMethodT;
import org.evnovex.jaf.security.domain.AuthRoleT;

/**
 * Authentication/authorization service.
 *
 */
public interface AuthService {

	/**
	 * Checks if user is authenticated.
	 *
	 * @return true if user is authenticated
	 */
	boolean isUserAuthenticated();

	/**
	 * Returns current authorization context.
	 *
	 * @return AuthContextT instance with current authorization context data
	 */
	AuthContextT getCurrentAuthContext();

	/**
	 * Returns user authorities.
	 *
	 * @return list of authorities
	 */
	@NotNull
	List<String> getUserAuthorities();

	/**
	 * Gets methods accessibility values for all methods with defined security.
	 * Returns map with all beans (bean names as keys and map of method accessibilities as values). Method accessibility
	 * map has method names as keys and booleans as values.
	 *
	 * @return map with mapped method accessibilities for all beans
	 */
	@NotNull
	Map<String, Map<String, Boolean>> getBeansMethodsAccessibilities();

	/**
	 * Gets methods accessibility values for all bean methods with defined security. Returns map with method accessibility
	 * information for bean with given name.
	 *
	 * @param beanName
	 *            - bean name
	 * @return map with mapped method accessibilities(method names as keys and accessibility booleans as values)
	 */
	@NotNull
	Map<String, Boolean> getBeanMethodsAccessibilities(@NotNull String beanName);

	/**
	 * Gets method accessibility value for bean method with given name. Return true if method exists in server context
	 * and user has access permission to it, or false if access permission is not granted. Returns null if method is not
	 * registered as bean method in server context.
	 *
	 * @param beanName
	 *            - bean name
	 * @param methodName
	 *            - method name
	 * @return method accessibility value (true: method allowed for invocation ; false: method not allowed for
	 *         invocation ; null: method not found in authorization service)
	 */
	Boolean getBeanMethodAccessibility(@NotNull String beanName, @NotNull String methodName);

	/**
	 * Reloads authentication/authorization settings according to currently stored authentication/authorization settings.
	 * NOTE: this method should be invoked after authentication/authorization modifications are performed (to apply
	 * changes).
	 */
	void reloadPermissions();

	/**
	 * Returns authentication context with given id (null if not exists).
	 *
	 * @param id
	 *            - authentication context id
	 * @return retrieved authentication context, or null if not found
	 */
	AuthContextT getAuthContextById(@NotNull Integer id);

	/**
	 * Returns list of authentication context data and possible count of all contexts within patternListSearchData (uses
	 * pattern to conditionally find authentication contexts).
	 *
	 * @param patternListSearchData
	 *            - container for pattern search results (if all search results are returned retrieved count is not
	 *            valid)
	 * @return filled search result container with found authentication contexts and other data
	 */
	@NotNull
	ListSearchResult<AuthContextT> listAuthContexts(
			@NotNull PatternListSearchData<Integer, AuthContextT> patternListSearchData);

	/**
	 * Returns list of all authentication contexts.
	 *
	 * @return list of all authentication contexts.
	 */
	@NotNull
	List<AuthContextT> findAllAuthContexts();

	/**
	 * Returns authentication bean with given id (null if not exists).
	 *
	 * @param id
	 *            - authentication bean id
	 * @return retrieved authentication bean, or null if not found
	 */
	AuthBeanT getAuthBeanById(@NotNull Integer id);

	/**
	 * Returns list of authentication bean data and possible count of all beans within patternListSearchData (uses
	 * pattern to conditionally find authentication beans).
	 *
	 * @param patternListSearchData
	 *            - container for pattern search results (if all search results are returned retrieved count is not
	 *            valid)
	 * @return filled search result container with found authentication beans and other data
	 */
	@NotNull
	ListSearchResult<AuthBeanT> listAuthBeans(@NotNull PatternListSearchData<Integer, AuthBeanT> patternListSearchData);

	/**
	 * Returns list of all authentication beans.
	 *
	 * @return list of all authentication beans.
	 */
	@NotNull
	List<AuthBeanT> findAllAuthBeans();

	/**
	 * Returns all authentication beans with given authorization context id.
	 *
	 * @param contextId
	 *            - authentication context id
	 * @return list of all authentication beans
	 */
	@NotNull
	List<AuthBeanT> findAuthBeansByContextId(@NotNull Integer contextId);

	/**
	 * Updates authentication bean.
	 *
	 * @param authBean
	 *            - authentication bean to be updated (id must be set)
	 */
	void updateAuthBean(@NotNull AuthBeanT authBean);

	/**
	 * Returns authentication method with given id (null if not exists).
	 *
	 * @param id
	 *            - authentication method id
	 * @return retrieved authentication method, or null if not found
	 */
	AuthMethodT getAuthMethodById(@NotNull Integer id);

	/**
	 * Updates authentication method.
	 *
	 * @param authMethod
	 *            - authentication method to be updated (id must be set)
	 */
	void updateAuthMethod(@NotNull AuthMethodT authMethod);

	/**
	 * Assigns authentication domain to given authentication methods.
	 *
	 * @param methodIds
	 *            - array of authentication method ids
	 * @param domainId
	 *            - authentication domain id to associate methods
	 */
	void assignAuthMethodsDomain(@NotNull Integer[] methodIds, @NotNull Integer domainId);

	/**
	 * Unassigns authentication domain from given authentication methods.
	 *
	 * @param methodIds
	 *            - array of authentication method ids
	 */
	void unassignAuthMethodsDomain(@NotNull Integer[] methodIds);

	/**
	 * Returns list of authentication method data and possible count of all methods within patternListSearchData (uses
	 * pattern to conditionally find authentication methods).
	 *
	 * @param patternListSearchData
	 *            - container for pattern search results (if all search results are returned retrieved count is not
	 *            valid)
	 * @return filled search result container with found authentication methods and other data
	 */
	@NotNull
	ListSearchResult<AuthMethodT> listAuthMethods(
			@NotNull PatternListSearchData<Integer, AuthMethodT> patternListSearchData);

	/**
	 * Returns all authentication methods with given authentication bean id.
	 *
	 * @param beanId
	 *            - authentication bean id
	 * @return list of all authentication methods
	 */
	@NotNull
	List<AuthMethodT> findAuthMethodsByBeanId(@NotNull Integer beanId);

	/**
	 * Persists authorization role in database and returns id of created role.
	 *
	 * @param authRole
	 *            - new role to be persisted
	 * @return id of created role
	 */
	@NotNull
	Integer insertAuthRole(@NotNull AuthRoleT authRole);

	/**
	 * Returns authorization role with given id (null if not exists).
	 *
	 * @param id
	 *            - authentication role id
	 * @return retrieved authentication role, or null if not found
	 */
	AuthRoleT getAuthRoleById(@NotNull Integer id);

	/**
	 * Updates authorization role.
	 *
	 * @param authRole
	 *            - authorization role to be updated (id must be set)
	 */
	void updateAuthRole(@NotNull AuthRoleT authRole);

	/**
	 * Deletes authorization role with given id and version.
	 *
	 * @param id
	 *            - authorization role id
	 * @param version
	 *            - authorization role version
	 * @return true if authorization role is deleted, false if deletion is unsuccessful
	 */
	boolean deleteAuthRoleById(@NotNull Integer id, Timestamp version);

	/**
	 * Returns list of authentication role data and possible count of all roles within patternListSearchData (uses
	 * pattern to conditionally find authentication roles).
	 *
	 * @param patternListSearchData
	 *            - container for pattern search results (if all search results are returned retrieved count is not
	 *            valid)
	 * @return filled search result container with found authentication roles and other data
	 */
	@NotNull
	ListSearchResult<AuthRoleT> listAuthRoles(@NotNull PatternListSearchData<Integer, AuthRoleT> patternListSearchData);

	/**
	 * Returns list of all authentication roles.
	 *
	 * @return list of all authentication roles
	 */
	@NotNull
	List<AuthRoleT> findAllAuthRoles();

	/**
	 * Returns all authentication roles with given authorization context id.
	 *
	 * @param contextId
	 *            - authentication context id
	 * @return list of all authentication roles
	 */
	@NotNull
	List<AuthRoleT> findAuthRolesByContextId(@NotNull Integer contextId);

	/**
	 * Persists authorization domain in database and returns id of created domain.
	 *
	 * @param authDomain
	 *            - new domain to be persisted
	 * @return id of created domain
	 */
	@NotNull
	Integer insertAuthDomain(@NotNull AuthDomainT authDomain);

	/**
	 * Returns authorization domain with given id (null if not exists).
	 *
	 * @param id
	 *            - authentication domain id
	 * @return retrieved authentication domain, or null if not found
	 */
	AuthDomainT getAuthDomainById(@NotNull Integer id);

	/**
	 * Updates authorization domain.
	 *
	 * @param authDomain
	 *            - authorization domain to be updated (id must be set)
	 */
	void updateAuthDomain(@NotNull AuthDomainT authDomain);

	/**
	 * Deletes authorization domain with given id and version.
	 *
	 * @param id
	 *            - authorization domain id
	 * @param version
	 *            - authorization domain version
	 * @return true if authorization domain is deleted, false if deletion is unsuccessful
	 */
	boolean deleteAuthDomainById(@NotNull Integer id, Timestamp version);

	/**
	 * Returns list of authentication domain data and possible count of all domains within patternListSearchData (uses
	 * pattern to conditionally find authentication domains).
	 *
	 * @param patternListSearchData
	 *            - container for pattern search results (if all search results are returned retrieved count is not
	 *            valid)
	 * @return filled search result container with found authentication domains and other data
	 */
	@NotNull
	ListSearchResult<AuthDomainT> listAuthDomains(
			@NotNull PatternListSearchData<Integer, AuthDomainT> patternListSearchData);

	/**
	 * Returns list of all authentication domains.
	 *
	 * @return list of all authentication domains
	 */
	@NotNull
	List<AuthDomainT> findAllAuthDomains();

	/**
	 * Returns all authentication domains with given authorization context id.
	 *
	 * @param contextId
	 *            - authentication context id
	 * @return list of all authentication domains
	 */
	@NotNull
	List<AuthDomainT> findAuthDomainsByContextId(@NotNull Integer contextId);
}
