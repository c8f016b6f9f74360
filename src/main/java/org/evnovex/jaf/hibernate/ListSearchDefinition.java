/*
 * Describes a list query. CriteriaSearchDefinition handles the criteria, orders, offset, limit,
 * distinct flag and joined associations, and this class adds the id of a current entity and a flag
 * for adjusting the offset. Every constructor fills in defaults (no criteria, no orders, no
 * paging, no current id, adjustOffset and distinct false) and chains into the last one. That
 * constructor hands the shared parts to the superclass and then checks the offset flag against the
 * limit. The valueOf factories build an instance from ListSearchData, converting its data order
 * into Hibernate orders relative to the given criteria.
 */
package org.evnovex.jaf.hibernate;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.hibernate.criterion.Order;
import org.evnovex.jaf.lang.ArrayUtilsEx;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.ListSearchData;

public class ListSearchDefinition<ID extends Serializable, E extends Entity<ID>> extends CriteriaSearchDefinition<E> {

    private static final long serialVersionUID = 1546316498291668773L;

    /**
     * Stored as passed and may be null; no constructor validates it.
     */
    private final ID currentEntityId;
    /**
     * When true, the limit is guaranteed non-null and non-zero by the check in the final
     * constructor.
     */
    private final boolean adjustOffset;

    public ListSearchDefinition(SearchCriteria<E> searchCriteria, String... joinedAssosiations) {
        // The cast to List<Order> picks between the Order[] and List<Order> overloads, which a
        // bare null would leave ambiguous.
        this(searchCriteria, (List<Order>) null, null, null, null, false, joinedAssosiations);
    }

    public ListSearchDefinition(Order[] orders, String... joinedAssosiations) {
        this((SearchCriteria<E>) null, orders, null, null, null, false, joinedAssosiations);
    }

    public ListSearchDefinition(List<Order> orders, String... joinedAssosiations) {
        this((SearchCriteria<E>) null, orders, null, null, null, false, joinedAssosiations);
    }

    public ListSearchDefinition(SearchCriteria<E> searchCriteria, Order[] orders, String... joinedAssosiations) {
        this(searchCriteria, orders, null, null, null, false, joinedAssosiations);
    }

    public ListSearchDefinition(SearchCriteria<E> searchCriteria, List<Order> orders, String... joinedAssosiations) {
        this(searchCriteria, orders, null, null, null, false, joinedAssosiations);
    }

    public ListSearchDefinition(SearchCriteria<E> searchCriteria, Order[] orders, Integer offset, Integer limit, String... joinedAssosiations) {
        this(searchCriteria, orders, offset, limit, null, false, joinedAssosiations);
    }

    public ListSearchDefinition(SearchCriteria<E> searchCriteria, List<Order> orders, Integer offset, Integer limit, String... joinedAssosiations) {
        this(searchCriteria, orders, offset, limit, null, false, joinedAssosiations);
    }

    public ListSearchDefinition(SearchCriteria<E> searchCriteria, Order[] orders, Integer offset, Integer limit, ID currentEntityId, String... joinedAssosiations) {
        this(searchCriteria, orders, offset, limit, currentEntityId, false, joinedAssosiations);
    }

    public ListSearchDefinition(SearchCriteria<E> searchCriteria, List<Order> orders, Integer offset, Integer limit, ID currentEntityId, String... joinedAssosiations) {
        this(searchCriteria, orders, offset, limit, currentEntityId, false, joinedAssosiations);
    }

    public ListSearchDefinition(SearchCriteria<E> searchCriteria, Order[] orders, Integer offset, Integer limit, boolean adjustOffset, String... joinedAssosiations) {
        this(searchCriteria, orders, offset, limit, null, adjustOffset, joinedAssosiations);
    }

    public ListSearchDefinition(SearchCriteria<E> searchCriteria, List<Order> orders, Integer offset, Integer limit, boolean adjustOffset, String... joinedAssosiations) {
        this(searchCriteria, orders, offset, limit, null, adjustOffset, joinedAssosiations);
    }

    public ListSearchDefinition(SearchCriteria<E> searchCriteria, Order[] orders, Integer offset, Integer limit, ID currentEntityId, boolean adjustOffset, String... joinedAssosiations) {
        // A null or zero-length array becomes a null list rather than an empty one, so both mean
        // "no orders" to the superclass; a non-empty array is wrapped with Arrays.asList.
        this(searchCriteria, orders != null && orders.length != 0 ? Arrays.asList(orders) : null, offset, limit, currentEntityId, adjustOffset, joinedAssosiations);
    }

    public ListSearchDefinition(SearchCriteria<E> searchCriteria, List<Order> orders, Integer offset, Integer limit, ID currentEntityId, boolean adjustOffset, String... joinedAssosiations) {
        this(searchCriteria, orders, offset, limit, currentEntityId, adjustOffset, false, joinedAssosiations);
    }

