/*
 * Runs MethodSecuritySynchronizerImpl over a bean factory built by hand and a JDBC method-security
 * provider, on HSQLDB in memory and on PostgreSQL, and checks which bean methods end up stored.
 * Each run uses a fresh context name from System.nanoTime and deletes that context's rows at the
 * end. A third test refreshes MethodSecurityDefinitionSourceImpl over and over on one thread while
 * the test thread reads it; a secured method must never look as if it had no roles.
 */
package org.evnovex.jaf.security.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.evnovex.jaf.security.server.provider.MethodSecurityProvider;
import org.evnovex.jaf.security.server.provider.jdbc.AbstractJdbcMethodSecurityProvider;
import org.evnovex.jaf.security.server.provider.jdbc.HsqlMethodSecurityProvider;
import org.evnovex.jaf.security.server.provider.jdbc.PostgresMethodSecurityProvider;
import org.evnovex.jaf.security.server.service.impl.AuthServiceImpl;
import org.evnovex.jaf.security.service.AuthService;
import org.evnovex.jaf.spring.BeanNameRegistry;
import org.junit.Test;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Job: synchronization of the bean factory's secured methods into the database, on HSQLDB and on
 * PostgreSQL (localhost:5432, database, user and password "jaf").
 */
public class MethodSecuritySynchronizerImplTest {

    /**
     * Takes pairs of a bean name and a method name and gives each bean a single method; an odd
     * count throws, and a repeated bean keeps only its last method.
     */
    private static Map<String, Set<String>> beansMethods(String... beanMethods) {
        Map<String, Set<String>> beansMethods = new HashMap<String, Set<String>>();
        for (int i = 0; i < beanMethods.length; i += 2) {
            beansMethods.put(beanMethods[i], Collections.singleton(beanMethods[i + 1]));
        }
        return beansMethods;
    }

    /**
     * Synchronizes a bean factory holding AuthService and a bean without a class name into the
     * provider's context, which holds a bean that is gone and a method that is gone.
     */
    private static void synchronize(String platform, String url, String user, AbstractJdbcMethodSecurityProvider provider) {
        // The user name is also used as the password.
        DriverManagerDataSource dataSource = new DriverManagerDataSource(url, user, user);
        // Creates the security tables from the platform's schema script before the provider uses
        // them.
        DatabasePopulatorUtils.execute(new ResourceDatabasePopulator(
            new ClassPathResource("org/evnovex/jaf/security/domain/schema-" + platform + ".sql")), dataSource);
        String contextName = "methodsec" + System.nanoTime();
        provider.setDataSource(dataSource);
        provider.setContextName(contextName);
        try {
            // Seeds old rows: a bean the factory lacks, a method AuthService lacks, and a method
            // of madeBean.
            provider.addBeansMethods(beansMethods("goneBean", "call", "authService", "goneMethod", "madeBean", "make"));

            MethodSecurityDefinitionSourceImpl definitionSource = new MethodSecurityDefinitionSourceImpl();
            definitionSource.setMethodSecurityProvider(provider);
            definitionSource.setBeanNameRegistry(new BeanNameRegistry());
            AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
            // Selects public methods of any class under org.evnovex.jaf whose name ends in
            // Service.
            pointcut.setExpression("execution(public * org.evnovex.jaf..*Service.*(..))");
            JdbcSecuritySynchronizePostProcessor postProcessor = new JdbcSecuritySynchronizePostProcessor();
            postProcessor.setDataSource(dataSource);
            postProcessor.setQuery("DELETE FROM auth_method WHERE name = 'reloadPermissions' AND bean_id IN"
                + " (SELECT b.bean_id FROM auth_bean b JOIN auth_context c ON b.context_id = c.context_id"
                + " WHERE c.name = '" + contextName + "')");
            MethodSecuritySynchronizerImpl synchronizer = new MethodSecuritySynchronizerImpl();
            synchronizer.setMethodSecurityDefinitionSource(definitionSource);
            synchronizer.setPointcutExpression(pointcut);
            synchronizer.setProxyTargetClass(false);
            synchronizer.setPostProcessor(postProcessor);

            DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
            beanFactory.registerBeanDefinition("authService", new RootBeanDefinition(AuthServiceImpl.class));
            GenericBeanDefinition madeBean = new GenericBeanDefinition();
            madeBean.setFactoryBeanName("authService");
            madeBean.setFactoryMethodName("getCurrentAuthContext");
            // madeBean is built by a factory method, so its definition has no class name; its old
            // "make" row is expected to survive.
            beanFactory.registerBeanDefinition("madeBean", madeBean);
            // Runs the synchronization the way the container does with a bean factory
            // post-processor.
            synchronizer.postProcessBeanFactory(beanFactory);

            Set<String> authServiceMethods = new HashSet<String>();
            // The expected methods are the names of the AuthService interface methods; overloads
            // collapse into one name.
            for (Method method : AuthService.class.getMethods()) {
                authServiceMethods.add(method.getName());
            }
            authServiceMethods.remove("reloadPermissions");
            Map<String, Set<String>> expected = beansMethods("madeBean", "make");
            expected.put("authService", authServiceMethods);
            // goneBean and goneMethod are gone, madeBean is untouched, and authService holds its
            // interface methods.
            assertEquals(expected, provider.getBeansMethods());
            // The role cache was refreshed after the post-processor ran.
            assertTrue(definitionSource.getAttributes(new BeanMethod("authService", "findAllAuthRoles")).isEmpty());
            assertNull(definitionSource.getAttributes(new BeanMethod("authService", "reloadPermissions")));

            // The failure cases run on one platform only.
            if ("hsqldb".equals(platform)) {
                // A bean class that cannot be loaded makes the synchronization fail, with a
                // ClassNotFoundException as the cause.
                beanFactory.registerBeanDefinition("missing", new RootBeanDefinition("org.evnovex.jaf.Missing"));
                try {
                    synchronizer.synchronize();
                    fail();
                } catch (RuntimeException exception) {
                    assertTrue(exception.getCause() instanceof ClassNotFoundException);
                }
                try {
                    // An empty map is refused, and so is a null one.
                    provider.addBeansMethods(Collections.<String, Set<String>>emptyMap());
                    fail();
                } catch (IllegalArgumentException exception) {
                }
                try {
                    provider.removeBeansMethods(null);
                    fail();
                } catch (IllegalArgumentException exception) {
                }
            }
        } finally {
            JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
            // Removes the beans first, then the context they belong to.
            jdbcTemplate.update("DELETE FROM auth_bean WHERE context_id IN (SELECT context_id FROM auth_context WHERE name = ?)",
                contextName);
            jdbcTemplate.update("DELETE FROM auth_context WHERE name = ?", contextName);
        }
    }

