/*
 * A stateless singleton criterion that always holds. It renders as the SQL tautology 1=1 and binds
 * no parameters. Because its constructor is private, callers share INSTANCE, which
 * RestrictionsEx.getTrue returns.
 */
package org.evnovex.jaf.hibernate.criterion;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.engine.TypedValue;

public final class TrueExpression extends AbstractCriterion {

    private static final long serialVersionUID = -4646356483691205382L;
    public static final TrueExpression INSTANCE = new TrueExpression();

    private TrueExpression() {
    }

    public TypedValue[] getTypedValues(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        return NO_TYPED_VALUES;
    }

    public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        return "1=1"; //$NON-NLS-1$
    }

    @Override
    public String toString() {
        return "TRUE";  //$NON-NLS-1$
    }
}
