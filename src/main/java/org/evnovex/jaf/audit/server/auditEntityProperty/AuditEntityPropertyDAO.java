/*
 * Data-access contract for AuditEntityProperty records keyed by Integer, adding a lookup of one
 * property by entity type id and property name.
 */
package org.evnovex.jaf.audit.server.auditEntityProperty;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.audit.shared.data.auditEntityProperty.AuditEntityProperty;
import org.evnovex.jaf.hibernate.HibernateDAO;

public interface AuditEntityPropertyDAO extends HibernateDAO<Integer, AuditEntityProperty> {
	AuditEntityProperty getEntityTypeAuditEntityPropertyByName(@NotNull final Integer auditEntityTypeId, @NotNull final String auditEntityPropertyName);
}
