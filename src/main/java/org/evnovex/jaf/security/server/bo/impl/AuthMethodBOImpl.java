/*
 * Implements the method operations, including moving methods into and out of domains. assignDomain
 * and unassignDomain load entities through the DAOs and change them with setDomain inside a
 * writable transaction, instead of going through updateTransient. domainDAO is injected by
 * setDomainDAO, marked @Required, and is used only by assignDomain. Reads convert with GET_TDS or
 * LIST_TDS, and list can also filter on the context of the method's bean.
 */
package org.evnovex.jaf.security.server.bo.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.oval.constraint.NotNull;
import net.sf.oval.guard.Guarded;

import org.hibernate.criterion.MatchMode;
import org.evnovex.jaf.hibernate.AbstractHibernateBO;
import org.evnovex.jaf.hibernate.ListSearchDefinition;
import org.evnovex.jaf.hibernate.PersistencyDefinition;
import org.evnovex.jaf.hibernate.SearchCriteria;
import org.evnovex.jaf.hibernate.TransiencyDefinition;
import org.evnovex.jaf.hibernate.criterion.RestrictionsEx;
import org.evnovex.jaf.lang.AppException;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.PatternListSearchData;
import org.evnovex.jaf.persistence.exception.UnknownEntityException;
import org.evnovex.jaf.security.domain.AuthBeanT;
import org.evnovex.jaf.security.domain.AuthContext;
import org.evnovex.jaf.security.domain.AuthDomain;
import org.evnovex.jaf.security.domain.AuthMethod;
import org.evnovex.jaf.security.domain.AuthMethodT;
import org.evnovex.jaf.security.server.bo.AuthMethodBO;
import org.evnovex.jaf.security.server.dao.AuthDomainDAO;
import org.evnovex.jaf.security.server.dao.AuthMethodDAO;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Transactional;

@Guarded
public class AuthMethodBOImpl extends AbstractHibernateBO<Integer, AuthMethod, AuthMethodT, AuthMethodDAO>
        implements AuthMethodBO {

    /**
     * Used only by update, since this class offers no insert; name and beanId sit in the second
     * array, apart from rolesIds.
     */
    private static final PersistencyDefinition<AuthMethodT> PERSIST_PD =
            new PersistencyDefinition<AuthMethodT>(new String[]{"*", "rolesIds"}, new String[]{"name", "beanId"});

    /**
     * A single method read names its bean and rolesIds, and the bean's context; LIST_TDS adds
     * domain at both levels.
     */
    private static final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> GET_TDS =
            new HashMap<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition>() {{
                put(AuthMethodT.class, new TransiencyDefinition(new String[]{"*", "bean", "rolesIds"}, null));
                put(AuthBeanT.class, new TransiencyDefinition(new String[]{"*", "context"}, null));
            }};

    private static final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> LIST_TDS =
            new HashMap<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition>() {{
                put(AuthMethodT.class, new TransiencyDefinition(new String[]{"*", "bean", "domain", "rolesIds"}, null));
                put(AuthBeanT.class, new TransiencyDefinition(new String[]{"*", "context", "domain"}, null));
            }};

    /**
     * assignDomain dereferences this without a null check, so it must be injected before that
     * method is called.
     */
    private AuthDomainDAO domainDAO;

    @Override
    @Transactional(readOnly = true)
    public AuthMethodT getById(@NotNull Integer id) {
        return getTransientById(id, GET_TDS);
    }

    @Override
    @Transactional(readOnly = false)
    public void update(@NotNull AuthMethodT authMethod) {
        updateTransient(authMethod, PERSIST_PD);
    }

    @Override
    @Transactional(readOnly = false)
    public void assignDomain(@NotNull Integer[] methodIds, @NotNull Integer domainId) {
        // The domain is resolved before any method, so an unknown domainId fails with
        // UnknownEntityException before any method is changed; with an empty methodIds array this
        // lookup is the only work done.
        AuthDomain domain = domainDAO.getById(domainId);
        if (domain == null) {
            throw new UnknownEntityException(AuthDomain.class, domainId);
        }
        AuthContext domainContext = domain.getContext();
        AuthMethodDAO methodDAO = getDao();
        // Methods are handled in array order; a missing or mismatched method throws after earlier
        // methods already had setDomain called, and whether those changes persist rests on how the
        // transaction treats that exception.
        for (Integer methodId : methodIds) {
            AuthMethod method = methodDAO.getById(methodId);
            if (method == null) {
                throw new UnknownEntityException(AuthMethod.class, methodId);
            }
            // Needs each method's bean and the bean's context to be non-null. Ids are compared
            // with equals, not ==, so large Integer ids still compare by value. Example: a method
            // whose bean is in context 3 and a domain in context 5 give an AppException with the
            // method id, the domain id and the domain's context name.
            if (!method.getBean().getContext().getId().equals(domainContext.getId())) {
                throw new AppException("Context of method with id {0} is not the same as context of domain with id {1} (''{2}'')",
                        methodId, domainId, domainContext.getName());
            }
            method.setDomain(domain);
        }
    }

    @Override
    @Transactional(readOnly = false)
    public void unassignDomain(@NotNull Integer[] methodIds) {
        AuthMethodDAO methodDAO = getDao();
        for (Integer methodId : methodIds) {
            AuthMethod method = methodDAO.getById(methodId);
            if (method == null) {
                throw new UnknownEntityException(AuthMethod.class, methodId);
            }
            // Only existence is checked; a method that already has no domain is accepted and stays
            // without one.
            method.setDomain(null);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public ListSearchResult<AuthMethodT> list(@NotNull PatternListSearchData<Integer, AuthMethodT> patternSearchData) {
        SearchCriteria<AuthMethod> searchCriteria = createSearchCriteria();
        AuthMethodT ap = patternSearchData.getPattern();
        searchCriteria.add(RestrictionsEx.eqOpt(searchCriteria, "id", ap.getId()));
        searchCriteria.add(RestrictionsEx.ilikeOpt(searchCriteria, "name", ap.getName(), MatchMode.ANYWHERE));
        // bean.id and domain.id filter through the method's associations by the related keys.
        searchCriteria.add(RestrictionsEx.eqOpt(searchCriteria, "bean.id", ap.getBeanId()));
        searchCriteria.add(RestrictionsEx.eqOpt(searchCriteria, "domain.id", ap.getDomainId()));
        // getBean's value must be an AuthBeanT or the cast fails; only when a pattern bean is
        // present does its contextId add a filter two associations deep, through bean to context.
        AuthBeanT abp = (AuthBeanT) ap.getBean();
        if (abp != null) {
            searchCriteria.add(RestrictionsEx.eqOpt(searchCriteria, "bean.context.id", abp.getContextId()));
        }
        return listTransients(ListSearchDefinition.valueOf(patternSearchData, searchCriteria), LIST_TDS);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AuthMethodT> findByBeanId(@NotNull Integer beanId) {
        // Converted with LIST_TDS, so these rows have the same shape as list results.
        return toTransients(getDao().findByBeanId(beanId), LIST_TDS);
    }


    /**
     * Marks the property for Spring's required-property check, so a configuration that never sets
     * domainDAO can be reported.
     */
    @Required
    public void setDomainDAO(AuthDomainDAO domainDAO) {
        this.domainDAO = domainDAO;
    }
}
