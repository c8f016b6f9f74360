/*
 * Hibernate data access for AuditContext that adds a lookup by exact name. The lookup runs an HQL
 * query on the current session and marks it cacheable.
 */
package org.evnovex.jaf.audit.server.auditContext;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.audit.server.AbstractAuditHibernateDAO;
import org.evnovex.jaf.audit.shared.data.auditContext.AuditContext;

public class AuditContextDAOImpl extends AbstractAuditHibernateDAO<Integer, AuditContext> implements AuditContextDAO {
	
	public AuditContextDAOImpl() {
		super(AuditContext.class);
	}
	
	public AuditContext getAuditContextByName(@NotNull final String name) {
		// setCacheable lets Hibernate's query cache answer repeated lookups of the same name. The
		// method returns null when no context has that name and throws if the name is not unique.
		return (AuditContext) getCurrentSession()
				.createQuery("FROM AuditContext c WHERE c.name = :name")
				.setCacheable(true)
				.setParameter("name", name)
				.uniqueResult();
	}
}
