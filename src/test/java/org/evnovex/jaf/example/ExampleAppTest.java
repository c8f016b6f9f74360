/*
 * Starts ExampleApp with any free push port and checks that start has already signed in as admin
 * in the thread-bound contexts, with English strings loaded. It also checks that the method
 * security data for the authService bean lists every AuthService method name. That bean is an
 * interface proxy that reports all of its methods accessible. After the test, the context is
 * closed and the property and thread contexts are cleared, even if start failed.
 */
package org.evnovex.jaf.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.evnovex.jaf.app.BaseAppContext;
import org.evnovex.jaf.app.BaseServerAppContext;
import org.evnovex.jaf.app.BaseUserContext;
import org.evnovex.jaf.security.server.provider.MethodSecurityProvider;
import org.evnovex.jaf.security.service.AuthService;
import org.junit.After;
import org.junit.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Job: the example host starts with the method security data synchronized into its database.
 */
public class ExampleAppTest {

    private ConfigurableApplicationContext context;

    @After
    public void stop() {
        if (context != null) {
            context.close();
        }
        System.clearProperty("asynctask.serverpush.port");
        SecurityContextHolder.clearContext();
        BaseAppContext.setCurrent(null);
        BaseUserContext.setCurrent(null);
    }

    @Test
    public void startSignsInWithSynchronizedSecurity() {
        System.setProperty("asynctask.serverpush.port", "0"); // any free port
        context = ExampleApp.start();

        assertEquals("admin", BaseServerAppContext.getCurrentAppUserProvider().getAuthentifiedAppUserUsername());
        assertEquals("admin", BaseUserContext.getCurrentAppUser().getUsername());
        assertEquals(Locale.ENGLISH, BaseUserContext.getCurrentLocale());
        assertEquals("You must log in to use this service.",
            BaseAppContext.getCurrentStringResources().getResolvedString("@security.error.serviceAuthentification"));

        // getMethods returns the interface's public methods, including inherited ones. Only names
        // are kept, so overloads collapse into one entry.
        Set<String> authServiceMethods = new HashSet<String>();
        for (Method method : AuthService.class.getMethods()) {
            authServiceMethods.add(method.getName());
        }
        assertEquals(authServiceMethods, context.getBean("methodSecurityProvider", MethodSecurityProvider.class)
            .getBeansMethods().get("authService"));

        AuthService authService = context.getBean("authService", AuthService.class);
        // A JDK dynamic proxy implements only the interface, so the bean cannot be cast to an
        // implementation class.
        assertTrue(AopUtils.isJdkDynamicProxy(authService));
        assertEquals("DEFAULT", authService.getCurrentAuthContext().getName());
        assertEquals("[ADMIN]", authService.getUserAuthorities().toString());
        // No method of authService is marked inaccessible for the signed-in admin.
        assertFalse(authService.getBeansMethodsAccessibilities().get("authService").containsValue(false));
    }
}
