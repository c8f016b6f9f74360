/*
 * Declares the AuthContext lookups added on top of HibernateDAO: a single context found by its
 * name, and every context.
 */
package org.evnovex.jaf.security.server.dao;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.hibernate.HibernateDAO;
import org.evnovex.jaf.security.domain.AuthContext;

public interface AuthContextDAO extends HibernateDAO<Integer, AuthContext> {

  public AuthContext getByName(@NotNull String name);

  public List<AuthContext> findAll();

}
