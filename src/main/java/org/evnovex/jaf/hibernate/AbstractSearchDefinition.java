/*
 * Holds the ordering and paging settings shared by search definitions, and none of them can change
 * after construction.
 */
package org.evnovex.jaf.hibernate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.hibernate.criterion.Order;

public abstract class AbstractSearchDefinition implements Serializable {

	private static final long serialVersionUID = 6978861343010968190L;

	private final List<Order> orders;
	private final Integer offset;
	private final Integer limit;

	/**
	 * A null offset or limit means unset. A negative one fails with IllegalArgumentException,
	 * while zero is accepted.
	 */
	protected AbstractSearchDefinition(List<Order> orders, Integer offset, Integer limit) {
		Validate.isTrue((offset == null) || (offset >= 0));
		Validate.isTrue((limit == null) || (limit >= 0));
		// A null or empty order list is stored as null, so getOrders never returns an empty list.
		// Otherwise a read-only copy is kept, so later changes to the caller's list do not show
		// here.
		this.orders = (orders == null) || orders.isEmpty() ? null :
				Collections.unmodifiableList(new ArrayList<Order>(orders));
		this.offset = offset;
		this.limit = limit;
	}

	public final List<Order> getOrders() {
		return orders;
	}

	public final Integer getOffset() {
		return offset;
	}

	public final Integer getLimit() {
		return limit;
	}

}
