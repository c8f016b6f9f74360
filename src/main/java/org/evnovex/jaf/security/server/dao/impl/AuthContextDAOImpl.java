/*
 * Implements the AuthContext queries in HQL against the current Hibernate session and passes the
 * entity class to the base DAO. Both queries are marked cacheable for Hibernate's query cache.
 */
package org.evnovex.jaf.security.server.dao.impl;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.hibernate.AbstractHibernateDAO;
import org.evnovex.jaf.security.domain.AuthContext;
import org.evnovex.jaf.security.server.dao.AuthContextDAO;

public class AuthContextDAOImpl extends AbstractHibernateDAO<Integer, AuthContext> implements AuthContextDAO {

  public AuthContextDAOImpl() {
    super(AuthContext.class);
  }

  @Override
  public AuthContext getByName(@NotNull String name) {
    // uniqueResult returns null when no context has this name and throws if more than one row
    // matches, so context names must be unique.
    return (AuthContext) getCurrentSession().createQuery("from AuthContext c where c.name = :name").setCacheable(true).setParameter("name", name).uniqueResult();
  }

  @Override
  public List<AuthContext> findAll() {
    return getCurrentSession().createQuery("from AuthContext ").setCacheable(true).list();
  }
}
