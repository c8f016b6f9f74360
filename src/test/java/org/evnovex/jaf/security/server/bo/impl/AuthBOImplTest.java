/*
 * Tests the role, domain, bean and method business objects against the example database, on
 * contexts, beans and methods that a JDBC method security provider creates. Each test first calls
 * context, which stores bean methods through the provider and reads back the context id. It then
 * inserts roles and domains through the BOs and checks lookups, pattern lists, updates and
 * deletes. Updates keep only some fields, such as a role's name or a method's roles. Saving or
 * deleting with an older version is refused with OutdatedEntityVersionException.
 */
package org.evnovex.jaf.security.server.bo.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.evnovex.jaf.lang.AppException;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.PatternListSearchData;
import org.evnovex.jaf.persistence.exception.OutdatedEntityVersionException;
import org.evnovex.jaf.security.domain.AuthBeanT;
import org.evnovex.jaf.security.domain.AuthDomainT;
import org.evnovex.jaf.security.domain.AuthMethodT;
import org.evnovex.jaf.security.domain.AuthRole.TypeEnum;
import org.evnovex.jaf.security.domain.AuthRoleT;
import org.evnovex.jaf.security.server.bo.AuthBeanBO;
import org.evnovex.jaf.security.server.bo.AuthContextBO;
import org.evnovex.jaf.security.server.bo.AuthDomainBO;
import org.evnovex.jaf.security.server.bo.AuthMethodBO;
import org.evnovex.jaf.security.server.bo.AuthRoleBO;
import org.evnovex.jaf.security.server.provider.jdbc.AbstractJdbcMethodSecurityProvider;
import org.evnovex.jaf.security.server.provider.jdbc.HsqlMethodSecurityProvider;
import org.evnovex.jaf.security.server.provider.jdbc.PostgresMethodSecurityProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Jobs: the security BOs of the example context (HSQLDB; PostgreSQL with the jdbc.* settings given
 * as system properties) on contexts, beans and methods that the JDBC provider creates, as the
 * synchronizer does.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:org/evnovex/jaf/hibernate/testdomain/test-context.xml")
public class AuthBOImplTest {

    @Autowired
    private DataSource dataSource;
    /**
     * Chooses the provider class in provider(), so the stored rows match the platform of the
     * configured data source.
     */
    @Value("${jdbc.platform}")
    private String platform;
    /** Context names of this run: a PostgreSQL database keeps those of earlier runs. */
    private final String roles = "roles" + System.nanoTime(), beans = "beans" + System.nanoTime();
    @Autowired
    private AuthContextBO contextBO;
    @Autowired
    private AuthBeanBO beanBO;
    @Autowired
    private AuthMethodBO methodBO;
    @Autowired
    private AuthRoleBO roleBO;
    @Autowired
    private AuthDomainBO domainBO;

    private AbstractJdbcMethodSecurityProvider provider(String contextName) {
        // Only the exact value "postgresql" selects the PostgreSQL provider; every other platform
        // value gets the HSQL one.
        AbstractJdbcMethodSecurityProvider provider = "postgresql".equals(platform)
                ? new PostgresMethodSecurityProvider() : new HsqlMethodSecurityProvider();
        provider.setDataSource(dataSource);
        provider.setContextName(contextName);
        return provider;
    }

    /** Stores the beans' methods under the context and returns the context's id. */
    private Integer context(String name, String bean, String... methods) {
        AbstractJdbcMethodSecurityProvider provider = provider(name);
        // Maps one bean to its method names; the HashSet drops repeated names. beansAndMethods
        // calls this twice with the same context name and then finds two beans there, so a second
        // call adds to an existing context.
        provider.addBeansMethods(Collections.<String, Set<String>>singletonMap(bean, new HashSet<String>(Arrays.asList(methods))));
        // The provider call returns nothing used here, so the id is read back by context name.
        return contextBO.getByName(name).getId();
    }

    /**
     * Wraps an example entity as list criteria. In the assertions below, set fields filter and
     * names match case-insensitively by part: "oo" finds ROLE_ROOT, "SALES" finds "Sales dept",
     * "FOO" finds fooBean and "GE" finds get.
     */
    private static <T extends Entity<Integer>> PatternListSearchData<Integer, T> pattern(T pattern) {
        return new PatternListSearchData<Integer, T>(pattern);
    }

    private static AuthRoleT role(String name, TypeEnum type, Integer contextId) {
        AuthRoleT role = new AuthRoleT();
        role.setName(name);
        role.setType(type);
        role.setContextId(contextId);
        return role;
    }

    private Integer domain(String name, Integer contextId) {
        AuthDomainT domain = new AuthDomainT();
        domain.setName(name);
        domain.setContextId(contextId);
        return domainBO.insert(domain);
    }

