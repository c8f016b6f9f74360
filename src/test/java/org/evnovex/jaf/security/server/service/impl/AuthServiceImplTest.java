/*
 * Drives the secured AuthService as a user signed in by putting a token directly into
 * SecurityContextHolder. It checks the authentication queries and then walks contexts, beans,
 * methods, domains and roles through find, list, insert, update, assign and delete calls. Each
 * section uses ids found earlier: the context id, the authService bean and one of its methods. The
 * final deletes check that removing a role or domain also clears its links on the method and the
 * bean.
 */
package org.evnovex.jaf.security.server.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.PatternListSearchData;
import org.evnovex.jaf.security.domain.AuthBeanT;
import org.evnovex.jaf.security.domain.AuthContextT;
import org.evnovex.jaf.security.domain.AuthDomainT;
import org.evnovex.jaf.security.domain.AuthMethodT;
import org.evnovex.jaf.security.domain.AuthRole.TypeEnum;
import org.evnovex.jaf.security.domain.AuthRoleT;
import org.evnovex.jaf.security.service.AuthService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Job: the administration of the security data through the secured AuthService of the example
 * context, by the signed-in stand-in user.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:org/evnovex/jaf/hibernate/testdomain/test-context.xml")
public class AuthServiceImplTest {

    @Autowired
    private AuthService authService;

    @After
    public void signOut() {
        // Removes the token so that a test starts signed out, which the first assertion in
        // administration relies on.
        SecurityContextHolder.clearContext();
    }

    private static <T extends Entity<Integer>> PatternListSearchData<Integer, T> pattern(T pattern) {
        return new PatternListSearchData<Integer, T>(pattern);
    }

    /**
     * Collects entity ids so that contains() compares ids rather than relying on entity equality.
     */
    private static List<Integer> ids(List<? extends Entity<Integer>> entities) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Entity<Integer> entity : entities) {
            ids.add(entity.getEntityId());
        }
        return ids;
    }

    @Test
    public void administration() {
        // No authentication has been set yet.
        assertFalse(authService.isUserAuthenticated());
        // The principal is placed in the holder with no login step; the service then reports the
        // user as signed in, with the single authority ADMIN.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", "admin"));
        assertTrue(authService.isUserAuthenticated());
        assertEquals(Arrays.asList("ADMIN"), authService.getUserAuthorities());

        // contexts
        AuthContextT context = authService.getCurrentAuthContext();
        // The current context is expected to be the one named DEFAULT.
        Integer contextId = context.getId();
        assertEquals("DEFAULT", authService.getAuthContextById(contextId).getName());
        assertTrue(ids(authService.findAllAuthContexts()).contains(context.getId()));
        AuthContextT contextPattern = new AuthContextT();
        contextPattern.setName("DEFAULT");
        assertEquals(contextId, authService.listAuthContexts(pattern(contextPattern)).getItems().get(0).getId());

        // beans and methods, as the synchronizer stored them
        AuthBeanT beanPattern = new AuthBeanT();
        beanPattern.setName("authService");
        beanPattern.setContextId(contextId);
        // Relies on a bean named authService already stored under DEFAULT.
        AuthBeanT bean = authService.listAuthBeans(pattern(beanPattern)).getItems().get(0);
        assertTrue(ids(authService.findAuthBeansByContextId(contextId)).contains(bean.getId()));
        assertTrue(ids(authService.findAllAuthBeans()).contains(bean.getId()));
        AuthMethodT methodPattern = new AuthMethodT();
        methodPattern.setBeanId(bean.getId());
        // The list by bean id and the find by bean id must agree on the number of methods.
        assertEquals(authService.findAuthMethodsByBeanId(bean.getId()).size(),
            authService.listAuthMethods(pattern(methodPattern)).getItemsCount());
        // Any method of the bean will do; the first one carries the domain and role links below.
        Integer methodId = authService.findAuthMethodsByBeanId(bean.getId()).get(0).getId();

        // domains
        AuthDomainT domain = new AuthDomainT();
        domain.setName("Administration");
        domain.setContextId(contextId);
        // Returns the new id; the domain is reloaded before the change so that the update carries
        // the stored version.
        Integer domainId = authService.insertAuthDomain(domain);
        domain = authService.getAuthDomainById(domainId);
        domain.setName("Admin");
        authService.updateAuthDomain(domain);
        domain = authService.getAuthDomainById(domainId);
        assertEquals("Admin", domain.getName());
        assertTrue(ids(authService.findAllAuthDomains()).contains(domain.getId()));
        assertTrue(ids(authService.findAuthDomainsByContextId(contextId)).contains(domain.getId()));
        AuthDomainT domainPattern = new AuthDomainT();
        domainPattern.setName("Admin");
        // The name part "Admin" is expected to match only the renamed domain.
        assertEquals(1, authService.listAuthDomains(pattern(domainPattern)).getItemsCount());
        bean = authService.getAuthBeanById(bean.getId());
        bean.setDomainId(domainId);
        // Through the service, a bean's domain is written on update.
        authService.updateAuthBean(bean);
        assertEquals(domainId, authService.getAuthBeanById(bean.getId()).getDomainId());
        authService.assignAuthMethodsDomain(new Integer[] {methodId}, domainId);
        assertEquals(domainId, authService.getAuthMethodById(methodId).getDomainId());
        // Clears the domain assigned just above, as the null check confirms.
        authService.unassignAuthMethodsDomain(new Integer[] {methodId});
        assertNull(authService.getAuthMethodById(methodId).getDomainId());

        // roles
        AuthRoleT role = new AuthRoleT();
        role.setName("CLERK");
        role.setType(TypeEnum.SERVICE);
        role.setContextId(contextId);
        // The role is reloaded and updated in the same way as the domain.
        Integer roleId = authService.insertAuthRole(role);
        role = authService.getAuthRoleById(roleId);
        role.setName("CLERKS");
        authService.updateAuthRole(role);
        role = authService.getAuthRoleById(roleId);
        assertEquals("CLERKS", role.getName());
        assertTrue(ids(authService.findAllAuthRoles()).contains(role.getId()));
        assertTrue(ids(authService.findAuthRolesByContextId(contextId)).contains(role.getId()));
        AuthRoleT rolePattern = new AuthRoleT();
        rolePattern.setName("CLERKS");
        assertEquals(1, authService.listAuthRoles(pattern(rolePattern)).getItemsCount());
        AuthMethodT method = authService.getAuthMethodById(methodId);
        method.getRolesIds().add(roleId);
        authService.updateAuthMethod(method);
        // toArray turns the role ids into a list, so they can be compared with a one-element list
        // whatever collection type holds them.
        assertEquals(Arrays.asList(roleId), Arrays.asList(authService.getAuthMethodById(methodId).getRolesIds().toArray()));

        // role and domain were both reloaded after their updates, so the versions passed are
        // current. Deleting the role clears it from the method.
        assertTrue(authService.deleteAuthRoleById(roleId, role.getVersion()));
        assertTrue(authService.getAuthMethodById(methodId).getRolesIds().isEmpty());
        assertTrue(authService.deleteAuthDomainById(domainId, domain.getVersion()));
        // Deleting the domain clears the bean's domain as well.
        assertNull(authService.getAuthBeanById(bean.getId()).getDomainId());
    }
}