    @Test
    public void synchronizeOnHsqldb() {
        synchronize("hsqldb", "jdbc:hsqldb:mem:methodsec", "SA", new HsqlMethodSecurityProvider());
    }

    @Test
    public void synchronizeOnPostgresql() {
        synchronize("postgresql", "jdbc:postgresql://localhost:5432/jaf", "jaf", new PostgresMethodSecurityProvider());
    }

    @Test(timeout = 60000)
    public void readersDuringARefreshStillSeeTheRoles() throws Exception {
        // Fifty beans, each with a method "call" that needs ADMIN.
        final Map<String, Map<String, Set<String>>> beansMethodsRoles = new HashMap<String, Map<String, Set<String>>>();
        for (int bean = 0; bean != 50; bean++) {
            beansMethodsRoles.put("bean" + bean, Collections.singletonMap("call", Collections.singleton("ADMIN")));
        }
        final MethodSecurityDefinitionSourceImpl definitionSource = new MethodSecurityDefinitionSourceImpl();
        definitionSource.setBeanNameRegistry(new BeanNameRegistry());
        // The provider supports reads only; the other methods throw, so refresh may only read the
        // roles.
        definitionSource.setMethodSecurityProvider(new MethodSecurityProvider() {
            public String getContextName() {
                return "roles";
            }

            public Map<String, Map<String, Set<String>>> getBeansMethodsRoles() {
                return beansMethodsRoles;
            }

            public Map<String, Set<String>> getBeansMethods() {
                throw new UnsupportedOperationException();
            }

            public void addBeansMethods(Map<String, Set<String>> beansMethods) {
                throw new UnsupportedOperationException();
            }

            public void removeBeansMethods(Map<String, Set<String>> beansMethods) {
                throw new UnsupportedOperationException();
            }
        });
        // Loads the roles once before any reader starts.
        definitionSource.afterPropertiesSet();
        Thread refresher = new Thread() {
            @Override
            public void run() {
                for (int refresh = 0; refresh != 20000; refresh++) {
                    // Refreshes 20000 times in a row, long enough for the readers to meet one
                    // mid-way.
                    definitionSource.refresh();
                }
            }
        };
        refresher.start();
        int unsecuredLookups = 0;
        // Reads without pause while the refresher runs; each null would mean bean0.call looked
        // unsecured mid-refresh.
        while (refresher.isAlive()) {
            if (definitionSource.getAttributes(new BeanMethod("bean0", "call")) == null) {
                unsecuredLookups++;
            }
        }
        refresher.join();
        assertEquals(0, unsecuredLookups);
    }
}
