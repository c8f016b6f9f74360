/*
 * Data-access contract for AuditContext records keyed by Integer, adding a lookup of one context
 * by its name.
 */
package org.evnovex.jaf.audit.server.auditContext;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.audit.shared.data.auditContext.AuditContext;
import org.evnovex.jaf.hibernate.HibernateDAO;

public interface AuditContextDAO extends HibernateDAO<Integer, AuditContext> {
	AuditContext getAuditContextByName(@NotNull final String name);
}
