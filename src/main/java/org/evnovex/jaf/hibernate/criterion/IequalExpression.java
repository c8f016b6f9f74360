/*
 * Criterion for a case-insensitive string match. The constructor checks both arguments and builds
 * a Hibernate eq restriction with ignoreCase once. getTypedValues and toSqlString both delegate to
 * it, so the SQL and its bound value come from the same object.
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
 * Case-insensitive equality of a string property and a value.
 */
public class IequalExpression extends AbstractCriterion {

    private static final long serialVersionUID = -6003532958418467046L;

    private final String propertyName;
    private final String value;
    /**
     * The delegate is built once and kept, because both rendering methods must render the same
     * restriction.
     */
    private final Criterion expression;

    public IequalExpression(String propertyName, String value) {
        // Both arguments must be non-null, or Validate.notNull throws IllegalArgumentException, so
        // this criterion cannot express IS NULL.
        Validate.notNull(propertyName);
        Validate.notNull(value);
        this.propertyName = propertyName;
        this.value = value;
        // Compares the lower-cased column with the lower-cased value.
        expression = Restrictions.eq(propertyName, value).ignoreCase();
    }

    public TypedValue[] getTypedValues(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        return expression.getTypedValues(criteria, criteriaQuery);
    }

    public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        return expression.toSqlString(criteria, criteriaQuery);
    }

    @Override
    public String toString() {
        // Debug text only, e.g. name ieq Apple; the SQL comes from the delegate.
        return propertyName + " ieq " + value; //$NON-NLS-1$
    }
}
