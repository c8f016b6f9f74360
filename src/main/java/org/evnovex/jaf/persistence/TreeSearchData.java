package org.evnovex.jaf.persistence;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

/**
 * Search tree state container.
 * 
 */
public class TreeSearchData<ID extends Serializable, LSD extends ListSearchData<ID>>
		implements Serializable {

	/** Serial version ID. */
	private static final long serialVersionUID = -2873168620426188712L;

	private ID parentItemId;

	private final LSD listSearchData;

	private Integer prefetchRange;

	/**
	 * Constructor with unset prefetch range for non locate search.
	 * 
	 * @param parentItemId
	 *            See {@link #parentItemId}.
	 * @param listSearchData
	 *            List search data instance without a set
	 *            {@link ListSearchData#getCurrentItemId()}.
	 */
	public TreeSearchData(ID parentItemId, LSD listSearchData) {
		Validate.notNull(listSearchData);
		// Non-locate search requires no current item, and the prefetch range stays null.
		Validate.isTrue(listSearchData.getCurrentItemId() == null);
		this.parentItemId = parentItemId;
		this.listSearchData = listSearchData;
	}

	/**
	 * Constructor for locate search.
	 * 
	 * @param listSearchData
	 *            List search data instance with a set
	 *            {@link ListSearchData#getCurrentItemId()} and unset offset and
	 *            limit.
	 * @param prefetchRange
	 *            See {@link #getPrefetchRange()}.
	 */
	public TreeSearchData(LSD listSearchData, Integer prefetchRange) {
		Validate.notNull(listSearchData);
		// Locate search finds the item's page itself, so offset and limit must be unset. No parent
		// item id is set in this case.
		Validate.isTrue((listSearchData.getCurrentItemId() != null)
				&& (listSearchData.getOffset() == null)
				&& (listSearchData.getLimit() == null));
		// A null prefetch range is allowed. A non-negative value limits the items fetched around
		// the current item.
		Validate.isTrue((prefetchRange == null) || (prefetchRange >= 0));
		this.listSearchData = listSearchData;
		this.prefetchRange = prefetchRange;
	}

	/**
	 * @return The ID of the parent item of the currently requested item list.
	 *         May be <code>null</code> for the root list.
	 */
	public final ID getParentItemId() {
		return this.parentItemId;
	}

	/**
	 * @return The list search data which is set for the current list request.
	 */
	public final LSD getListSearchData() {
		return this.listSearchData;
	}

	/**
	 * @return The prefetch range count for the upper and lower index range of
	 *         the currently requested item list for locate search.
	 */
	public final Integer getPrefetchRange() {
		return this.prefetchRange;
	}
}
