/*
 * Serves role records to callers as transient AuthRoleT objects, while an AuthRoleDAO reaches
 * persistent AuthRole entities through the AbstractHibernateBO helpers. Reads turn entities into
 * transients under a transiency definition. Writes go through insertTransient and updateTransient.
 * list builds Hibernate criteria from the fields of a pattern object. Each public method runs in a
 * Spring transaction: read-only for every read, writable for insert and update.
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
import org.evnovex.jaf.security.domain.AuthRole;
import org.evnovex.jaf.security.domain.AuthRoleT;
import org.evnovex.jaf.security.server.bo.AuthRoleBO;
import org.evnovex.jaf.security.server.dao.AuthRoleDAO;
import org.springframework.transaction.annotation.Transactional;

@Guarded
public class AuthRoleBOImpl extends AbstractHibernateBO<Integer, AuthRole, AuthRoleT, AuthRoleDAO> implements AuthRoleBO {

  /**
   * Transiency settings used only by getById: for AuthRoleT they give "*" and "context" as the
   * first array and null as the second. LIST_TDS holds the same settings as a separate map, so
   * editing one leaves the other unchanged.
   */
  private static final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> GET_TDS = new
      HashMap<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition>() {
    {
      put(AuthRoleT.class, new TransiencyDefinition(
          new String[] { "*", "context" }, null));
    }
  };

  private static final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> LIST_TDS = new
      HashMap<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition>() {
    {
      put(AuthRoleT.class, new TransiencyDefinition(
          new String[] { "*", "context" }, null));
    }
  };

  /**
   * Persistency settings for update: the first array is "*" and the second names "type" and
   * "contextId". insert passes null here instead.
   */
  private static final PersistencyDefinition<AuthRoleT> UPDATE_PD = new PersistencyDefinition<AuthRoleT>(
      new String[] { "*" }, new String[] { "type", "contextId" });

  @Override
  @Transactional(readOnly = true)
  public AuthRoleT getById(@NotNull Integer id) {
    return getTransientById(id, GET_TDS);
  }

  @Override
  @Transactional(readOnly = false)
  public Integer insert(@NotNull AuthRoleT authRole) {
    return insertTransient(authRole, null);
  }

  @Override
  @Transactional(readOnly = false)
  public void update(@NotNull AuthRoleT authRole) {
    updateTransient(authRole, UPDATE_PD);
  }

  @Override
  @Transactional(readOnly = true)
  public ListSearchResult<AuthRoleT> list(@NotNull PatternListSearchData<Integer, AuthRoleT> patternSearchData) {
    SearchCriteria<AuthRole> searchCriteria = createSearchCriteria();
    // Each restriction reads one field of this pattern object, so the pattern must not be null.
    AuthRoleT pattern = patternSearchData.getPattern();
    // id, type and context.id are compared by equality. The context is reached through the
    // "context.id" path and matched against the pattern's plain contextId.
    searchCriteria.add(RestrictionsEx.eqOpt(searchCriteria, "id", pattern.getId()));
    // ilike is case-insensitive and MatchMode.ANYWHERE wraps the value in wildcards on both sides.
    // For example, a pattern name of "adm" matches "Admin" and "SysAdmin".
    searchCriteria.add(RestrictionsEx.ilikeOpt(searchCriteria, "name", pattern.getName(), MatchMode.ANYWHERE));
    searchCriteria.add(RestrictionsEx.eqOpt(searchCriteria, "type", pattern.getType()));
    searchCriteria.add(RestrictionsEx.eqOpt(searchCriteria, "context.id", pattern.getContextId()));
    // ListSearchDefinition.valueOf combines the search data with the criteria, and the matching
    // entities are converted using LIST_TDS.
    return listTransients(ListSearchDefinition.valueOf(patternSearchData, searchCriteria), LIST_TDS);
  }

  @Override
  @Transactional(readOnly = true)
  public List<AuthRoleT> findAll() {
    // Uses the same LIST_TDS conversion as list, so both return transients of the same shape.
    return toTransients(getDao().findAll(), LIST_TDS);
  }

  @Override
  @Transactional(readOnly = true)
  public List<AuthRoleT> findByContextId(@NotNull Integer contextId) {
    return toTransients(getDao().findByContextId(contextId), LIST_TDS);
  }

}
