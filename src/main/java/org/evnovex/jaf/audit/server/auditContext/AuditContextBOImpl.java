/*
 * Takes every business-object operation from AbstractHibernateBO, bound to AuditContext with
 * Integer keys and an AuditContextDAO, with no code of its own.
 */
package org.evnovex.jaf.audit.server.auditContext;

import org.evnovex.jaf.audit.shared.data.auditContext.AuditContext;
import org.evnovex.jaf.audit.shared.data.auditContext.AuditContextT;
import org.evnovex.jaf.hibernate.AbstractHibernateBO;

public class AuditContextBOImpl extends AbstractHibernateBO<Integer, AuditContext, AuditContextT, AuditContextDAO> implements AuditContextBO {
	
}
