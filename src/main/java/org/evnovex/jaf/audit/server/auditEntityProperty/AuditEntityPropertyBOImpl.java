/*
 * Lists the properties of one audited entity type as AuditEntityPropertyT objects sorted by name,
 * choosing the type by both its context name and its type name. Everything else comes from
 * AbstractHibernateBO. The read-only transaction covers building the criteria and fetching the
 * results.
 */
package org.evnovex.jaf.audit.server.auditEntityProperty;

import java.util.List;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.audit.shared.data.auditEntityProperty.AuditEntityProperty;
import org.evnovex.jaf.audit.shared.data.auditEntityProperty.AuditEntityPropertyT;
import org.evnovex.jaf.hibernate.AbstractHibernateBO;
import org.evnovex.jaf.hibernate.CriteriaSearchDefinition;
import org.evnovex.jaf.hibernate.SearchCriteria;
import org.evnovex.jaf.hibernate.criterion.RestrictionsEx;
import org.evnovex.jaf.persistence.DataOrder;
import org.springframework.transaction.annotation.Transactional;

public class AuditEntityPropertyBOImpl extends AbstractHibernateBO<Integer, AuditEntityProperty, AuditEntityPropertyT, AuditEntityPropertyDAO> implements AuditEntityPropertyBO {
	
	/**
	 * One shared, immutable sort on the name property, so each call returns properties in name
	 * order.
	 */
	private static final DataOrder AUDIT_ENTITY_PROPERTIES_DATA_ORDER = new DataOrder("name");
	
	@Transactional(readOnly = true)
	public List<AuditEntityPropertyT> findEntityTypeAuditEntityProperties(@NotNull final String auditContextName, @NotNull final String auditEntityTypeName) {
		SearchCriteria<AuditEntityProperty> searchCriteria = createSearchCriteria();
		// Matching on the context name as well as the type name keeps apart two types that share a
		// name in different contexts, such as "Order" in two contexts.
		searchCriteria.add(RestrictionsEx.eq(searchCriteria, "entityType.context.name", auditContextName));
		searchCriteria.add(RestrictionsEx.eq(searchCriteria, "entityType.name", auditEntityTypeName));
		
		// Joins the name order and the criteria into a single search definition and returns the
		// matches as AuditEntityPropertyT objects.
		return findTransients(CriteriaSearchDefinition.valueOf(AUDIT_ENTITY_PROPERTIES_DATA_ORDER, searchCriteria), null);
	}
}
