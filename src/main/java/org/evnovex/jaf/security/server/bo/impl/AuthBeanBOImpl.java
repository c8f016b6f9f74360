/*
 * Implements the bean operations on the generic Hibernate base class, which supplies getDao and
 * the helpers that convert entities to transient AuthBeanT objects. Reads run in read-only Spring
 * transactions and update runs in a writable one. Each method passes one of the static definitions
 * to an inherited helper: GET_TDS for a single bean, LIST_TDS for list, findAll and
 * findByContextId, and UPDATE_PD for update. list turns the fields set on a pattern bean into
 * query restrictions.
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
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.PatternListSearchData;
import org.evnovex.jaf.security.domain.AuthBean;
import org.evnovex.jaf.security.domain.AuthBeanT;
import org.evnovex.jaf.security.domain.AuthMethodT;
import org.evnovex.jaf.security.server.bo.AuthBeanBO;
import org.evnovex.jaf.security.server.dao.AuthBeanDAO;
import org.springframework.transaction.annotation.Transactional;

@Guarded
public class AuthBeanBOImpl extends AbstractHibernateBO<Integer, AuthBean, AuthBeanT, AuthBeanDAO>
        implements AuthBeanBO {

    /**
     * Keyed by transient class, so one read can describe both the bean and its nested methods. The
     * bean entry names context and methods, and the method entry names domain and rolesIds, which
     * is more than LIST_TDS names.
     */
    private static final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> GET_TDS =
            new HashMap<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition>() {{
                put(AuthBeanT.class, new TransiencyDefinition(new String[]{"*", "context", "methods"}, null));
                put(AuthMethodT.class, new TransiencyDefinition(new String[]{"*", "domain", "rolesIds"}, null));
            }};

    /**
     * Shared by all three collection reads. It has an entry for AuthBeanT only and names context
     * and domain instead of methods, so list rows carry no method entries to describe.
     */
    private static final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> LIST_TDS =
            new HashMap<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition>() {{
                put(AuthBeanT.class, new TransiencyDefinition(new String[]{"*", "context", "domain"}, null));
            }};

    /**
     * The second argument is null here, while AuthDomainBOImpl and AuthMethodBOImpl pass a second
     * array to the same constructor.
     */
    private static final PersistencyDefinition<AuthBeanT> UPDATE_PD = new PersistencyDefinition<AuthBeanT>(
            new String[]{"domainId", "methods.rolesIds"}, null);

    @Override
    @Transactional(readOnly = true)
    public AuthBeanT getById(@NotNull Integer id) {
        return getTransientById(id, GET_TDS);
    }

    @Override
    @Transactional(readOnly = false)
    public void update(@NotNull AuthBeanT authBean) {
        updateTransient(authBean, UPDATE_PD);
    }

    @Override
    @Transactional(readOnly = true)
    public ListSearchResult<AuthBeanT> list(@NotNull PatternListSearchData<Integer, AuthBeanT> patternSearchData) {
        SearchCriteria<AuthBean> searchCriteria = createSearchCriteria();
        // The pattern is dereferenced without a check, so the search data must carry a non-null
        // pattern.
        AuthBeanT ap = patternSearchData.getPattern();
        searchCriteria.add(RestrictionsEx.eqOpt(searchCriteria, "id", ap.getId()));
        // ilike with MatchMode.ANYWHERE is a case-insensitive substring match: a pattern name
        // "adm" matches both "Admin" and "sysadmin".
        searchCriteria.add(RestrictionsEx.ilikeOpt(searchCriteria, "name", ap.getName(), MatchMode.ANYWHERE));
        // context.id and domain.id are paths through the bean's associations, so these filters
        // compare the related entity's key.
        searchCriteria.add(RestrictionsEx.eqOpt(searchCriteria, "context.id", ap.getContextId()));
        searchCriteria.add(RestrictionsEx.eqOpt(searchCriteria, "domain.id", ap.getDomainId()));
        // The criteria are merged with the rest of the search data by
        // ListSearchDefinition.valueOf, and the rows are converted with LIST_TDS, the same
        // definition findAll uses.
        return listTransients(ListSearchDefinition.valueOf(patternSearchData, searchCriteria), LIST_TDS);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AuthBeanT> findAll() {
        return toTransients(getDao().findAll(), LIST_TDS);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AuthBeanT> findByContextId(@NotNull Integer contextId) {
        // The DAO performs the context filtering; this layer only converts the entities it
        // returns.
        return toTransients(getDao().findByContextId(contextId), LIST_TDS);
    }

}
