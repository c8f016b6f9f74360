/*
 * Looks up AuditChange records through Hibernate by running one HQL query on the current session.
 * The query finds the change that links a given event to a given entity property. All other data
 * access is inherited from AbstractAuditHibernateDAO.
 */
package org.evnovex.jaf.audit.server.auditChange;

import net.sf.oval.constraint.NotNull;

import org.evnovex.jaf.audit.server.AbstractAuditHibernateDAO;
import org.evnovex.jaf.audit.shared.data.auditChange.AuditChange;

public class AuditChangeDAOImpl extends AbstractAuditHibernateDAO<Long, AuditChange> implements AuditChangeDAO {
	
	@SuppressWarnings("unchecked")
	public AuditChangeDAOImpl() {
		// Passes the entity class to the superclass constructor, binding the inherited operations
		// to AuditChange.
		super(AuditChange.class);
	}
	
	public AuditChange getEventAuditChangeByPropertyId(@NotNull final Long eventId, @NotNull final Integer entityPropertyId) {
		// uniqueResult gives null when no change matches the pair, and Hibernate throws if more
		// than one row shares the same event and property.
		return (AuditChange) getCurrentSession()
				.createQuery("FROM AuditChange c WHERE c.event.id = :eventId AND c.entityProperty.id = :entityPropertyId")
				.setParameter("eventId", eventId)
				.setParameter("entityPropertyId", entityPropertyId)
				.uniqueResult();
	}
}
