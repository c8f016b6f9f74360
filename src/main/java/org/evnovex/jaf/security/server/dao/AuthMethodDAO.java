/*
 * Declares one lookup added on top of HibernateDAO: every AuthMethod that belongs to the bean with
 * a given id.
 */
package org.evnovex.jaf.security.server.dao;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.hibernate.HibernateDAO;
import org.evnovex.jaf.security.domain.AuthMethod;

public interface AuthMethodDAO extends HibernateDAO<Integer, AuthMethod> {

  public List<AuthMethod> findByBeanId(@NotNull Integer beanId);

}
