/*
 * Business-object contract for AuditEntityProperty entities keyed by Integer. It adds a listing of
 * the properties that belong to one entity type, which is found by its context name and its own
 * name.
 */
package org.evnovex.jaf.audit.server.auditEntityProperty;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.audit.shared.data.auditEntityProperty.AuditEntityProperty;
import org.evnovex.jaf.audit.shared.data.auditEntityProperty.AuditEntityPropertyT;
import org.evnovex.jaf.hibernate.HibernateBO;

public interface AuditEntityPropertyBO extends HibernateBO<Integer, AuditEntityProperty, AuditEntityPropertyT> {
	List<AuditEntityPropertyT> findEntityTypeAuditEntityProperties(@NotNull final String auditContextName, @NotNull final String auditEntityTypeName);
}
