/*
 * Keeps in a database a per-context registry of beans, their methods and the roles allowed on each
 * method, using SQL strings that a subclass supplies. Every public call opens its own connection,
 * resolves the context row named by contextName, runs its lookups or changes, and closes the
 * connection in a finally block. The private getContextId, getBeanId and getMethodId helpers share
 * one select-then-insert pattern, which both adding and removing rely on. The ids they return are
 * passed back untyped through setObject. Failures are rethrown wrapped in RuntimeException.
 */
package org.evnovex.jaf.security.server.provider.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.evnovex.jaf.security.server.provider.MethodSecurityProvider;
import org.evnovex.jaf.spring.AbstractJdbcBean;

public abstract class AbstractJdbcMethodSecurityProvider extends AbstractJdbcBean implements MethodSecurityProvider
{
    /**
     * Context used when setContextName is never called.
     */
    private static final String DEF_CONTEXT_NAME = "DEFAULT";

    /**
     * Every read and write is scoped to the context row with this name; changing it points the
     * next calls at another set of beans.
     */
    private String contextName = DEF_CONTEXT_NAME;

    /**
     * Subclass constructors fill in the query strings through the protected setters below, and all
     * of them must be set before any public method runs. This one takes the context name as
     * parameter 1 and yields the context id in column 1.
     */
    private String getContextIdQuery;

    /**
     * Binds only the name as parameter 1, so the statement itself must produce the new id.
     */
    private String insertContextQuery;

    /**
     * Takes the context id as parameter 1 and yields bean, method and role names in columns 1 to
     * 3; the role column may be null.
     */
    private String getBeansMethodsRolesQuery;

    /**
     * Takes the context id as parameter 1 and yields bean and method names in columns 1 and 2; the
     * method column may be null.
     */
    private String getBeansMethodsQuery;

    /**
     * Parameters are the context id, then the bean name; it yields the bean id in column 1. The
     * bean insert binds the same two values in the same order.
     */
    private String getBeanIdQuery;

    private String insertBeanQuery;

    /**
     * Takes the bean id only.
     */
    private String deleteBeanQuery;

    /**
     * Parameters are the bean id, then the method name, the same order the method insert uses.
     */
    private String getMethodIdQuery;

    private String insertMethodQuery;

    /**
     * Takes the method id only.
     */
    private String deleteMethodQuery;

    @Override
    public String getContextName()
    {
        return contextName;
    }

    /**
     * The name is not checked here. A null name makes every later public call fail with a
     * RuntimeException, because getContextId rejects null.
     */
    public void setContextName(String contextName)
    {
        this.contextName = contextName;
    }


    protected void setGetContextIdQuery(String getContextIdQuery)
    {
        this.getContextIdQuery = getContextIdQuery;
    }

    protected void setInsertContextQuery(String insertContextQuery)
    {
        this.insertContextQuery = insertContextQuery;
    }

    protected void setGetBeansMethodsRolesQuery(String getBeansMethodsRolesQuery)
    {
        this.getBeansMethodsRolesQuery = getBeansMethodsRolesQuery;
    }

    protected void setGetBeansMethodsQuery(String getBeansMethodsQuery)
    {
        this.getBeansMethodsQuery = getBeansMethodsQuery;
    }

    protected void setGetBeanIdQuery(String getBeanIdQuery)
    {
        this.getBeanIdQuery = getBeanIdQuery;
    }

    protected void setInsertBeanQuery(String insertBeanQuery)
    {
        this.insertBeanQuery = insertBeanQuery;
    }

    protected void setDeleteBeanQuery(String deleteBeanQuery)
    {
        this.deleteBeanQuery = deleteBeanQuery;
    }

    protected void setGetMethodIdQuery(String getMethodIdQuery)
    {
        this.getMethodIdQuery = getMethodIdQuery;
    }

    protected void setInsertMethodQuery(String insertMethodQuery)
    {
        this.insertMethodQuery = insertMethodQuery;
    }

