/*
 * Hibernate data access for AuditEntityProperty that adds one lookup. It finds a property by its
 * entity type id and its name, using a cacheable HQL query on the current session.
 */
package org.evnovex.jaf.audit.server.auditEntityProperty;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.audit.server.AbstractAuditHibernateDAO;
import org.evnovex.jaf.audit.shared.data.auditEntityProperty.AuditEntityProperty;

public class AuditEntityPropertyDAOImpl extends AbstractAuditHibernateDAO<Integer, AuditEntityProperty> implements AuditEntityPropertyDAO {
	
	public AuditEntityPropertyDAOImpl() {
		super(AuditEntityProperty.class);
	}
	
	public AuditEntityProperty getEntityTypeAuditEntityPropertyByName(@NotNull final Integer auditEntityTypeId, @NotNull final String auditEntityPropertyName) {
		// Cacheable, so repeated lookups of the same type id and name can be served from
		// Hibernate's query cache. uniqueResult returns null when there is no match and throws if
		// more than one property matches.
		return (AuditEntityProperty) getCurrentSession()
				.createQuery("FROM AuditEntityProperty ep WHERE ep.entityType.id = :entityTypeId AND ep.name = :name")
				.setCacheable(true)
				.setParameter("entityTypeId", auditEntityTypeId)
				.setParameter("name", auditEntityPropertyName)
				.uniqueResult();
	}
}
