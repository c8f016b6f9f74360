/*
 * Uses the Spring test context to add a service role, grant it on one AuthService method and
 * reload the permissions. It then signs in each principal in turn and compares the outcome of a
 * real call with the three accessibility queries. The role is removed and the permissions reloaded
 * in a finally block, so the stored permissions end as they began.
 */
package org.evnovex.jaf.security.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.evnovex.jaf.security.domain.AuthBeanT;
import org.evnovex.jaf.security.domain.AuthMethodT;
import org.evnovex.jaf.security.domain.AuthRole.TypeEnum;
import org.evnovex.jaf.security.domain.AuthRoleT;
import org.evnovex.jaf.security.service.AuthService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Jobs: calls through the secured AuthService of the example context are let through or denied by
 * the roles stored for the method, and the accessibilities the checker reports agree with that.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:org/evnovex/jaf/hibernate/testdomain/test-context.xml")
public class MethodSecurityCheckerImplTest {

    /**
     * Only ROLE_METHOD is given the test role; PUBLIC_METHOD gets nothing from this test.
     */
    private static final String ROLE_METHOD = "findAllAuthDomains", PUBLIC_METHOD = "findAllAuthRoles";

    @Autowired
    private AuthService authService;

    @After
    public void signOut() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Both denial and failed authentication count as false; any other exception escapes and fails
     * the test.
     */
    private boolean call(String methodName) {
        try {
            if (ROLE_METHOD.equals(methodName)) {
                authService.findAllAuthDomains();
            } else {
                authService.findAllAuthRoles();
            }
            return true;
        } catch (AccessDeniedException exception) {
            return false;
        } catch (AuthenticationException exception) {
            return false;
        }
    }

    private static void signIn(UsernamePasswordAuthenticationToken token) {
        // A null token signs out.
        SecurityContextHolder.getContext().setAuthentication(token);
    }

    private static UsernamePasswordAuthenticationToken user(String authority) {
        // Giving authorities makes the token authenticated; the principal's name is the authority
        // in lower case.
        return new UsernamePasswordAuthenticationToken(authority.toLowerCase(), "", AuthorityUtils.createAuthorityList(authority));
    }

    @Test
    public void interceptorAndCheckerAgree() {
        Integer contextId = authService.getCurrentAuthContext().getId();
        AuthRoleT role = new AuthRoleT();
        role.setName("TESTER");
        role.setType(TypeEnum.SERVICE);
        role.setContextId(contextId);
        // The role belongs to the current auth context, the one whose beans are searched next.
        Integer roleId = authService.insertAuthRole(role);
        try {
            for (AuthBeanT bean : authService.findAuthBeansByContextId(contextId)) {
                if ("authService".equals(bean.getName())) {
                    for (AuthMethodT method : authService.findAuthMethodsByBeanId(bean.getId())) {
                        if (ROLE_METHOD.equals(method.getName())) {
                            method.getRolesIds().add(roleId);
                            // Adds the new role to the stored roles of ROLE_METHOD and saves the
                            // method.
                            authService.updateAuthMethod(method);
                        }
                    }
                }
            }
            // Without reloading, the interceptor and checker would not see the new role.
            authService.reloadPermissions();

            // The user, then whether it may call the method with the role and the one without.
            List<Object[]> cases = new ArrayList<Object[]>();
            // Each row holds the token, whether ROLE_METHOD is allowed, and whether PUBLIC_METHOD
            // is allowed.
            cases.add(new Object[] {user("TESTER"), true, true});
            cases.add(new Object[] {user("OTHER"), false, true});
            cases.add(new Object[] {null, false, true});
            // Unauthenticated tokens go through the authentication manager first.
            cases.add(new Object[] {new UsernamePasswordAuthenticationToken("admin", "wrong"), false, true});
            // Good credentials sign in, but the user lacks the TESTER role.
            cases.add(new Object[] {new UsernamePasswordAuthenticationToken("admin", "admin"), false, true});
            for (Object[] c : cases) {
                String[] methodNames = {ROLE_METHOD, PUBLIC_METHOD};
                for (int i = 0; i < 2; i++) {
                    // The token is set again before each check, because a call can replace the
                    // authentication in the context.
                    signIn((UsernamePasswordAuthenticationToken)c[0]);
                    String what = c[0] + " " + methodNames[i];
                    assertEquals(what, c[i + 1], call(methodNames[i]));
                    signIn((UsernamePasswordAuthenticationToken)c[0]);
                    assertEquals(what, c[i + 1], authService.getBeanMethodAccessibility("authService", methodNames[i]));
                    // The per-bean and all-beans maps must report the same as the single query.
                    assertEquals(what, c[i + 1], authService.getBeanMethodsAccessibilities("authService").get(methodNames[i]));
                    assertEquals(what, c[i + 1],
                        authService.getBeansMethodsAccessibilities().get("authService").get(methodNames[i]));
                }
            }
            // The good credentials have been signed in on the way.
            assertTrue(SecurityContextHolder.getContext().getAuthentication().isAuthenticated());
        } finally {
            // Signs out before cleanup, so the cleanup calls run without the last principal.
            signIn(null);
            // Deleting the role needs its current version.
            authService.deleteAuthRoleById(roleId, authService.getAuthRoleById(roleId).getVersion());
            authService.reloadPermissions();
        }
    }
}
