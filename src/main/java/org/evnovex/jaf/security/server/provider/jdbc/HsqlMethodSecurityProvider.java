/*
 * Supplies HSQLDB SQL for the JDBC provider. The constructor hands each statement to the matching
 * protected setter, and the base class binds parameters and reads result columns by position. New
 * ids come from the sequences auth_context_seq, auth_bean_seq and auth_method_seq through NEXT
 * VALUE FOR.
 */
package org.evnovex.jaf.security.server.provider.jdbc;

public class HsqlMethodSecurityProvider extends AbstractJdbcMethodSecurityProvider
{

    private static final String GET_CONTEXT_ID_QUERY =
            "SELECT context_id" +
            " FROM auth_context" +
            " WHERE name = ?";

    private static final String INSERT_CONTEXT_QUERY =
            "INSERT INTO auth_context" +
            " (context_id, name)" +
            " VALUES(NEXT VALUE FOR auth_context_seq, ?)";

    /**
     * The inner join to auth_method drops beans that have no methods. The left joins keep methods
     * that have no roles and return a null role name for them, which the base class turns into an
     * empty role set.
     */
    private static final String GET_BEANS_METHODS_ROLES_QUERY =
            "SELECT b.name, m.name, r.name" +
            " FROM auth_bean b" +
            " JOIN auth_method m" +
            " ON b.bean_id=m.bean_id" +
            " LEFT JOIN auth_method_role mr" +
            " ON m.method_id=mr.method_id" +
            " LEFT JOIN auth_role r" +
            " ON mr.role_id=r.role_id" +
            " WHERE b.context_id = ?" +
            " ORDER BY b.name, m.name, r.name";

    /**
     * Here the left join keeps beans with no methods and returns a null method name for them, so
     * such beans appear with an empty method set.
     */
    private static final String GET_BEANS_METHODS_QUERY =
            "SELECT b.name, m.name" +
            " FROM auth_bean b" +
            " LEFT JOIN auth_method m" +
            " ON b.bean_id=m.bean_id" +
            " WHERE b.context_id = ?";

    private static final String GET_BEAN_ID_QUERY =
            "SELECT bean_id" +
            " FROM auth_bean" +
            " WHERE context_id = ?" +
            " AND name = ?";

    private static final String INSERT_BEAN_QUERY =
            "INSERT INTO auth_bean" +
            " (bean_id, context_id, name)" +
            " VALUES(NEXT VALUE FOR auth_bean_seq, ?, ?)";

    private static final String DELETE_BEAN_QUERY =
            "DELETE FROM auth_bean" +
            " WHERE bean_id = ?";

    private static final String GET_METHOD_ID_QUERY =
            "SELECT method_id" +
            " FROM auth_method" +
            " WHERE bean_id = ?" +
            " AND name = ?";

    private static final String INSERT_METHOD_QUERY =
            "INSERT INTO auth_method" +
            " (method_id, bean_id, name)" +
            " VALUES(NEXT VALUE FOR auth_method_seq, ?, ?)";

    private static final String DELETE_METHOD_QUERY =
            "DELETE FROM auth_method" +
            " WHERE method_id = ?";

    /**
     * All ten setters run here because the base class prepares each string exactly as given when a
     * public method is called.
     */
    public HsqlMethodSecurityProvider()
    {
        setGetContextIdQuery(GET_CONTEXT_ID_QUERY);
        setInsertContextQuery(INSERT_CONTEXT_QUERY);
        setGetBeansMethodsRolesQuery(GET_BEANS_METHODS_ROLES_QUERY);
        setGetBeansMethodsQuery(GET_BEANS_METHODS_QUERY);
        setGetBeanIdQuery(GET_BEAN_ID_QUERY);
        setInsertBeanQuery(INSERT_BEAN_QUERY);
        setDeleteBeanQuery(DELETE_BEAN_QUERY);
        setGetMethodIdQuery(GET_METHOD_ID_QUERY);
        setInsertMethodQuery(INSERT_METHOD_QUERY);
        setDeleteMethodQuery(DELETE_METHOD_QUERY);
    }
}
