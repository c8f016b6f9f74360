/*
 * Implements the context lookups, all in read-only transactions: by id, by name, by pattern and
 * all. Unlike the other implementations it passes null where they pass transiency definition maps,
 * and it has no fields or DAO beyond the inherited one.
 */
package org.evnovex.jaf.security.server.bo.impl;

import java.util.List;

import net.sf.oval.constraint.NotNull;
import net.sf.oval.guard.Guarded;

import org.hibernate.criterion.MatchMode;
import org.evnovex.jaf.hibernate.AbstractHibernateBO;
import org.evnovex.jaf.hibernate.ListSearchDefinition;
import org.evnovex.jaf.hibernate.SearchCriteria;
import org.evnovex.jaf.hibernate.criterion.RestrictionsEx;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.PatternListSearchData;
import org.evnovex.jaf.security.domain.AuthContext;
import org.evnovex.jaf.security.domain.AuthContextT;
import org.evnovex.jaf.security.server.bo.AuthContextBO;
import org.evnovex.jaf.security.server.dao.AuthContextDAO;
import org.springframework.transaction.annotation.Transactional;

@Guarded
public class AuthContextBOImpl extends AbstractHibernateBO<Integer, AuthContext, AuthContextT, AuthContextDAO>
        implements AuthContextBO {


    @Override
    @Transactional(readOnly = true)
    public AuthContextT getById(@NotNull Integer id) {
        // No per-class definition map is given, so the conversion gets no nested property names.
        return getTransientById(id, null);
    }

    @Override
    @Transactional(readOnly = true)
    public AuthContextT getByName(@NotNull String name) {
        AuthContext ac = getDao().getByName(name);
        // The DAO can return null for an unknown name; the check returns null directly instead of
        // passing null to toTransient.
        return ac != null ? toTransient(ac, null) : null;
    }

    @Override
    @Transactional(readOnly = true)
    public ListSearchResult<AuthContextT> list(@NotNull PatternListSearchData<Integer, AuthContextT> patternSearchData) {
        SearchCriteria<AuthContext> searchCriteria = createSearchCriteria();
        AuthContextT ap = patternSearchData.getPattern();
        searchCriteria.add(RestrictionsEx.eqOpt(searchCriteria, "id", ap.getId()));
        // Only id and name can filter contexts; name is a case-insensitive substring match, so
        // "sec" matches "Security".
        searchCriteria.add(RestrictionsEx.ilikeOpt(searchCriteria, "name", ap.getName(), MatchMode.ANYWHERE));
        return listTransients(ListSearchDefinition.valueOf(patternSearchData, searchCriteria), null);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AuthContextT> findAll() {
        return toTransients(getDao().findAll(), null);
    }

}
