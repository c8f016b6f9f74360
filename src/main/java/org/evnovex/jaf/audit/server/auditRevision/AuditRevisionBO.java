/*
 * Business-object contract for audit revisions, adding nothing to the generic HibernateBO
 * operations on AuditRevision and AuditRevisionT.
 */
package org.evnovex.jaf.audit.server.auditRevision;

import org.evnovex.jaf.audit.shared.data.auditRevision.AuditRevision;
import org.evnovex.jaf.audit.shared.data.auditRevision.AuditRevisionT;
import org.evnovex.jaf.hibernate.HibernateBO;

public interface AuditRevisionBO extends HibernateBO<Long, AuditRevision, AuditRevisionT> {
}