    protected void setDeleteMethodQuery(String deleteMethodQuery)
    {
        this.deleteMethodQuery = deleteMethodQuery;
    }

    /**
     * Builds a bean-to-method-to-roles map from one flat result set. For example, rows (a, m1,
     * R1), (a, m1, R2), (a, m2, null) give {a={m1=[R1, R2], m2=[]}}: a null role still registers
     * the method, with an empty set.
     */
    @Override
    public Map<String,Map<String, Set<String>>> getBeansMethodsRoles()
    {
        Connection connection = openConnection();

        try
        {
            Map<String, Map<String, Set<String>>> beansMethodsRoles = new HashMap<String, Map<String, Set<String>>>();

            // This is a lookup only, because reading never inserts a context row. An unknown
            // context leaves the map empty.
            Object contextId = getContextId(connection, contextName, false);
            if (contextId != null)
            {
                PreparedStatement ps = connection.prepareStatement(getBeansMethodsRolesQuery);

                try
                {
                    ps.setObject(1, contextId);

                    ResultSet rs = ps.executeQuery();

                    while (rs.next())
                    {
                        String beanName = rs.getString(1);
                        String methodName = rs.getString(2);
                        String roleName = rs.getString(3);

                        // Inner maps and sets are created on the first row for each bean and
                        // method, so the result does not depend on row order.
                        Map<String, Set<String>> beanMethodsRoles = beansMethodsRoles.get(beanName);
                        if (beanMethodsRoles == null)
                        {
                            beanMethodsRoles = new HashMap<String, Set<String>>();
                            beansMethodsRoles.put(beanName, beanMethodsRoles);
                        }

                        Set<String> methodRoles = beanMethodsRoles.get(methodName);
                        if (methodRoles == null)
                        {
                            methodRoles = new HashSet<String>();
                            beanMethodsRoles.put(methodName, methodRoles);
                        }

                        if (roleName != null)
                            methodRoles.add(roleName);
                    }
                }
                finally
                {
                    ps.close();
                }
            }

            return beansMethodsRoles;
        }
        catch (Exception exception)
        {
            // Any failure leaves as a RuntimeException, and the finally block still closes the
            // connection.
            throw new RuntimeException(exception);
        }
        finally
        {
            closeConnection(connection);
        }
    }

    /**
     * Lists each bean of the context with its method names. A bean row can come back with a null
     * method: rows (a, null), (b, m1) give {a=[], b=[m1]}, so beans without methods still appear,
     * with an empty set.
     */
    @Override
    public Map<String,Set<String>> getBeansMethods()
    {
        Connection connection = openConnection();
        try
        {
            Map<String, Set<String>> beansMethods = new HashMap<String, Set<String>>();

            Object contextId = getContextId(connection, contextName, false);
            if (contextId != null)
            {
                PreparedStatement getBeansMethodsPS = connection.prepareStatement(getBeansMethodsQuery);
                try
                {
                    getBeansMethodsPS.setObject(1, contextId);
                    ResultSet getBeansMethodsRS = getBeansMethodsPS.executeQuery();

                    // The first next() both tests for rows and moves to the first one, so the
                    // do-while handles that row before advancing; an empty result leaves the map
                    // empty.
                    if (getBeansMethodsRS.next())
                    {
                        do
                        {
                            String beanName = getBeansMethodsRS.getString(1);
                            String methodName = getBeansMethodsRS.getString(2);

                            Set<String> beanMethods = beansMethods.get(beanName);
                            if (beanMethods == null)
                            {
                                beanMethods = new HashSet<String>();
                                beansMethods.put(beanName, beanMethods);
                            }

                            if (methodName != null)
                                beanMethods.add(methodName);

                        }
                        while (getBeansMethodsRS.next());
                    }
                }
                finally
                {
                    // Closing the statement closes its result set too.
                    getBeansMethodsPS.close();
                }
            }

            return beansMethods;
        }
        catch (Exception exception)
        {
            throw new RuntimeException(exception);
        }
        finally
        {
            closeConnection(connection);
        }
    }

