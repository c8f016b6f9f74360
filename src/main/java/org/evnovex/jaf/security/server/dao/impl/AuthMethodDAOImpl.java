/*
 * Implements the single AuthMethod query in HQL against the current Hibernate session and passes
 * the entity class to the base DAO.
 */
package org.evnovex.jaf.security.server.dao.impl;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.hibernate.AbstractHibernateDAO;
import org.evnovex.jaf.security.domain.AuthMethod;
import org.evnovex.jaf.security.server.dao.AuthMethodDAO;

public class AuthMethodDAOImpl extends AbstractHibernateDAO<Integer, AuthMethod> implements AuthMethodDAO {

  public AuthMethodDAOImpl() {
    super(AuthMethod.class);
  }

  @Override
  public List<AuthMethod> findByBeanId(@NotNull Integer beanId) {
    // Cacheable query that matches on the id of the associated bean, which is bound as a named
    // parameter.
    return getCurrentSession().createQuery("from AuthMethod m where m.bean.id = :beanId").setCacheable(true).setParameter("beanId", beanId).list();
  }
}
