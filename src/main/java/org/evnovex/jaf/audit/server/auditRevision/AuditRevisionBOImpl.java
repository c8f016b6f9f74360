/*
 * Audit revision business object whose behaviour all comes from AbstractHibernateBO, bound to the
 * Long key, AuditRevision, AuditRevisionT and AuditRevisionDAO.
 */
package org.evnovex.jaf.audit.server.auditRevision;

import org.evnovex.jaf.audit.shared.data.auditRevision.AuditRevision;
import org.evnovex.jaf.audit.shared.data.auditRevision.AuditRevisionT;
import org.evnovex.jaf.hibernate.AbstractHibernateBO;

public class AuditRevisionBOImpl extends AbstractHibernateBO<Long, AuditRevision, AuditRevisionT, AuditRevisionDAO> implements AuditRevisionBO {
}