    /**
     * Registers the given beans and methods under the current context. The context, each bean and
     * each method is inserted only when a lookup finds no row for it. Existing rows are found
     * first and reused, so a repeated call inserts only what is still missing.
     */
    @Override
    public void addBeansMethods(Map<String,Set<String>> beansMethods)
    {
        // A null or empty map is rejected before any connection is opened.
        if (beansMethods == null || beansMethods.isEmpty())
            throw new IllegalArgumentException();

        Connection connection = openConnection();

        try
        {
            // Unlike the read paths, adding creates the context row on first use.
            Object contextId = getContextId(connection, contextName, true);

            for (String beanName : beansMethods.keySet())
            {
                Object beanId = getBeanId(connection, contextId, beanName, true);

                // The method ids are discarded; the call is made only so that missing methods get
                // inserted.
                for (String methodName : beansMethods.get(beanName))
                    getMethodId(connection, beanId, methodName, true);
            }
        }
        catch (Exception exception)
        {
            throw new RuntimeException(exception);
        }
        finally
        {
            closeConnection(connection);
        }
    }

    /**
     * Removes what the map names from the current context, bean by bean. An unknown bean is
     * skipped, a null method set deletes the whole bean row, and a set deletes only the methods
     * that exist, so an empty set deletes nothing. An unknown context means nothing is removed and
     * nothing is created.
     */
    @Override
    public void removeBeansMethods(Map<String, Set<String>> beansMethods)
    {
        if (beansMethods == null || beansMethods.isEmpty())
            throw new IllegalArgumentException();

        Connection connection = openConnection();
        try
        {
            Object contextId = getContextId(connection, contextName, false);
            if (contextId != null)
            {
                for (String beanName : beansMethods.keySet())
                {
                    Object beanId = getBeanId(connection, contextId, beanName, false);
                    if (beanId != null)
                    {
                        Set<String> beanMethods = beansMethods.get(beanName);
                        if (beanMethods != null)
                        {
                            for (String methodName : beanMethods)
                            {
                                Object methodId = getMethodId(connection, beanId, methodName, false);
                                // Methods that are not found are skipped without any error.
                                if (methodId != null)
                                    deleteMethod(connection, methodId);
                            }
                        }
                        else
                            // no method set given: remove the whole bean
                            deleteBean(connection, beanId);
                    }
                }
            }
        }
        catch (Exception exception)
        {
            throw new RuntimeException(exception);
        }
        finally
        {
            closeConnection(connection);
        }
    }

