/*
 * Business-object contract for AuditContext entities with Integer keys, pairing AuditContext with
 * AuditContextT and declaring nothing beyond HibernateBO.
 */
package org.evnovex.jaf.audit.server.auditContext;

import org.evnovex.jaf.audit.shared.data.auditContext.AuditContext;
import org.evnovex.jaf.audit.shared.data.auditContext.AuditContextT;
import org.evnovex.jaf.hibernate.HibernateBO;

public interface AuditContextBO extends HibernateBO<Integer, AuditContext, AuditContextT> {
	
}
