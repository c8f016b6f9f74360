/*
 * Declares the business operations for audit events: fetching one event by id and two paged
 * pattern searches, one narrowed to a single audited entity and one spanning a whole context, each
 * returning AuditEventT objects.
 */
package org.evnovex.jaf.audit.server.auditEvent;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.audit.shared.data.auditEvent.AuditEvent;
import org.evnovex.jaf.audit.shared.data.auditEvent.AuditEventT;
import org.evnovex.jaf.hibernate.HibernateBO;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.persistence.PatternListSearchData;

public interface AuditEventBO extends HibernateBO<Long, AuditEvent, AuditEventT> {
	AuditEventT getAuditEventById(@NotNull Long id);

	@NotNull
	ListSearchResult<AuditEventT> listEntityAuditEvents(@NotNull PatternListSearchData<Long, AuditEventT> patternListSearchData);

	@NotNull
	ListSearchResult<AuditEventT> listContextAuditEvents(@NotNull PatternListSearchData<Long, AuditEventT> patternListSearchData);
}
