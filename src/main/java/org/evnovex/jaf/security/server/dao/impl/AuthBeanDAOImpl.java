/*
 * Implements the AuthBean queries in HQL against the current Hibernate session and passes the
 * entity class to the base DAO. Both queries are marked cacheable, so Hibernate's query cache can
 * answer repeats when that cache is enabled.
 */
package org.evnovex.jaf.security.server.dao.impl;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.hibernate.AbstractHibernateDAO;
import org.evnovex.jaf.security.domain.AuthBean;
import org.evnovex.jaf.security.server.dao.AuthBeanDAO;

public class AuthBeanDAOImpl extends AbstractHibernateDAO<Integer, AuthBean> implements AuthBeanDAO {

  public AuthBeanDAOImpl() {
    super(AuthBean.class);
  }

  @Override
  public List<AuthBean> findAll() {
    return getCurrentSession().createQuery("from AuthBean b").setCacheable(true).list();
  }

  @Override
  public List<AuthBean> findByContextId(@NotNull Integer contextId) {
    // Filters on the id of the associated context, which is bound as a named parameter.
    return getCurrentSession().createQuery("from AuthBean b where b.context.id = :contextId").setCacheable(true).setParameter("contextId", contextId).list();
  }

}