    /**
     * Looks up the id of the context row with this name; a missing row returns null when
     * autoInsert is false and is inserted first when it is true. After the insert, the same select
     * runs again and moves to its first row to read the new id, since the insert is not asked for
     * generated keys. The id stays an Object, so whatever key type the driver returns can be bound
     * back with setObject.
     */
    private Object getContextId(Connection connection, String name, boolean autoInsert) throws Exception
    {
        // This check sits outside the try, so its IllegalArgumentException is not wrapped here;
        // the public callers wrap it.
        if (connection == null || name == null)
            throw new IllegalArgumentException();

        try
        {
            PreparedStatement getContextIdPS = connection.prepareStatement(getContextIdQuery);
            try
            {
                getContextIdPS.setString(1, name);
                ResultSet getContextIdRS = getContextIdPS.executeQuery();

                if (!getContextIdRS.next())
                {
                    if (!autoInsert)
                        return null;

                    PreparedStatement insertContextPS = connection.prepareStatement(insertContextQuery);
                    try
                    {
                        insertContextPS.setString(1, name);
                        insertContextPS.executeUpdate();

                        // Running the statement again replaces its earlier empty result set, which
                        // JDBC closes implicitly.
                        getContextIdRS = getContextIdPS.executeQuery();
                        getContextIdRS.next();
                    }
                    finally
                    {
                        insertContextPS.close();
                    }
                }

                return getContextIdRS.getObject(1);
            }
            finally
            {
                getContextIdPS.close();
            }
        }
        catch (Exception exception)
        {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Same select-then-insert pattern as getContextId, keyed by context id and bean name, so one
     * bean name can resolve to different ids in different contexts.
     */
    private Object getBeanId(Connection connection, Object contextId, String name, boolean autoInsert) throws Exception
    {
        if (connection == null || contextId == null || name == null)
            throw new IllegalArgumentException();

        try
        {
            PreparedStatement getBeanIdPS = connection.prepareStatement(getBeanIdQuery);
            try
            {
                getBeanIdPS.setObject(1, contextId);
                getBeanIdPS.setString(2, name);
                ResultSet getBeanIdRS = getBeanIdPS.executeQuery();

                if (!getBeanIdRS.next())
                {
                    if (!autoInsert)
                        return null;

                    PreparedStatement insertBeanPS = connection.prepareStatement(insertBeanQuery);
                    try
                    {
                        insertBeanPS.setObject(1, contextId);
                        insertBeanPS.setString(2, name);
                        insertBeanPS.executeUpdate();

                        getBeanIdRS = getBeanIdPS.executeQuery();
                        getBeanIdRS.next();
                    }
                    finally
                    {
                        insertBeanPS.close();
                    }
                }

                return getBeanIdRS.getObject(1);
            }
            finally
            {
                getBeanIdPS.close();
            }
        }
        catch (Exception exception)
        {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Unlike the lookups, failures here are not wrapped; they go up to removeBeansMethods, which
     * wraps them.
     */
    private void deleteBean(Connection connection, Object beanId) throws Exception
    {
        if (connection == null || beanId == null)
            throw new IllegalArgumentException();

        PreparedStatement deleteBeanPS = connection.prepareStatement(deleteBeanQuery);
        try
        {
            deleteBeanPS.setObject(1, beanId);
            deleteBeanPS.executeUpdate();
        }
        finally
        {
            deleteBeanPS.close();
        }
    }

    /**
     * The same pattern one level down, keyed by bean id and method name.
     */
    private Object getMethodId(Connection connection, Object beanId, String name, boolean autoInsert) throws Exception
    {
        if (connection == null || beanId == null || name == null)
            throw new IllegalArgumentException();

        try
        {
            PreparedStatement getMethodIdPS = connection.prepareStatement(getMethodIdQuery);
            try
            {
                getMethodIdPS.setObject(1, beanId);
                getMethodIdPS.setString(2, name);

                ResultSet getMethodIdRS = getMethodIdPS.executeQuery();
                if (!getMethodIdRS.next())
                {
                    if (!autoInsert)
                        return null;

                    PreparedStatement insertMethodPS = connection.prepareStatement(insertMethodQuery);
                    try
                    {
                        insertMethodPS.setObject(1, beanId);
                        insertMethodPS.setString(2, name);
                        insertMethodPS.executeUpdate();

                        getMethodIdRS = getMethodIdPS.executeQuery();
                        getMethodIdRS.next();
                    }
                    finally
                    {
                        insertMethodPS.close();
                    }
                }

                return getMethodIdRS.getObject(1);
            }
            finally
            {
                getMethodIdPS.close();
            }
        }
        catch (Exception exception)
        {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Deletes by id only; like deleteBean, it leaves wrapping to the caller.
     */
    private void deleteMethod(Connection connection, Object methodId) throws Exception
    {
        if (connection == null || methodId == null)
            throw new IllegalArgumentException();

        PreparedStatement deleteMethodPS = connection.prepareStatement(deleteMethodQuery);
        try
        {
            deleteMethodPS.setObject(1, methodId);
            deleteMethodPS.executeUpdate();
        }
        finally
        {
            deleteMethodPS.close();
        }
    }
}
