package org.evnovex.jaf.persistence;

import java.io.Serializable;

/**
 * Base search data container.
 * 
 */
public class SearchData implements Serializable {

	/** Serial version ID. */
	private static final long serialVersionUID = 9221819358613070118L;

	private final DataOrder dataOrder;

	private final Integer offset;

	private final Integer limit;

	/**
	 * Indirect constructor with data order.
	 * 
	 * @param dataOrder
	 *            The data order to set.
	 */
	public SearchData(DataOrder dataOrder) {
		this(dataOrder, null, null);
	}

	/**
	 * Main constructor with data order, offset and limit.
	 * 
	 * @param dataOrder
	 *            The data order to set.
	 * @param offset
	 *            The zero based index of the first item within all items of the
	 *            list search result.
	 * @param limit
	 *            The maximum count of items to list.
	 */
	public SearchData(DataOrder dataOrder, Integer offset, Integer limit) {
		// Offset and limit must be null or non-negative. A limit of 0 is accepted, although paging
		// with adjustOffset divides by it.
		if (((offset != null) && (offset < 0))
				|| ((limit != null) && (limit < 0))) {
			throw new IllegalArgumentException();
		}
		this.dataOrder = dataOrder;
		this.offset = offset;
		this.limit = limit;
	}

	/**
	 * @return the dataOrder
	 */
	public final DataOrder getDataOrder() {
		return this.dataOrder;
	}

	/**
	 * The offset can only be set on construction.
	 * 
	 * @return the offset.
	 */
	public final Integer getOffset() {
		return this.offset;
	}

	/**
	 * The limit can only be set on construction.
	 * 
	 * @return the limit.
	 */
	public final Integer getLimit() {
		return this.limit;
	}
}
