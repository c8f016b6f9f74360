/*
 * Hibernate data access for AuditEntityType that adds a lookup of one type within a context. The
 * lookup runs a cacheable HQL query that matches on the context id and the type name.
 */
package org.evnovex.jaf.audit.server.auditEntityType;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.audit.server.AbstractAuditHibernateDAO;
import org.evnovex.jaf.audit.shared.data.auditEntityType.AuditEntityType;

public class AuditEntityTypeDAOImpl extends AbstractAuditHibernateDAO<Integer, AuditEntityType> implements AuditEntityTypeDAO {
	
	public AuditEntityTypeDAOImpl() {
		super(AuditEntityType.class);
	}
	
	public AuditEntityType getContextAuditEntityTypeByName(@NotNull final Integer contextId, @NotNull final String name) {
		// The query cache can answer repeated calls with the same context id and name. The result
		// is null when nothing matches, and Hibernate throws if the pair is not unique.
		return (AuditEntityType) getCurrentSession()
				.createQuery("FROM AuditEntityType et WHERE et.context.id = :contextId AND et.name = :name")
				.setCacheable(true)
				.setParameter("contextId", contextId)
				.setParameter("name", name)
				.uniqueResult();
	}
}
