/*
 * Declares the read-only operations on contexts: lookup by id or by name, pattern-based listing,
 * and listing all contexts.
 */
package org.evnovex.jaf.security.server.bo;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.hibernate.HibernateBO;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.PatternListSearchData;
import org.evnovex.jaf.security.domain.AuthContext;
import org.evnovex.jaf.security.domain.AuthContextT;

public interface AuthContextBO extends HibernateBO<Integer, AuthContext, AuthContextT> {

    AuthContextT getById(@NotNull Integer id);

    /**
     * The implementation returns null when no context has this name, so callers must check the
     * result.
     */
    AuthContextT getByName(@NotNull String name);

    ListSearchResult<AuthContextT> list(@NotNull PatternListSearchData<Integer, AuthContextT> patternSearchData);

    List<AuthContextT> findAll();

}
