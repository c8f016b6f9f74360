/*
 * Criterion that matches no row: it renders as the SQL 1=0 and binds no parameters, so
 * getTypedValues returns the shared empty array.
 */
package org.evnovex.jaf.hibernate.criterion;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.engine.TypedValue;

/**
 * Always-false criterion with no bound parameters; a single shared instance is used.
 */
public final class FalseExpression extends AbstractCriterion {

    private static final long serialVersionUID = 3378046421395410917L;
    /**
     * With the constructor private, this is the only instance created in code, and it is shared by
     * all callers.
     */
    public static final FalseExpression INSTANCE = new FalseExpression();

    private FalseExpression() {
    }

    public TypedValue[] getTypedValues(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        return NO_TYPED_VALUES;
    }

    public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        // A constant condition with no column, so it needs no alias or property lookup through
        // criteriaQuery.
        return "1=0"; //$NON-NLS-1$
    }

    @Override
    public String toString() {
        return "FALSE";  //$NON-NLS-1$
    }
}
