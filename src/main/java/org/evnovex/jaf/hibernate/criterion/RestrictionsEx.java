/*
 * Static builders turn property names and values into Hibernate Criterion objects, mostly by
 * wrapping Restrictions. Builders that take a SearchCriteria first pass each property name through
 * getAliasedPropertyName, and the name that returns is what goes into the condition. Methods
 * ending in Opt return NopExpression.INSTANCE instead of a condition when the value is missing:
 * null, a blank string, or an empty array or collection. The and, or and not methods drop or keep
 * that marker, so optional filters can be chained without null checks. Every argument checked with
 * Validate.notNull fails with IllegalArgumentException when null.
 */
package org.evnovex.jaf.hibernate.criterion;

import java.io.Serializable;
import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.PropertyExpression;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;
import org.evnovex.jaf.hibernate.SearchCriteria;
import org.evnovex.jaf.persistence.Entity;

/**
 * {@link Restrictions}
 * {@link RestrictionsEx}
 * {@link SubqueriesEx} <br>
 * <br>
 * {@link AbstractCriterion} <br>
 * {@link NopExpression} <br>
 * {@link TrueExpression} <br>
 * {@link FalseExpression} <br>
 * {@link IequalExpression} <br>
 * {@link OverlapsExpression}
 */

public class RestrictionsEx {
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private RestrictionsEx() {
    }

    /**
     * Ignore case equality
     */
    public static Criterion iequal(String propertyName, String value) {
        // The property name is used exactly as given here, with no SearchCriteria aliasing, and
        // the comparison itself is built by IequalExpression.
        Validate.notNull(propertyName);
        Validate.notNull(value);
        return new IequalExpression(propertyName, value);
    }

