package org.evnovex.jaf.persistence;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Immutable container that contains search result items and meta data.
 * 
 */
public class SearchResult<T extends Serializable> implements Serializable {

	/** Serial version ID. */
	private static final long serialVersionUID = -3386380388096761555L;

	private final List<T> items;

	private final int itemsCount;

	private final Timestamp lastVersion;

	/**
	 * Constructor.
	 * 
	 * @param items
	 *            Result list of items (which is copied).
	 * @param itemsCount
	 *            Total count of items matching the search criteria.
	 * @param lastVersion
	 *            Version of the newest item of all items matching the search
	 *            criteria or <code>null</code> if undefined.
	 */
	public SearchResult(List<T> items, int itemsCount, Timestamp lastVersion) {
		Validate.notNull(items);
		// A copy is taken so later changes to the caller's list do not show through. An empty
		// input shares the immutable empty list.
		this.items = (!items.isEmpty()) ? Collections
				.unmodifiableList(new ArrayList<T>(items)) : Collections
				.<T> emptyList();
		// itemsCount is not checked against items.size(). It counts all matches, not just this
		// page.
		this.itemsCount = itemsCount;
		this.lastVersion = lastVersion;
	}

	/**
	 * @return the items
	 */
	public final List<T> getItems() {
		return this.items;
	}

	/**
	 * @return the itemsCount
	 */
	public final int getItemsCount() {
		return this.itemsCount;
	}

	/**
	 * @return the lastVersion
	 */
	public final Timestamp getLastVersion() {
		return this.lastVersion;
	}
}
