/*
 * Lists the entity types of one audit context, selected by the context's name, as AuditEntityTypeT
 * objects sorted by name. All other operations come from AbstractHibernateBO. The work runs in a
 * read-only transaction.
 */
package org.evnovex.jaf.audit.server.auditEntityType;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.audit.shared.data.auditEntityType.AuditEntityType;
import org.evnovex.jaf.audit.shared.data.auditEntityType.AuditEntityTypeT;
import org.evnovex.jaf.hibernate.AbstractHibernateBO;
import org.evnovex.jaf.hibernate.CriteriaSearchDefinition;
import org.evnovex.jaf.hibernate.SearchCriteria;
import org.evnovex.jaf.hibernate.criterion.RestrictionsEx;
import org.evnovex.jaf.persistence.DataOrder;
import org.springframework.transaction.annotation.Transactional;

public class AuditEntityTypeBOImpl extends AbstractHibernateBO<Integer, AuditEntityType, AuditEntityTypeT, AuditEntityTypeDAO> implements AuditEntityTypeBO {
	
	/**
	 * Shared immutable ordering on the name property, applied to every listing.
	 */
	private static final DataOrder AUDIT_ENTITY_TYPES_DATA_ORDER = new DataOrder("name");
	
	@Transactional(readOnly = true)
	public List<AuditEntityTypeT> findContextAuditEntityTypes(@NotNull final String auditContextName) {
		SearchCriteria<AuditEntityType> searchCriteria = createSearchCriteria();
		// Restricts through the context association, so the caller passes the context name rather
		// than its id.
		searchCriteria.add(RestrictionsEx.eq(searchCriteria, "context.name", auditContextName));
		
		// Combines the name order with the criteria and returns the matching types as
		// AuditEntityTypeT objects.
		return findTransients(CriteriaSearchDefinition.valueOf(AUDIT_ENTITY_TYPES_DATA_ORDER, searchCriteria), null);
	}
}