    @Test
    public void rolesAndDomains() throws Exception {
        // Two contexts hold the same bean, so the same role name can be inserted in each.
        Integer ctx = context(roles, "roleBean", "call");
        Integer other = context(roles + "2", "roleBean", "call");
        Integer adminId = roleBO.insert(role("ROLE_ADMIN", TypeEnum.SERVICE, ctx));
        roleBO.insert(role("ROLE_CLERK", TypeEnum.BUSINESS, ctx));
        // The same name is accepted in a different context.
        roleBO.insert(role("ROLE_ADMIN", TypeEnum.SERVICE, other));

        AuthRoleT admin = roleBO.getById(adminId);
        assertEquals("ROLE_ADMIN", admin.getName());
        assertEquals(roles, admin.getContext().getName());
        assertEquals(ctx, admin.getContextId());

        // type and context stay as inserted
        AuthRoleT stale = roleBO.getById(adminId);
        Thread.sleep(2); // versions are timestamps in milliseconds
        // Name, type and context are all changed, but the reload below expects only the name to be
        // kept.
        admin.setName("ROLE_ROOT");
        admin.setType(TypeEnum.BUSINESS);
        admin.setContextId(other);
        roleBO.update(admin);
        admin = roleBO.getById(adminId);
        assertEquals("ROLE_ROOT", admin.getName());
        assertEquals(TypeEnum.SERVICE, admin.getType());
        assertEquals(ctx, admin.getContextId());
        // stale was loaded before the update, so its version is older than the stored one. The
        // save must fail and leave ROLE_ROOT in place.
        try {
            roleBO.update(stale);
            fail();
        } catch (OutdatedEntityVersionException e) {
            assertEquals("ROLE_ROOT", roleBO.getById(adminId).getName());
        }

        AuthRoleT p = new AuthRoleT();
        p.setContextId(ctx);
        // ctx holds ROLE_ROOT (still SERVICE) and ROLE_CLERK (BUSINESS). Adding the BUSINESS type
        // narrows the two matches to the clerk.
        assertEquals(2, roleBO.list(pattern(p)).getItemsCount());
        p.setType(TypeEnum.BUSINESS);
        assertEquals("ROLE_CLERK", roleBO.list(pattern(p)).getItems().get(0).getName());
        // The id and the partial name must both match, so the result is the single renamed admin
        // role.
        p = new AuthRoleT();
        p.setName("oo");
        p.setId(adminId);
        assertEquals(1, roleBO.list(pattern(p)).getItemsCount());
        assertEquals(2, roleBO.findByContextId(ctx).size());
        // Only the ROLE_ADMIN inserted under the second context is there.
        assertEquals(1, roleBO.findByContextId(other).size());

        Integer dId = domain("Sales", ctx);
        domain("Stock", ctx);
        AuthDomainT d = domainBO.getById(dId);
        assertEquals(roles, d.getContext().getName());
        d.setName("Sales dept");
        d.setContextId(other);
        // As with roles, the change of context is dropped and only the new name is stored.
        domainBO.update(d);
        d = domainBO.getById(dId);
        assertEquals("Sales dept", d.getName());
        assertEquals(ctx, d.getContextId());
        AuthDomainT dp = new AuthDomainT();
        dp.setContextId(ctx);
        // The context filter excludes the other context, and the name part excludes "Stock", so
        // the first item is the renamed domain.
        dp.setName("SALES");
        assertEquals(dId, domainBO.list(pattern(dp)).getItems().get(0).getId());
        assertEquals(2, domainBO.findByContextId(ctx).size());

        // deleting: a stale version is refused; a role or domain in use goes, its links with it
        Integer methodId = methodBO.findByBeanId(beanBO.findByContextId(ctx).get(0).getId()).get(0).getId();
        // roleBean has a single method, "call"; linking it to the role and the domain lets the
        // deletes below show that the links go too.
        AuthMethodT method = methodBO.getById(methodId);
        method.getRolesIds().add(adminId);
        methodBO.update(method);
        methodBO.assignDomain(new Integer[] {methodId}, dId);
        try {
            // stale.getVersion() predates the update, so the delete is refused and the method
            // keeps its role link.
            roleBO.deleteTransientById(adminId, stale.getVersion());
            fail();
        } catch (OutdatedEntityVersionException e) {
            assertEquals(Collections.singleton(adminId), methodBO.getById(methodId).getRolesIds());
        }
        // admin was reloaded after the update, so its version is current and the delete succeeds;
        // d was also reloaded after its update.
        assertTrue(roleBO.deleteTransientById(adminId, admin.getVersion()));
        assertTrue(domainBO.deleteTransientById(dId, d.getVersion()));
        assertNull(roleBO.getById(adminId));
        assertNull(domainBO.getById(dId));
        // The method is read back through a pattern list by id, and its role and domain links are
        // expected to be empty.
        AuthMethodT mp = new AuthMethodT();
        mp.setId(methodId);
        method = methodBO.list(pattern(mp)).getItems().get(0);
        assertTrue(method.getRolesIds().isEmpty());
        assertNull(method.getDomainId());
    }

