/*
 * Implements the domain operations: insert and update in writable transactions, and reads in
 * read-only ones. Single reads use GET_TDS, collection reads use LIST_TDS, update uses UPDATE_PD,
 * and insert passes null to insertTransient. list filters on the pattern's id, name and context
 * id.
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
import org.evnovex.jaf.security.domain.AuthDomain;
import org.evnovex.jaf.security.domain.AuthDomainT;
import org.evnovex.jaf.security.server.bo.AuthDomainBO;
import org.evnovex.jaf.security.server.dao.AuthDomainDAO;
import org.springframework.transaction.annotation.Transactional;

@Guarded
public class AuthDomainBOImpl extends AbstractHibernateBO<Integer, AuthDomain, AuthDomainT, AuthDomainDAO>
        implements AuthDomainBO {

    /**
     * Holds the same entry as LIST_TDS, AuthDomainT with "*" and "context", so single reads and
     * lists are converted alike; the two maps are separate, so changing one does not change the
     * other.
     */
    private static final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> GET_TDS =
            new HashMap<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition>() {{
                put(AuthDomainT.class, new TransiencyDefinition(new String[]{"*", "context"}, null));
            }};

    private static final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> LIST_TDS =
            new HashMap<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition>() {{
                put(AuthDomainT.class, new TransiencyDefinition(new String[]{"*", "context"}, null));
            }};

    /**
     * The second array names contextId, the key tying a domain to its context; AuthBeanBOImpl's
     * update definition leaves this argument null.
     */
    private static final PersistencyDefinition<AuthDomainT> UPDATE_PD = new PersistencyDefinition<AuthDomainT>(
            new String[]{"*"}, new String[]{"contextId"});

    @Override
    @Transactional(readOnly = true)
    public AuthDomainT getById(@NotNull Integer id) {
        return getTransientById(id, GET_TDS);
    }

    @Override
    @Transactional(readOnly = false)
    public Integer insert(@NotNull AuthDomainT authDomain) {
        // Passes null rather than UPDATE_PD, so insert and update are driven by different
        // definitions; the returned Integer is whatever insertTransient yields.
        return insertTransient(authDomain, null);
    }

    @Override
    @Transactional(readOnly = false)
    public void update(@NotNull AuthDomainT authDomain) {
        updateTransient(authDomain, UPDATE_PD);
    }

    @Override
    @Transactional(readOnly = true)
    public ListSearchResult<AuthDomainT> list(@NotNull PatternListSearchData<Integer, AuthDomainT> patternSearchData) {
        SearchCriteria<AuthDomain> searchCriteria = createSearchCriteria();
        // The pattern must be non-null, since its getters are called directly.
        AuthDomainT ap = patternSearchData.getPattern();
        searchCriteria.add(RestrictionsEx.eqOpt(searchCriteria, "id", ap.getId()));
        searchCriteria.add(RestrictionsEx.ilikeOpt(searchCriteria, "name", ap.getName(), MatchMode.ANYWHERE));
        // Filters through the context association by its key, the same key findByContextId takes.
        searchCriteria.add(RestrictionsEx.eqOpt(searchCriteria, "context.id", ap.getContextId()));
        return listTransients(ListSearchDefinition.valueOf(patternSearchData, searchCriteria), LIST_TDS);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AuthDomainT> findAll() {
        return toTransients(getDao().findAll(), LIST_TDS);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AuthDomainT> findByContextId(@NotNull Integer contextId) {
        // Uses LIST_TDS, the same definition as list and findAll, so all collection reads share
        // one shape.
        return toTransients(getDao().findByContextId(contextId), LIST_TDS);
    }

}
