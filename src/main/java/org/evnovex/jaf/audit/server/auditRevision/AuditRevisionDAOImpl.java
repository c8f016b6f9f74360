/*
 * Hibernate DAO for audit revisions; its only addition is handing AuditRevision.class to the audit
 * base class.
 */
package org.evnovex.jaf.audit.server.auditRevision;

import org.evnovex.jaf.audit.server.AbstractAuditHibernateDAO;
import org.evnovex.jaf.audit.shared.data.auditRevision.AuditRevision;

public class AuditRevisionDAOImpl extends AbstractAuditHibernateDAO<Long, AuditRevision> implements AuditRevisionDAO {
	public AuditRevisionDAOImpl() {
		super(AuditRevision.class);
	}
}
