/*
 * Supplies PostgreSQL SQL for the JDBC provider. The constructor passes each string to the base
 * class, which binds parameters and reads result columns by position. Ids are drawn with nextval
 * from auth_context_seq, auth_bean_seq and auth_method_seq.
 */
package org.evnovex.jaf.security.server.provider.jdbc;

public class PostgresMethodSecurityProvider extends AbstractJdbcMethodSecurityProvider
{
    private static final String GET_CONTEXT_ID_QUERY =
            "SELECT context_id" +
            " FROM auth_context" +
            " WHERE name = ?";

    private static final String INSERT_CONTEXT_QUERY =
            "INSERT INTO auth_context" +
            " (context_id, name)" +
            " VALUES(nextval('auth_context_seq'), ?)";

    /**
     * USING joins on the same-named columns. The inner join to auth_method leaves out beans
     * without methods, and the left joins keep methods without roles as rows with a null role
     * name.
     */
    private static final String GET_BEANS_METHODS_ROLES_QUERY =
            "SELECT b.name, m.name, r.name" +
            " FROM auth_bean b" +
            " JOIN auth_method m USING(bean_id)" +
            " LEFT JOIN auth_method_role mr USING(method_id)" +
            " LEFT JOIN auth_role r USING(role_id)" +
            " WHERE b.context_id = ?" +
            " ORDER BY b.name, m.name, r.name";

    /**
     * The left join keeps beans without methods; the base class maps their null method name to an
     * empty set.
     */
    private static final String GET_BEANS_METHODS_QUERY =
            "SELECT b.name, m.name" +
            " FROM auth_bean b" +
            " LEFT JOIN auth_method m USING(bean_id)" +
            " WHERE b.context_id = ?";

    /**
     * Bound as context id then bean name, the same order the bean insert uses; the base class
     * relies on that order.
     */
    private static final String GET_BEAN_ID_QUERY =
            "SELECT bean_id" +
            " FROM auth_bean" +
            " WHERE context_id = ?" +
            " AND name = ?";

    private static final String INSERT_BEAN_QUERY =
            "INSERT INTO auth_bean" +
            " (bean_id, context_id, name)" +
            " VALUES(nextval('auth_bean_seq'), ?, ?)";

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
            " VALUES(nextval('auth_method_seq'), ?, ?)";

    private static final String DELETE_METHOD_QUERY =
            "DELETE FROM auth_method" +
            " WHERE method_id = ?";

    /**
     * Wires every statement into the base class; any statement left unset leaves the public method
     * that prepares it without its SQL.
     */
    public PostgresMethodSecurityProvider()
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
