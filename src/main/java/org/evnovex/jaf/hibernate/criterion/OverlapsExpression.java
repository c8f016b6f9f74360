/*
 * Criterion testing that a stored interval [start, finish] meets the query interval [lo, hi]. The
 * constructor chooses once which comparisons apply, depending on which bounds are given, and both
 * rendering methods delegate to that choice. Either bound may be null, but both property names are
 * required.
 */
package org.evnovex.jaf.hibernate.criterion;

import org.apache.commons.lang.Validate;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.TypedValue;

/**
 * The interval between a start and a finish property overlaps the interval [lo, hi], bounds
 * included; a null bound leaves that side open.
 */
public class OverlapsExpression extends AbstractCriterion {

    private static final long serialVersionUID = 1520447815005512233L;

    private final String propertyNameStart;
    private final String propertyNameFinish;
    private final Object lo;
    private final Object hi;
    private final Criterion expression;

    public OverlapsExpression(String propertyNameStart, String propertyNameFinish, Object lo, Object hi) {
        Validate.notNull(propertyNameStart);
        Validate.notNull(propertyNameFinish);
        this.propertyNameStart = propertyNameStart;
        this.propertyNameFinish = propertyNameFinish;
        this.lo = lo;
        this.hi = hi;
        // Overlapping means: starts no later than hi and finishes no earlier than lo.
        Criterion startsBeforeHi = (hi != null) ? Restrictions.le(propertyNameStart, hi) : null;
        // Example: start 5 and finish 10 against lo 8 and hi 20 give 5 <= 20 and 10 >= 8, so the
        // row overlaps; with lo 11 the second test fails.
        Criterion finishesAfterLo = (lo != null) ? Restrictions.ge(propertyNameFinish, lo) : null;
        // Four cases, decided by which bounds are non-null.
        if ((startsBeforeHi != null) && (finishesAfterLo != null)) {
            expression = Restrictions.and(startsBeforeHi, finishesAfterLo);
        } else if (startsBeforeHi != null) {
            // Only hi given: the interval is open to the left, so only the start is checked.
            expression = startsBeforeHi;
        } else if (finishesAfterLo != null) {
            // Only lo given: only the finish is checked.
            expression = finishesAfterLo;
        } else {
            // With both bounds null, no side of the interval limits the match, and
            // TrueExpression.INSTANCE is used.
            expression = TrueExpression.INSTANCE;
        }
    }

    /**
     * The number of bound values follows the chosen case: two when both bounds are set, one when
     * only one is.
     */
    public TypedValue[] getTypedValues(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        return expression.getTypedValues(criteria, criteriaQuery);
    }

    public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        return expression.toSqlString(criteria, criteriaQuery);
    }

    @Override
    public String toString() {
        // Debug text only; a missing bound prints as null, e.g. (start, finish) overlaps (null,
        // 5).
        return "(" + propertyNameStart + ", " + propertyNameFinish + ") overlaps (" + lo + ", " + hi + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }
}
