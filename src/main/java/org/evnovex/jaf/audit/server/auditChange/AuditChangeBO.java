/*
 * Business-object contract for AuditChange entities keyed by Long, pairing the AuditChange type
 * with AuditChangeT.
 */
package org.evnovex.jaf.audit.server.auditChange;

import org.evnovex.jaf.audit.shared.data.auditChange.AuditChange;
import org.evnovex.jaf.audit.shared.data.auditChange.AuditChangeT;
import org.evnovex.jaf.hibernate.HibernateBO;

public interface AuditChangeBO extends HibernateBO<Long, AuditChange, AuditChangeT> {
	
}
