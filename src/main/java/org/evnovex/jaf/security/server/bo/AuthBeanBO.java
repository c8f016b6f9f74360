/*
 * Declares the business operations on beans: read by id, update, pattern-based listing, and
 * listing all beans or those of one context, with @NotNull marking the parameters as OVal
 * constraints.
 */
package org.evnovex.jaf.security.server.bo;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.hibernate.HibernateBO;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.PatternListSearchData;
import org.evnovex.jaf.security.domain.AuthBean;
import org.evnovex.jaf.security.domain.AuthBeanT;

public interface AuthBeanBO extends HibernateBO<Integer, AuthBean, AuthBeanT> {

    AuthBeanT getById(@NotNull Integer id);

    /**
     * The implementation hands the bean to updateTransient with a definition naming only domainId
     * and methods.rolesIds.
     */
    void update(@NotNull AuthBeanT authBean);

    ListSearchResult<AuthBeanT> list(@NotNull PatternListSearchData<Integer, AuthBeanT> patternSearchData);

    List<AuthBeanT> findAll();

    List<AuthBeanT> findByContextId(@NotNull Integer contextId);

}
