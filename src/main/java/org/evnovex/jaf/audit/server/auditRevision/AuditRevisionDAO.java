/*
 * DAO contract for AuditRevision keyed by Long, with only the generic HibernateDAO operations.
 */
package org.evnovex.jaf.audit.server.auditRevision;

import org.evnovex.jaf.audit.shared.data.auditRevision.AuditRevision;
import org.evnovex.jaf.hibernate.HibernateDAO;

public interface AuditRevisionDAO extends HibernateDAO<Long, AuditRevision> {
}
