/*
 * Hibernate DAO for AuditEvent that answers the combined lookup with one HQL query on the current
 * session from the audit base class.
 */
package org.evnovex.jaf.audit.server.auditEvent;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.audit.server.AbstractAuditHibernateDAO;
import org.evnovex.jaf.audit.shared.data.auditEvent.AuditEvent;

public class AuditEventDAOImpl extends AbstractAuditHibernateDAO<Long, AuditEvent> implements AuditEventDAO {
	public AuditEventDAOImpl() {
		super(AuditEvent.class);
	}

	@Override
	public AuditEvent getRevisionEntityTypeAuditEventByTypeAndEntityRef(@NotNull Long revisionId, @NotNull Integer entityTypeId, @NotNull AuditEvent.TypeEnum auditEventType, @NotNull String entityRef) {
		// All four parameters are bound by name; uniqueResult returns null when no event matches
		// and throws when more than one does.
		return (AuditEvent)getCurrentSession().createQuery("FROM AuditEvent e WHERE e.revision.id = :revisionId AND e.entityType.id = :entityTypeId AND e.type = :type AND e.entityRef = :entityRef")
				.setParameter("revisionId", revisionId)
				.setParameter("entityTypeId", entityTypeId)
				.setParameter("type", auditEventType)
				.setParameter("entityRef", entityRef)
				.uniqueResult();
	}
}
