/*
 * Contract for a named store that maps bean names to method names and, in the role view, maps each
 * method to its role names.
 */
package org.evnovex.jaf.security.server.provider;

import java.util.Map;
import java.util.Set;

public interface MethodSecurityProvider
{
    String getContextName();

    Map<String, Map<String, Set<String>>> getBeansMethodsRoles();

    Map<String, Set<String>> getBeansMethods();

    void addBeansMethods(Map<String,Set<String>> beansMethods);

    void removeBeansMethods(Map<String,Set<String>> beansMethods);
}
