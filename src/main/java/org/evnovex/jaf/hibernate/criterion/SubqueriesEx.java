/*
 * Builds a subquery condition that keeps rows whose property value is among those selected by a
 * DetachedCriteria. The property name is first resolved through the SearchCriteria with
 * CriteriaSpecification.LEFT_JOIN. That helper is a separate copy of the one in RestrictionsEx, so
 * a change to one does not reach the other.
 */
package org.evnovex.jaf.hibernate.criterion;

import java.io.Serializable;

import org.apache.commons.lang.Validate;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Subqueries;
import org.evnovex.jaf.hibernate.SearchCriteria;
import org.evnovex.jaf.persistence.Entity;

public class SubqueriesEx {
    /**
     * There is no Opt form, so the subquery is always required and must not be null.
     */
    public static Criterion propertyIn(final SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, final String propertyName, final DetachedCriteria detachedCriteria) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        Validate.notNull(detachedCriteria);
        return Subqueries.propertyIn(getAliasedPropertyName(searchCriteria, propertyName), detachedCriteria);
    }

    private static String getAliasedPropertyName(final SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, final String propertyName) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        return searchCriteria.getAliasedPropertyName(propertyName, CriteriaSpecification.LEFT_JOIN);
    }
}
