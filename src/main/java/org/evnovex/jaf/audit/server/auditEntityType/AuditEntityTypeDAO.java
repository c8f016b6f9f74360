/*
 * Data-access contract for AuditEntityType records keyed by Integer, adding a lookup of one type
 * by context id and name.
 */
package org.evnovex.jaf.audit.server.auditEntityType;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.audit.shared.data.auditEntityType.AuditEntityType;
import org.evnovex.jaf.hibernate.HibernateDAO;

public interface AuditEntityTypeDAO extends HibernateDAO<Integer, AuditEntityType> {
	AuditEntityType getContextAuditEntityTypeByName(@NotNull final Integer contextId, @NotNull final String name);
}
