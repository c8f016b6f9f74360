/*
 * Data access for audit events, adding one lookup for the event of a given type recorded in one
 * revision for one entity type and entity reference.
 */
package org.evnovex.jaf.audit.server.auditEvent;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.audit.shared.data.auditEvent.AuditEvent;
import org.evnovex.jaf.hibernate.HibernateDAO;

public interface AuditEventDAO extends HibernateDAO<Long, AuditEvent> {
	AuditEvent getRevisionEntityTypeAuditEventByTypeAndEntityRef(
			@NotNull Long revisionId,
			@NotNull Integer entityTypeId,
			@NotNull AuditEvent.TypeEnum auditEventType,
			@NotNull String entityRef
	);
}
