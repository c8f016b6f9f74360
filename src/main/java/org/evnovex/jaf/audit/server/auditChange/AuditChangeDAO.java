/*
 * Data-access contract for AuditChange records keyed by Long, adding a lookup of a single change
 * by its event id and entity property id.
 */
package org.evnovex.jaf.audit.server.auditChange;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.audit.shared.data.auditChange.AuditChange;
import org.evnovex.jaf.hibernate.HibernateDAO;

public interface AuditChangeDAO extends HibernateDAO<Long, AuditChange> {
	AuditChange getEventAuditChangeByPropertyId(@NotNull final Long eventId, @NotNull final Integer propertyId);
}
