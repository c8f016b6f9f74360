/*
 * Declares the role operations: insert returning an Integer, the same type as the entity key,
 * update, lookup by id, pattern-based listing, and listing all roles or those of one context.
 */
package org.evnovex.jaf.security.server.bo;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.hibernate.HibernateBO;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.PatternListSearchData;
import org.evnovex.jaf.security.domain.AuthRole;
import org.evnovex.jaf.security.domain.AuthRoleT;

public interface AuthRoleBO extends HibernateBO<Integer, AuthRole, AuthRoleT> {

    Integer insert(@NotNull AuthRoleT authRole);

    void update(@NotNull AuthRoleT authRole);

    AuthRoleT getById(@NotNull Integer id);

    ListSearchResult<AuthRoleT> list(@NotNull PatternListSearchData<Integer, AuthRoleT> patternSearchData);

    List<AuthRoleT> findAll();

    /**
     * The context id is given as a plain Integer key, not a context object.
     */
    List<AuthRoleT> findByContextId(@NotNull Integer contextId);

}
