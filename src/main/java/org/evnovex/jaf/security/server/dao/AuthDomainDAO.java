/*
 * Declares the AuthDomain lookups added on top of HibernateDAO: every domain, or only the domains
 * belonging to one context by its id.
 */
package org.evnovex.jaf.security.server.dao;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.hibernate.HibernateDAO;
import org.evnovex.jaf.security.domain.AuthDomain;

public interface AuthDomainDAO extends HibernateDAO<Integer, AuthDomain> {

  public List<AuthDomain> findAll();

  public List<AuthDomain> findByContextId(@NotNull Integer contextId);

}
