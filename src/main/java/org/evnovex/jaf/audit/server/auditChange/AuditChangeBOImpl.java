/*
 * All business-object behaviour comes from AbstractHibernateBO, bound to AuditChange with Long
 * keys and backed by an AuditChangeDAO; the class adds nothing itself.
 */
package org.evnovex.jaf.audit.server.auditChange;

import org.evnovex.jaf.audit.shared.data.auditChange.AuditChange;
import org.evnovex.jaf.audit.shared.data.auditChange.AuditChangeT;
import org.evnovex.jaf.hibernate.AbstractHibernateBO;

public class AuditChangeBOImpl extends AbstractHibernateBO<Long, AuditChange, AuditChangeT, AuditChangeDAO> implements AuditChangeBO {
	
}
