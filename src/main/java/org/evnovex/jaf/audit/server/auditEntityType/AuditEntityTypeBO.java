/*
 * Business-object contract for AuditEntityType entities keyed by Integer, adding a listing of
 * every entity type registered under a named context.
 */
package org.evnovex.jaf.audit.server.auditEntityType;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.audit.shared.data.auditEntityType.AuditEntityType;
import org.evnovex.jaf.audit.shared.data.auditEntityType.AuditEntityTypeT;
import org.evnovex.jaf.hibernate.HibernateBO;

public interface AuditEntityTypeBO extends HibernateBO<Integer, AuditEntityType, AuditEntityTypeT> {
	List<AuditEntityTypeT> findContextAuditEntityTypes(@NotNull final String auditContextName);
}