    @Test
    public void beansAndMethods() {
        // ctx gets fooBean (get, put) and barBean (run); the second context gets bazBean.
        Integer ctx = context(beans, "fooBean", "get", "put");
        context(beans, "barBean", "run");
        Integer other = context(beans + "2", "bazBean", "run");
        Integer roleId = roleBO.insert(role("ROLE_USER", TypeEnum.SERVICE, ctx));
        Integer dId = domain("Sales", ctx);
        // A domain with the same name in the other context is used later to test assigning across
        // contexts.
        Integer otherDomainId = domain("Sales", other);

        AuthBeanT bp = new AuthBeanT();
        bp.setContextId(ctx);
        assertEquals(2, beanBO.list(pattern(bp)).getItemsCount());
        assertEquals(2, beanBO.findByContextId(ctx).size());
        bp.setName("FOO");
        // The list item only gives the id; getById loads the bean with its context and methods.
        AuthBeanT foo = beanBO.getById(beanBO.list(pattern(bp)).getItems().get(0).getId());
        assertEquals("fooBean", foo.getName());
        assertEquals(beans, foo.getContext().getName());
        assertEquals(2, foo.getMethods().size());

        // the bean's domain and its methods' roles are written, nothing else
        foo.setDomainId(dId);
        foo.setName("renamed");
        // The double cast views the methods as AuthMethodT so that their role ids can be edited.
        for (AuthMethodT m : (Set<AuthMethodT>) (Set<?>) foo.getMethods()) {
            m.getRolesIds().add(roleId);
        }
        // Only the domain and the methods' roles are expected to be written; the rename is
        // dropped, as the next assertion shows.
        beanBO.update(foo);
        foo = beanBO.getById(foo.getId());
        assertEquals("fooBean", foo.getName());
        assertEquals(dId, foo.getDomainId());
        bp = new AuthBeanT();
        bp.setDomainId(dId);
        foo = beanBO.list(pattern(bp)).getItems().get(0);
        // The entity text is context name, "#", bean name, then the domain name in parentheses.
        // Clearing the domain on the loaded copy drops the suffix.
        assertEquals(beans + "#fooBean (Sales)", foo.getEntityText());
        foo.setDomain(null);
        assertEquals(beans + "#fooBean", foo.getEntityText());
        Map<String, Set<String>> fooRoles = new HashMap<String, Set<String>>();
        fooRoles.put("get", Collections.singleton("ROLE_USER"));
        fooRoles.put("put", Collections.singleton("ROLE_USER"));
        // A fresh provider reads the roles per method from the tables, which confirms that the
        // bean update wrote them there.
        assertEquals(fooRoles, provider(beans).getBeansMethodsRoles().get("fooBean"));

        List<AuthMethodT> methods = methodBO.findByBeanId(foo.getId());
        assertEquals(2, methods.size());
        // The order from findByBeanId is not assumed, so "get" is picked by name.
        AuthMethodT get = methods.get(0).getName().equals("get") ? methods.get(0) : methods.get(1);
        AuthMethodT mp = new AuthMethodT();
        AuthBeanT mbp = new AuthBeanT();
        mbp.setContextId(ctx);
        mp.setBean(mbp);
        // Filtering through a nested bean with only contextId set matches get, put and run in ctx,
        // which makes 3; bazBean's run is in the other context.
        assertEquals(3, methodBO.list(pattern(mp)).getItemsCount());
        mp.setBeanId(foo.getId());
        mp.setName("GE");
        // "GE" matches get but not put within fooBean.
        assertEquals(get.getId(), methodBO.list(pattern(mp)).getItems().get(0).getId());

        // a method keeps its name and bean; its roles are written
        get = methodBO.getById(get.getId());
        assertEquals("fooBean", get.getBean().getName());
        // The rename is ignored, while the cleared role set is saved.
        get.setName("renamed");
        get.getRolesIds().clear();
        methodBO.update(get);
        get = methodBO.getById(get.getId());
        assertEquals("get", get.getName());
        assertTrue(get.getRolesIds().isEmpty());

        Integer[] fooMethods = {methods.get(0).getId(), methods.get(1).getId()};
        methodBO.assignDomain(fooMethods, dId);
        mp = new AuthMethodT();
        mp.setDomainId(dId);
        assertEquals(2, methodBO.list(pattern(mp)).getItemsCount());
        try {
            // The domain belongs to the other context, so assigning it is refused. The message
            // names the method id, the domain id and the domain's context name.
            methodBO.assignDomain(new Integer[] {fooMethods[0]}, otherDomainId);
            fail();
        } catch (AppException e) {
            assertEquals("Context of method with id " + fooMethods[0] + " is not the same as context of domain with id "
                    + otherDomainId + " ('" + beans + "2')", e.getMessage());
        }
        // Both methods lose their domain, so the domain filter in mp now matches none.
        methodBO.unassignDomain(fooMethods);
        assertEquals(0, methodBO.list(pattern(mp)).getItemsCount());
    }
}
