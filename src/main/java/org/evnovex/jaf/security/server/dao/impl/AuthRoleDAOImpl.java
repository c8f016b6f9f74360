/*
 * Implements the AuthRole queries that AuthRoleBOImpl uses for findAll and findByContextId. Both
 * run in HQL against the current Hibernate session and are marked cacheable.
 */
package org.evnovex.jaf.security.server.dao.impl;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.hibernate.AbstractHibernateDAO;
import org.evnovex.jaf.security.domain.AuthRole;
import org.evnovex.jaf.security.server.dao.AuthRoleDAO;

public class AuthRoleDAOImpl extends AbstractHibernateDAO<Integer, AuthRole> implements AuthRoleDAO {

  public AuthRoleDAOImpl() {
    super(AuthRole.class);
  }

  @Override
  public List<AuthRole> findAll() {
    return getCurrentSession().createQuery("from AuthRole r").setCacheable(true).list();
  }

  @Override
  public List<AuthRole> findByContextId(@NotNull Integer contextId) {
    // Matches on the id of the associated context, which is bound as a named parameter.
    return getCurrentSession().createQuery("from AuthRole r where r.context.id = :contextId").setCacheable(true).setParameter("contextId", contextId).list();
  }

}
