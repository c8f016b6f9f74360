/*
 * Declares the AuthRole lookups added on top of HibernateDAO: every role, or only the roles
 * belonging to one context by its id.
 */
package org.evnovex.jaf.security.server.dao;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.hibernate.HibernateDAO;
import org.evnovex.jaf.security.domain.AuthRole;

public interface AuthRoleDAO extends HibernateDAO<Integer, AuthRole> {

  public List<AuthRole> findAll();

  public List<AuthRole> findByContextId(@NotNull Integer contextId);

}
