package org.evnovex.jaf.hibernate.criterion;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.engine.TypedValue;

/**
 * "No condition": RestrictionsEx folds it away and SearchCriteria drops it; should it reach SQL
 * it renders as a tautology. A single shared instance is used.
 */
public final class NopExpression extends AbstractCriterion {

    private static final long serialVersionUID = -1836386722413850316L;
    public static final NopExpression INSTANCE = new NopExpression();

    /**
     * Callers detect it with instanceof, so one instance is enough.
     */
    private NopExpression() {
    }

    public TypedValue[] getTypedValues(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        return NO_TYPED_VALUES;
    }

    public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        // A tautology: inside an AND it changes nothing, but inside an OR it would match every
        // row, which is why the helpers fold it away first.
        return "1=1"; //$NON-NLS-1$
    }

    @Override
    public String toString() {
        return "NOP";  //$NON-NLS-1$
    }
}
