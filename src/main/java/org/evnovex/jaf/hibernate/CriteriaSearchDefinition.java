/*
 * Immutable description of a criteria query: optional search criteria, ordering, paging,
 * association names to join, and a distinct flag. Each constructor funnels into the one taking a
 * Set of association names. That constructor wraps the criteria in UnmodifiableSearchCriteria and
 * stores the set as read-only. The static valueOf factories build the orders from a DataOrder or
 * SearchData through HibernateUtils.toOrders, resolved against the given criteria.
 */
package org.evnovex.jaf.hibernate;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.hibernate.criterion.Order;
import org.evnovex.jaf.lang.ArrayUtilsEx;
import org.evnovex.jaf.persistence.DataOrder;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.SearchData;

public class CriteriaSearchDefinition<E extends Entity<? extends Serializable>> extends AbstractSearchDefinition {

	private static final long serialVersionUID = 5806708475038044632L;

	/**
	 * This is null when no criteria were given.
	 */
	private final SearchCriteria<E> searchCriteria;
	private final Set<String> joinedAssociations;
	private final boolean distinct;

	public CriteriaSearchDefinition(SearchCriteria<E> searchCriteria, String... joinedAssosiations) {
		// The cast picks the List overload. With a bare null, both the Order[] and the List
		// five-argument constructors would apply and the call would not compile.
		this(searchCriteria, (List<Order>)null, null, null, joinedAssosiations);
	}

	public CriteriaSearchDefinition(Order[] orders, String... joinedAssosiations) {
		this(null, orders, null, null, joinedAssosiations);
	}

	public CriteriaSearchDefinition(
			List <Order> orders,
			String... joinedAssosiations) {
		this(null, orders, null, null, joinedAssosiations);
	}

	public CriteriaSearchDefinition(
			SearchCriteria<E> searchCriteria,
			Order[] orders,
			String... joinedAssosiations) {
		this(searchCriteria, orders, null, null, joinedAssosiations);
	}

	public CriteriaSearchDefinition(
			SearchCriteria<E> searchCriteria,
			List <Order> orders,
			String... joinedAssosiations) {
		this(searchCriteria, orders, null, null, joinedAssosiations);
	}

	public CriteriaSearchDefinition(
			SearchCriteria<E> searchCriteria,
			Order[] orders,
			Integer offset, Integer limit,
			String... joinedAssosiations) {
		// An empty array becomes null here, matching the base constructor, which also stores null
		// for an empty list.
		this(searchCriteria, ((orders == null) || (orders.length == 0)) ? null : Arrays.asList(orders),
				offset, limit, joinedAssosiations);
	}

	public CriteriaSearchDefinition(
			SearchCriteria<E> searchCriteria,
			List <Order> orders,
			Integer offset, Integer limit,
			String... joinedAssosiations) {
		// Without an explicit flag, the query is not distinct.
		this(searchCriteria, orders, offset, limit, false, joinedAssosiations);
	}

	public CriteriaSearchDefinition(
			SearchCriteria<E> searchCriteria,
			List <Order> orders,
			Integer offset, Integer limit, boolean distinct,
			String... joinedAssosiations) {
		// The varargs names become a Set through ArrayUtilsEx.asSet, so a name given twice is
		// joined only once.
		this(searchCriteria, orders, offset, limit, distinct, ArrayUtilsEx.asSet(joinedAssosiations));
	}

	public CriteriaSearchDefinition(
			SearchCriteria<E> searchCriteria,
			List <Order> orders,
			Integer offset, Integer limit, boolean distinct,
			Set<String> joinedAssosiations) {
		super(orders, offset, limit);
		// A null set fails with IllegalArgumentException. An empty one is replaced by the shared
		// empty set below.
		Validate.notNull(joinedAssosiations);
		this.searchCriteria = searchCriteria != null ? new UnmodifiableSearchCriteria<E>(searchCriteria) : null;
		// The given set is wrapped, not copied, so a caller passing its own Set must not change it
		// afterwards.
		this.joinedAssociations = ((joinedAssosiations == null) || joinedAssosiations.isEmpty()) ?
				Collections.<String>emptySet() : Collections.unmodifiableSet(joinedAssosiations);
		this.distinct = distinct;
	}

	public final SearchCriteria<E> getSearchCriteria() {
		return searchCriteria;
	}

	public final Set<String> getJoinedAssociations() {
		return joinedAssociations;
	}

	public boolean isDistinct() {
		return distinct;
	}

	/**
	 * Orders come from the DataOrder, resolved against the criteria. No paging and no joined
	 * associations are set.
	 */
	public static <E extends Entity<? extends Serializable>> CriteriaSearchDefinition<E> valueOf(
			DataOrder dataOrder, SearchCriteria<E> searchCriteria) {
		Validate.notNull(dataOrder);
		Validate.notNull(searchCriteria);
		return new CriteriaSearchDefinition<E>(searchCriteria, HibernateUtils.toOrders(searchCriteria, dataOrder));
	}

	/**
	 * Same as above, plus association names to join. A null varargs array is rejected.
	 */
	public static <E extends Entity<? extends Serializable>> CriteriaSearchDefinition<E> valueOf(
			DataOrder dataOrder, SearchCriteria<E> searchCriteria, String... joinedAssosiations) {
		Validate.notNull(dataOrder);
		Validate.notNull(searchCriteria);
		Validate.notNull(joinedAssosiations);
		return new CriteriaSearchDefinition<E>(
				searchCriteria, HibernateUtils.toOrders(searchCriteria, dataOrder), joinedAssosiations);
	}

	/**
	 * SearchData supplies order, offset and limit. The base constructor's checks still apply, so a
	 * negative offset or limit throws.
	 */
	public static <E extends Entity<? extends Serializable>> CriteriaSearchDefinition<E> valueOf(
			SearchData searchData, SearchCriteria<E> searchCriteria) {
		Validate.notNull(searchData);
		Validate.notNull(searchCriteria);
		return new CriteriaSearchDefinition<E>(searchCriteria,
				HibernateUtils.toOrders(searchCriteria, searchData.getDataOrder()),
				searchData.getOffset(), searchData.getLimit());
	}

	/**
	 * This combines the SearchData ordering and paging with joined associations, and validates
	 * each argument for null first.
	 */
	public static <E extends Entity<? extends Serializable>>
			CriteriaSearchDefinition<E> valueOf(
					SearchData searchData,
					SearchCriteria<E> searchCriteria,
					String... joinedAssosiations) {
		Validate.notNull(searchData);
		Validate.notNull(searchCriteria);
		Validate.notNull(joinedAssosiations);
		return new CriteriaSearchDefinition<E>(
				searchCriteria,
				HibernateUtils.toOrders(searchCriteria, searchData.getDataOrder()),
				searchData.getOffset(),
				searchData.getLimit(),
				joinedAssosiations);
	}
}
