package org.evnovex.jaf.persistence;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * Container that contains search result items and the search tree state.
 * 
 */
public class TreeSearchResult<ID extends Serializable, T extends Serializable>
		implements Serializable {

	/** Serial version ID. */
	private static final long serialVersionUID = 2480681146444141886L;

	private ID parentItemId;

	private ListSearchResult<T> listSearchResult;

	private Map<Integer, ChildItemsData> childItemsDatas;

	private TreeSearchResult<ID, T> parentTreeSearchResult;

	/**
	 * Aggregated information about the children of the associated items in a
	 * search result.
	 * 
	 */
	public static class ChildItemsData implements Serializable {

		/** Serial version ID. */
		private static final long serialVersionUID = -3176325730540806385L;

		private final int count;

		private final Timestamp lastVersion;

		/**
		 * Constructor.
		 * 
		 * @param count
		 *            Count of children of the associated item.
		 * @param lastVersion
		 *            Version of the newes child item of the associated item or
		 *            <code>null</code> if undefined.
		 */
		public ChildItemsData(int count, Timestamp lastVersion) {
			// Only negative counts are rejected. A count of 0 is valid.
			if (count < 0) {
				throw new IllegalArgumentException();
			}
			this.count = count;
			this.lastVersion = lastVersion;
		}

		/**
		 * @return The count of children of the associated item.
		 */
		public int getCount() {
			return this.count;
		}

		/**
		 * @return Version of the newest child item of the associated item or
		 *         <code>null</code> if undefined.
		 */
		public Timestamp getLastVersion() {
			return this.lastVersion;
		}
	}

	/**
	 * Indirect constructor.
	 * 
	 * @param parentItemId
	 *            See {@link #parentItemId}.
	 * @param listSearchResult
	 *            See {@link #listSearchResult}.
	 * @param childItemsDatas
	 *            See {@link #childItemsDatas}.
	 */
	public TreeSearchResult(ID parentItemId,
			ListSearchResult<T> listSearchResult,
			Map<Integer, ChildItemsData> childItemsDatas) {
		this(parentItemId, listSearchResult, childItemsDatas, null);
	}

	/**
	 * Main constructor.
	 * 
	 * @param parentItemId
	 *            See {@link #parentItemId}.
	 * @param listSearchResult
	 *            See {@link #listSearchResult}.
	 * @param childItemsDatas
	 *            See {@link #childItemsDatas}.
	 * @param parentTreeSearchResult
	 *            See {@link #parentTreeSearchResult}.
	 */
	public TreeSearchResult(ID parentItemId,
			ListSearchResult<T> listSearchResult,
			Map<Integer, ChildItemsData> childItemsDatas,
			TreeSearchResult<ID, T> parentTreeSearchResult) {
		Validate.notNull(listSearchResult);
		this.parentItemId = parentItemId;
		this.listSearchResult = listSearchResult;
		// Null and empty maps both become the shared immutable empty map.
		if ((childItemsDatas == null) || childItemsDatas.isEmpty()) {
			this.childItemsDatas = Collections.<Integer, ChildItemsData> emptyMap();
		} else {
			List<T> items = listSearchResult.getItems();
			// Child data is keyed by item index, so it needs a non-empty page to attach to.
			if (items.isEmpty()) {
				throw new IllegalArgumentException();
			} else {
				int maxItemIndex = items.size() - 1;
				for (Integer itemIndex : childItemsDatas.keySet()) {
					// Every key must be a valid index into the current page, from 0 to size-1, and
					// map to non-null data. Otherwise the constructor fails before copying.
					if ((itemIndex == null) || (itemIndex < 0)
							|| (itemIndex > maxItemIndex)
							|| (childItemsDatas.get(itemIndex) == null)) {
						throw new IllegalArgumentException();
					}
				}
				// A defensive copy is taken, so later changes to the caller's map do not affect
				// this result.
				this.childItemsDatas = Collections
						.unmodifiableMap(new HashMap<Integer, ChildItemsData>(
								childItemsDatas));
			}
		}
		this.parentTreeSearchResult = parentTreeSearchResult;
	}

	/**
	 * @return The ID of the parent entity of the requested item search result.
	 *         The parent entity specifies the item set, that the requested item
	 *         search result restricts. May be <code>null</code> if the
	 *         requested item search result does not contain child entities of a
	 *         parent entity.
	 */
	public final ID getParentEntityId() {
		return this.parentItemId;
	}

	/**
	 * @return A <code>ListSearchResult</code> instance that contains the search
	 *         result result items and the total items count regarding the
	 *         search criteria of the associating item search request.
	 */
	public final ListSearchResult<T> getListSearchResult() {
		return this.listSearchResult;
	}

	/**
	 * @return An unmodifiable map that associates particular items (by their
	 *         index) in the <code>ListSearchResult</code> contained in this
	 *         <code>TreeSearchResult</code> object to their
	 *         <code>ChildItemsData</code> instances.
	 * @see TreeSearchData#getPrefetchRange()
	 */
	public final Map<Integer, ChildItemsData> getChildItemsDatas() {
		return this.childItemsDatas;
	}

	/**
	 * A <code>TreeSearchResult</code> instance can also reference the search
	 * result of the parent item.
	 * 
	 * @return The <code>TreeSearchResult</code> instance of the parent item of
	 *         this item.
	 * @see #childItemsDatas
	 */
	public final TreeSearchResult<ID, T> getParentTreeSearchResult() {
		return this.parentTreeSearchResult;
	}
}
