/*
 * Base for Hibernate DAOs of audit entities. It hands the entity class to the generic DAO and has
 * Spring inject the data manager bean qualified as auditDataManager rather than any other manager.
 */
package org.evnovex.jaf.audit.server;

import java.io.Serializable;

import org.evnovex.jaf.hibernate.AbstractHibernateDAO;
import org.evnovex.jaf.hibernate.HibernateDataManager;
import org.evnovex.jaf.persistence.Entity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractAuditHibernateDAO<ID extends Serializable, E extends Entity<ID>>
        extends AbstractHibernateDAO<ID, E>
{

    protected AbstractAuditHibernateDAO(Class<E> entityType)
    {
        super(entityType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Autowired
    @Qualifier("auditDataManager")
    public void setDataManager(HibernateDataManager dataManager)
    {
        // Overridden only to add the injection qualifier; storing the manager is left to the
        // parent setter.
        super.setDataManager(dataManager);
    }

}
