/*
 * Fetches the next value of the configured database sequence inside a read-write transaction. It
 * takes the current session from the data manager, asks the session factory's dialect for that
 * sequence's next-value SQL, and runs it as a native query returning one value. Both sequenceName
 * and dataManager must be injected before getNextVal is called.
 */
package org.evnovex.jaf.hibernate;

import java.io.Serializable;

import net.sf.oval.constraint.NotNull;

import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.dialect.Dialect;
import org.hibernate.impl.SessionFactoryImpl;
import org.evnovex.jaf.spring.AbstractTransactionalBO;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Transactional;

public class SequenceGeneratorBOImpl extends AbstractTransactionalBO implements SequenceGeneratorBO {

    private HibernateDataManager dataManager;
    private String sequenceName;

    @Override
    @Transactional(readOnly = false)
    public @NotNull Serializable getNextVal() {
        Session session = dataManager.getCurrentSession();
        SessionFactory sessionFactory = session.getSessionFactory();
        // The dialect is reached through SessionFactoryImpl, so any other SessionFactory
        // implementation fails here with ClassCastException.
        Dialect dialect = ((SessionFactoryImpl) sessionFactory).getDialect();
        final String query = dialect.getSequenceNextValString(sequenceName);
        try {
            SQLQuery sqlQuery = session.createSQLQuery(query);
            // The returned value's type is whatever the database driver returns for the column. A
            // result with more than one row throws a HibernateException, which the catch below
            // wraps.
            return (Serializable) sqlQuery.uniqueResult();
        } catch (HibernateException e) {
            // Adds the sequence name to the failure message.
            throw new RuntimeException("Could not get next value for sequence '" + sequenceName + "'", e);
        }
    }

    @Required
    public void setSequenceName(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    @Autowired
    public void setDataManager(HibernateDataManager dataManager) {
        this.dataManager = dataManager;
    }

}