    /**
     * Ignore case equality
     */
    public static Criterion iequal(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, String value) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        Validate.notNull(value);
        return new IequalExpression(getAliasedPropertyName(searchCriteria, propertyName), value);
    }

    /**
     * Ignore case equality
     */
    public static Criterion iequalOpt(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, String value) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        // Only null or a blank string such as "  " yields the no-op. Any other text becomes a
        // condition with the value exactly as passed, surrounding spaces included.
        return !isNullOrBlank(value) ? new IequalExpression(getAliasedPropertyName(searchCriteria, propertyName), value) : NopExpression.INSTANCE;
    }

    /**
     * Unlike eqOpt, a null value is rejected here. A blank string is kept as a real value, so
     * eq(sc, "name", "") compares against the empty string.
     */
    public static SimpleExpression eq(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, Object value) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        Validate.notNull(value);
        return Restrictions.eq(getAliasedPropertyName(searchCriteria, propertyName), value);
    }

    public static Criterion eqOpt(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, Object value) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        // The value is an Object, so only null and blank Strings count as missing. Values such as
        // 0, false or an empty collection still produce a condition.
        return !isNullOrBlank(value) ? Restrictions.eq(getAliasedPropertyName(searchCriteria, propertyName), value) : NopExpression.INSTANCE;
    }

    /**
     * Both names go through the same aliasing, so the condition compares two columns of the query
     * and binds no value.
     */
    public static PropertyExpression eqProperty(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, String otherPropertyName) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        Validate.notNull(otherPropertyName);
        return Restrictions.eqProperty(getAliasedPropertyName(searchCriteria, propertyName), getAliasedPropertyName(searchCriteria, otherPropertyName));
    }

    /**
     * The order is propertyName relative to otherPropertyName, so ltProperty(sc, "start", "end")
     * keeps rows where start < end. The le, gt and ge variants below use the same argument order.
     */
    public static PropertyExpression ltProperty(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, String otherPropertyName) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        Validate.notNull(otherPropertyName);
        return Restrictions.ltProperty(getAliasedPropertyName(searchCriteria, propertyName), getAliasedPropertyName(searchCriteria, otherPropertyName));
    }

    public static PropertyExpression leProperty(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, String otherPropertyName) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        Validate.notNull(otherPropertyName);
        return Restrictions.leProperty(getAliasedPropertyName(searchCriteria, propertyName), getAliasedPropertyName(searchCriteria, otherPropertyName));
    }

    public static PropertyExpression gtProperty(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, String otherPropertyName) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        Validate.notNull(otherPropertyName);
        return Restrictions.gtProperty(getAliasedPropertyName(searchCriteria, propertyName), getAliasedPropertyName(searchCriteria, otherPropertyName));
    }

    public static PropertyExpression geProperty(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, String otherPropertyName) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        Validate.notNull(otherPropertyName);
        return Restrictions.geProperty(getAliasedPropertyName(searchCriteria, propertyName), getAliasedPropertyName(searchCriteria, otherPropertyName));
    }

    /**
     * Null-aware equality: both properties are null, or they are equal
     * 
     * @see PropertyExpression
     */
    public static Criterion naEqProperty(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, String otherPropertyName) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        Validate.notNull(otherPropertyName);
        // Each alias is computed once and reused, since each name appears in both branches of the
        // OR.
        final String aliasedPropertyName = getAliasedPropertyName(searchCriteria, propertyName);
        final String aliasedOtherPropertyName = getAliasedPropertyName(searchCriteria, otherPropertyName);
        // In SQL, equality with a null operand is never true, so the separate both-null branch is
        // what lets two null properties match. One null and one non-null property fails both
        // branches.
        return Restrictions.or(Restrictions.and(Restrictions.isNull(aliasedPropertyName), Restrictions.isNull(aliasedOtherPropertyName)), Restrictions
                                                                                                                                     .eqProperty(aliasedPropertyName, aliasedOtherPropertyName));
    }

    /**
     * Null-aware equality: a null value matches a null property
     * 
     * @see PropertyExpression
     */
    public static Criterion naEq(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, Object value) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        final String aliasedPropertyName = getAliasedPropertyName(searchCriteria, propertyName);
        // The value is deliberately not validated, because null switches the test to IS NULL. For
        // example, naEq(sc, "parent", null) matches rows whose parent is null instead of binding a
        // null parameter.
        return value != null ? Restrictions.eq(aliasedPropertyName, value) : Restrictions.isNull(aliasedPropertyName);
    }

    /**
     * In SQL, inequality with a null property is unknown, so rows where the property is null are
     * not returned by this condition.
     */
    public static SimpleExpression ne(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, Object value) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        Validate.notNull(value);
        return Restrictions.ne(getAliasedPropertyName(searchCriteria, propertyName), value);
    }

    public static Criterion neOpt(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, Object value) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        return !isNullOrBlank(value) ? Restrictions.ne(getAliasedPropertyName(searchCriteria, propertyName), value) : NopExpression.INSTANCE;
    }

    public static SimpleExpression lt(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, Object value) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        Validate.notNull(value);
        return Restrictions.lt(getAliasedPropertyName(searchCriteria, propertyName), value);
    }

    /**
     * Uses the same skip rule as eqOpt. A range built by and-ing ltOpt and geOpt with one bound
     * null narrows only on the other bound.
     */
    public static Criterion ltOpt(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, Object value) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        return !isNullOrBlank(value) ? Restrictions.lt(getAliasedPropertyName(searchCriteria, propertyName), value) : NopExpression.INSTANCE;
    }

    public static SimpleExpression le(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, Object value) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        Validate.notNull(value);
        return Restrictions.le(getAliasedPropertyName(searchCriteria, propertyName), value);
    }

    public static Criterion leOpt(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, Object value) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        return !isNullOrBlank(value) ? Restrictions.le(getAliasedPropertyName(searchCriteria, propertyName), value) : NopExpression.INSTANCE;
    }

    public static SimpleExpression gt(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, Object value) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        Validate.notNull(value);
        return Restrictions.gt(getAliasedPropertyName(searchCriteria, propertyName), value);
    }

    public static Criterion gtOpt(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, Object value) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        return !isNullOrBlank(value) ? Restrictions.gt(getAliasedPropertyName(searchCriteria, propertyName), value) : NopExpression.INSTANCE;
    }

    public static SimpleExpression ge(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, Object value) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        Validate.notNull(value);
        return Restrictions.ge(getAliasedPropertyName(searchCriteria, propertyName), value);
    }

    public static Criterion geOpt(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, Object value) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        return !isNullOrBlank(value) ? Restrictions.ge(getAliasedPropertyName(searchCriteria, propertyName), value) : NopExpression.INSTANCE;
    }

    /**
     * The value goes to Restrictions.ilike as written, so any wildcards must already be in it. The
     * four-argument form below adds them according to the MatchMode.
     */
    public static Criterion ilike(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, String value) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        Validate.notNull(value);
        return Restrictions.ilike(getAliasedPropertyName(searchCriteria, propertyName), value);
    }

    public static Criterion ilikeOpt(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, String value) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        return !isNullOrBlank(value) ? Restrictions.ilike(getAliasedPropertyName(searchCriteria, propertyName), value) : NopExpression.INSTANCE;
    }

    /**
     * matchMode is not checked here and is passed straight to Restrictions.ilike.
     */
    public static Criterion ilike(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, String value, MatchMode matchMode) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        Validate.notNull(value);
        return Restrictions.ilike(getAliasedPropertyName(searchCriteria, propertyName), value, matchMode);
    }

    /**
     * A null or blank pattern skips the filter before matchMode is ever used.
     */
    public static Criterion ilikeOpt(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, String value, MatchMode matchMode) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        return !isNullOrBlank(value) ? Restrictions.ilike(getAliasedPropertyName(searchCriteria, propertyName), value, matchMode) : NopExpression.INSTANCE;
    }

    /**
     * @see Restrictions#in(String, Object[])
     * @see NopExpression
     */
    public static Criterion in(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, Object[] values) {
        // An empty array is accepted here and handed to Restrictions.in unchanged. Only inOpt
        // treats an empty array as no filter.
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        Validate.notNull(values);
        return Restrictions.in(getAliasedPropertyName(searchCriteria, propertyName), values);
    }

    /**
     * @see Restrictions#in(String, Object[])
     * @see NopExpression
     */

    public static Criterion in(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, Collection<?> values) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        Validate.notNull(values);
        return Restrictions.in(getAliasedPropertyName(searchCriteria, propertyName), values);
    }

    /**
     * @see Restrictions#in(String, Object[])
     * @see NopExpression
     */
    public static Criterion inOpt(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, Object[] values) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        // ArrayUtils.isEmpty is true for both null and a zero-length array, so values needs no
        // null check here. Either case gives the no-op.
        return !ArrayUtils.isEmpty(values) ? Restrictions.in(getAliasedPropertyName(searchCriteria, propertyName), values) : NopExpression.INSTANCE;
    }

    /**
     * @see Restrictions#in(String, Object[])
     * @see NopExpression
     */

    public static Criterion inOpt(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName, Collection<?> values) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        // CollectionUtils.isEmpty is true for both null and an empty collection, so both give the
        // no-op.
        return !CollectionUtils.isEmpty(values) ? Restrictions.in(getAliasedPropertyName(searchCriteria, propertyName), values) : NopExpression.INSTANCE;
    }

    /**
     * The start and finish names are used as given, without aliasing. lo and hi are not checked,
     * may be null, and are passed to OverlapsExpression unchanged.
     */
    public static Criterion overlaps(final String propertyNameStart, final String propertyNameFinish, final Object lo, final Object hi) {
        Validate.notNull(propertyNameStart);
        Validate.notNull(propertyNameFinish);
        return new OverlapsExpression(propertyNameStart, propertyNameFinish, lo, hi);
    }

    public static Criterion overlaps(final SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, final String propertyNameStart, final String propertyNameFinish,
            final Object lo, final Object hi) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyNameStart);
        Validate.notNull(propertyNameFinish);
        return new OverlapsExpression(getAliasedPropertyName(searchCriteria, propertyNameStart), getAliasedPropertyName(searchCriteria, propertyNameFinish), lo, hi);
    }

    public static Criterion overlapsOpt(final SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, final String propertyNameStart, final String propertyNameFinish,
            final Object lo, final Object hi) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyNameStart);
        Validate.notNull(propertyNameFinish);
        // The filter is skipped only when both bounds are null. With one bound null, for example
        // lo set and hi null, an OverlapsExpression is still built and receives the null.
        return (lo == null) && (hi == null) ? NopExpression.INSTANCE : new OverlapsExpression(getAliasedPropertyName(searchCriteria, propertyNameStart), getAliasedPropertyName(
                searchCriteria, propertyNameFinish), lo, hi);
    }

    /**
     * @see Restrictions
     */
    public static Criterion and(Criterion lhs, Criterion rhs, Criterion... extra) {
        // Folds lhs, rhs and then each extra from left to right, dropping NopExpression operands.
        // For example, and(nop, a, b) first yields a, then Restrictions.and(a, b). If every
        // operand is a no-op, the result is NopExpression.INSTANCE.
        Validate.notNull(lhs);
        Validate.notNull(rhs);
        // Varargs arrive as an empty array when no extras are given, so this check only fails when
        // null is passed explicitly.
        Validate.notNull(extra);
        Criterion result;
        int extraIndex = 0;
        do {
            final boolean lhsNop = lhs instanceof NopExpression;
            final boolean rhsNop = rhs instanceof NopExpression;
            // There are four cases. Both operands no-op gives the no-op; one no-op gives the other
            // operand unchanged; neither gives a two-way Restrictions.and.
            result = lhsNop ? rhsNop ? NopExpression.INSTANCE : rhs : rhsNop ? lhs : Restrictions.and(lhs, rhs);
            // The exit check comes after combining, so the first pair is folded even when extra is
            // empty.
            if(extraIndex == extra.length) {
                break;
            }
            // The running result becomes the left operand, so a no-op carried forward is dropped
            // again against the next extra.
            lhs = result;
            rhs = extra[extraIndex++];
            // Each extra element is checked only when it is reached. A null one throws after the
            // earlier pairs were combined, and nothing is returned.
            Validate.notNull(rhs);
        } while(true);
        return result;
    }

    /**
     * @see Restrictions
     */

    public static Criterion or(Criterion lhs, Criterion rhs, Criterion... extra) {
        // Uses the same left fold as and, but with Restrictions.or. A no-op operand is dropped
        // rather than treated as true, so or(nop, a) is just a, not a condition that matches
        // everything.
        Validate.notNull(lhs);
        Validate.notNull(rhs);
        Validate.notNull(extra);
        Criterion result;
        int extraIndex = 0;
        do {
            final boolean lhsNop = lhs instanceof NopExpression;
            final boolean rhsNop = rhs instanceof NopExpression;
            result = lhsNop ? rhsNop ? NopExpression.INSTANCE : rhs : rhsNop ? lhs : Restrictions.or(lhs, rhs);
            if(extraIndex == extra.length) {
                break;
            }
            lhs = result;
            rhs = extra[extraIndex++];
            Validate.notNull(rhs);
        } while(true);
        return result;
    }

    /**
     * @see Restrictions
     */
    public static Criterion not(Criterion expression) {
        Validate.notNull(expression);
        // Negating a no-op returns it unchanged. This way not(eqOpt(sc, "name", null)) still
        // applies no filter instead of wrapping the marker.
        return !(expression instanceof NopExpression) ? Restrictions.not(expression) : expression;
    }

    /**
     * 
     * @see Restrictions
     */
    public static Criterion isNull(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        return Restrictions.isNull(getAliasedPropertyName(searchCriteria, propertyName));
    }

    /**
     * 
     * @see Restrictions
     */
    public static Criterion isNotNull(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        return Restrictions.isNotNull(getAliasedPropertyName(searchCriteria, propertyName));
    }

    /**
     * 
     * @see Restrictions
     */
    public static Criterion isEmpty(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        // Restrictions.isEmpty tests a collection property, so propertyName is expected to name a
        // collection mapping rather than a plain column.
        return Restrictions.isEmpty(getAliasedPropertyName(searchCriteria, propertyName));
    }

    /**
     * 
     * @see Restrictions
     */
    public static Criterion isNotEmpty(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        return Restrictions.isNotEmpty(getAliasedPropertyName(searchCriteria, propertyName));
    }

    /**
     * 
     * @see Restrictions
     */
    public static Criterion isTrue(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        // The property is compared with Boolean.TRUE as a bound value. A null property matches
        // neither isTrue nor isFalse, since SQL equality with null is never true.
        return Restrictions.eq(getAliasedPropertyName(searchCriteria, propertyName), Boolean.TRUE);
    }

    /**
     * 
     * @see Restrictions
     */
    public static Criterion isFalse(SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, String propertyName) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        return Restrictions.eq(getAliasedPropertyName(searchCriteria, propertyName), Boolean.FALSE);
    }

    /**
     * @see TrueExpression
     */
    public static Criterion getTrue() {
        // Returns the shared singleton rather than creating a new object.
        return TrueExpression.INSTANCE;
    }

    /**
     * @see FalseExpression
     */
    public static Criterion getFalse() {
        return FalseExpression.INSTANCE;
    }

    /**
     * No operation
     * 
     * @see NopExpression
     */
    public static Criterion getNop() {
        // Unlike getTrue, this marker is removed by this class's and and or, and passed through
        // unchanged by not. That makes it a neutral starting value when a condition is assembled
        // piece by piece.
        return NopExpression.INSTANCE;
    }

    /**
     * Every SearchCriteria-based builder in this class resolves names here, always passing
     * CriteriaSpecification.LEFT_JOIN. Changing that constant changes it for all of them at once.
     */
    private static String getAliasedPropertyName(final SearchCriteria<? extends Entity<? extends Serializable>> searchCriteria, final String propertyName) {
        Validate.notNull(searchCriteria);
        Validate.notNull(propertyName);
        return searchCriteria.getAliasedPropertyName(propertyName, CriteriaSpecification.LEFT_JOIN);
    }

    private static boolean isNullOrBlank(Object value) {
        // Only Strings can be blank: StringUtils.isBlank is true for "", " " and other
        // whitespace-only text. Any non-String object counts as present unless it is null.
        return (value == null) || ((value instanceof String) && StringUtils.isBlank((String) value));
    }
}
