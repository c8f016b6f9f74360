/*
 * Declares the AuthBean lookups added on top of HibernateDAO: every bean, or only the beans of one
 * context by its id.
 */
package org.evnovex.jaf.security.server.dao;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.hibernate.HibernateDAO;
import org.evnovex.jaf.security.domain.AuthBean;

public interface AuthBeanDAO extends HibernateDAO<Integer, AuthBean> {

  public List<AuthBean> findAll();

  public List<AuthBean> findByContextId(@NotNull Integer contextId);

}
