/*
 * Declares the domain operations: insert returning an Integer (the entity key type), update,
 * lookup by id, pattern-based listing, and listing all domains or those of one context.
 */
package org.evnovex.jaf.security.server.bo;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.hibernate.HibernateBO;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.PatternListSearchData;
import org.evnovex.jaf.security.domain.AuthDomain;
import org.evnovex.jaf.security.domain.AuthDomainT;

public interface AuthDomainBO extends HibernateBO<Integer, AuthDomain, AuthDomainT> {

    Integer insert(@NotNull AuthDomainT authDomain);

    void update(@NotNull AuthDomainT authDomain);

    AuthDomainT getById(@NotNull Integer id);

    ListSearchResult<AuthDomainT> list(@NotNull PatternListSearchData<Integer, AuthDomainT> patternSearchData);

    List<AuthDomainT> findAll();

    List<AuthDomainT> findByContextId(@NotNull Integer contextId);
}