    public ListSearchDefinition(SearchCriteria<E> searchCriteria, List<Order> orders, Integer offset, Integer limit, ID currentEntityId, boolean adjustOffset, boolean distinct, String... joinedAssosiations) {
        // The varargs names become a Set, so a repeated association name is kept once.
        this(searchCriteria, orders, offset, limit, currentEntityId, adjustOffset, distinct, ArrayUtilsEx.asSet(joinedAssosiations));
    }

    public ListSearchDefinition(SearchCriteria<E> searchCriteria, List<Order> orders, Integer offset, Integer limit, ID currentEntityId, boolean adjustOffset, boolean distinct, Set<String> joinedAssosiations) {
        super(searchCriteria, orders, offset, limit, distinct, joinedAssosiations);
        // Fails with IllegalArgumentException only when adjustOffset is true and the limit is null
        // or 0. For example, (true, 20) passes, (true, 0) fails and (false, null) passes; the
        // superclass constructor has already run at this point.
        Validate.isTrue((!adjustOffset) || (limit != null && limit.intValue() != 0));
        this.currentEntityId = currentEntityId;
        this.adjustOffset = adjustOffset;
    }

    /**
     * Typed as Serializable rather than ID, so callers that need the ID type must cast.
     */
    public final Serializable getCurrentEntityId() {
        return currentEntityId;
    }

    public final boolean isAdjustOffset() {
        return adjustOffset;
    }

    /**
     * Both arguments must be non-null. Offset, limit, current item id and adjustOffset are copied
     * from the data, distinct stays false and the explicit empty array means no joined
     * associations.
     */
    public static <ID extends Serializable, E extends Entity<ID>> ListSearchDefinition<ID, E> valueOf(ListSearchData<ID> listSearchData, SearchCriteria<E> searchCriteria) {
        Validate.notNull(listSearchData);
        Validate.notNull(searchCriteria);
        return new ListSearchDefinition<ID, E>(
                searchCriteria,
                HibernateUtils.toOrders(searchCriteria, listSearchData.getDataOrder()),
                listSearchData.getOffset(),
                listSearchData.getLimit(),
                listSearchData.getCurrentItemId(),
                listSearchData.isAdjustOffset(),
                new String[0]
                );
    }

    /**
     * Same as the two-argument factory, except that the distinct flag is passed through.
     */
    public static <ID extends Serializable, E extends Entity<ID>> ListSearchDefinition<ID, E> valueOf(ListSearchData<ID> listSearchData, SearchCriteria<E> searchCriteria, boolean distinct) {
        Validate.notNull(listSearchData);
        Validate.notNull(searchCriteria);
        return new ListSearchDefinition<ID, E>(
                searchCriteria,
                HibernateUtils.toOrders(searchCriteria, listSearchData.getDataOrder()),
                listSearchData.getOffset(),
                listSearchData.getLimit(),
                listSearchData.getCurrentItemId(),
                listSearchData.isAdjustOffset(),
                distinct,
                new String[0]
                );
    }

    public static <ID extends Serializable, E extends Entity<ID>> ListSearchDefinition<ID, E> valueOf(ListSearchData<ID> listSearchData, SearchCriteria<E> searchCriteria, String... joinedAssosiations) {
        Validate.notNull(listSearchData);
        Validate.notNull(searchCriteria);
        // The constructors accept a null varargs array, but this factory rejects one with
        // IllegalArgumentException.
        Validate.notNull(joinedAssosiations);
        return new ListSearchDefinition<ID, E>(
                searchCriteria,
                HibernateUtils.toOrders(searchCriteria, listSearchData.getDataOrder()),
                listSearchData.getOffset(),
                listSearchData.getLimit(),
                listSearchData.getCurrentItemId(),
                listSearchData.isAdjustOffset(),
                joinedAssosiations
                );
    }

    /**
     * Combines the explicit distinct flag with the joined associations; all three references must
     * be non-null.
     */
    public static <ID extends Serializable, E extends Entity<ID>> ListSearchDefinition<ID, E> valueOf(ListSearchData<ID> listSearchData, SearchCriteria<E> searchCriteria, boolean distinct, String... joinedAssosiations) {
        Validate.notNull(listSearchData);
        Validate.notNull(searchCriteria);
        Validate.notNull(joinedAssosiations);
        return new ListSearchDefinition<ID, E>(
                searchCriteria,
                HibernateUtils.toOrders(searchCriteria, listSearchData.getDataOrder()),
                listSearchData.getOffset(),
                listSearchData.getLimit(),
                listSearchData.getCurrentItemId(),
                listSearchData.isAdjustOffset(),
                distinct,
                joinedAssosiations
                );
    }

}
