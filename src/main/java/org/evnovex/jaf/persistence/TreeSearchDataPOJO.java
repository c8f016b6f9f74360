package org.evnovex.jaf.persistence;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

/**
 * Value object that transfers a {@link TreeSearchData} instance.
 * 
 */
public class TreeSearchDataPOJO implements Serializable {

	/** Serial version ID. */
	private static final long serialVersionUID = -7222615539529382399L;

	private Serializable parentItemId;

	private Integer prefetchRange;

	/**
	 * @return The ID of the parent item of the currently requested item list.
	 *         May be <code>null</code> for the root list.
	 */
	public Serializable getParentItemId() {
		return this.parentItemId;
	}

	/**
	 * @param parentItemId
	 *            Parent item ID of the currently requested item list.
	 */
	public void setParentItemId(Serializable parentItemId) {
		this.parentItemId = parentItemId;
	}

	/**
	 * @return The prefetch range count for the upper and lower index range of
	 *         the currently requested item list for locate search.
	 */
	public Integer getPrefetchRange() {
		return this.prefetchRange;
	}

	/**
	 * @param prefetchRange
	 *            The prefetch range count. See
	 *            {@link TreeSearchData#getPrefetchRange()}.
	 */
	public void setPrefetchRange(Integer prefetchRange) {
		this.prefetchRange = prefetchRange;
	}

	/**
	 * Translates this POJO object to a {@link TreeSearchData} instance.
	 * 
	 * @param listSearchData List search data as part of a {@link TreeSearchData} container.
	 * @return Tree search data instance translated from POJO object.
	 */
	public <ID extends Serializable, LSD extends ListSearchData<ID>> TreeSearchData<ID, LSD> toTreeSearchData(
			LSD listSearchData) {
		Validate.notNull(listSearchData);
		// The presence of a current item id selects the locate constructor. The parent id is then
		// dropped, and the prefetch range is used only in that case.
		return (listSearchData.getCurrentItemId() == null) ? new TreeSearchData<ID, LSD>(
				(ID) this.parentItemId, listSearchData)
				: new TreeSearchData<ID, LSD>(listSearchData,
						this.prefetchRange);
	}
}
