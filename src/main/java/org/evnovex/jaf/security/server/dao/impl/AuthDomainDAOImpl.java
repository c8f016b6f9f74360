/*
 * Implements the AuthDomain queries in HQL against the current Hibernate session and passes the
 * entity class to the base DAO. Both queries are marked cacheable for Hibernate's query cache.
 */
package org.evnovex.jaf.security.server.dao.impl;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.hibernate.AbstractHibernateDAO;
import org.evnovex.jaf.security.domain.AuthDomain;
import org.evnovex.jaf.security.server.dao.AuthDomainDAO;

public class AuthDomainDAOImpl extends AbstractHibernateDAO<Integer, AuthDomain> implements AuthDomainDAO {

  public AuthDomainDAOImpl() {
    super(AuthDomain.class);
  }

  @Override
  public List<AuthDomain> findAll() {
    return getCurrentSession().createQuery("from AuthDomain d").setCacheable(true).list();
  }

  @Override
  public List<AuthDomain> findByContextId(@NotNull Integer contextId) {
    // Matches on the id of the associated context, which is bound as a named parameter instead of
    // being inserted into the query string.
    return getCurrentSession().createQuery("from AuthDomain d where d.context.id = :contextId").setCacheable(true).setParameter("contextId", contextId).list();
  }
}
