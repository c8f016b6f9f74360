/*
 * Declares the operations on methods: read and update one method, attach several methods to a
 * domain or detach them, list by pattern, and find the methods of one bean.
 */
package org.evnovex.jaf.security.server.bo;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.hibernate.HibernateBO;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.PatternListSearchData;
import org.evnovex.jaf.security.domain.AuthMethod;
import org.evnovex.jaf.security.domain.AuthMethodT;

public interface AuthMethodBO extends HibernateBO<Integer, AuthMethod, AuthMethodT> {

    AuthMethodT getById(@NotNull Integer id);

    void update(@NotNull AuthMethodT authMethod);

    /**
     * The implementation rejects an unknown domain or method id, and any method whose bean's
     * context differs from the domain's context.
     */
    void assignDomain(@NotNull Integer[] methodIds, @NotNull Integer domainId);

    void unassignDomain(@NotNull Integer[] methodIds);

    ListSearchResult<AuthMethodT> list(@NotNull PatternListSearchData<Integer, AuthMethodT> patternSearchData);

    List<AuthMethodT> findByBeanId(@NotNull Integer beanId);
}
