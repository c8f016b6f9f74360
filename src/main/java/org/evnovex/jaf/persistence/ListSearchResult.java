/*
 * A search result that also carries the index of its first item and, optionally, the index of a
 * current item checked against the total item count.
 */
package org.evnovex.jaf.persistence;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

public class ListSearchResult<T extends Serializable> extends SearchResult<T> {

	private static final long serialVersionUID = -3386380388096761555L;

	private final int firstItemIndex;
	
	private final Integer currentItemIndex;
	
	public ListSearchResult(
			final List<T> items, 
			final int itemsCount, 
			final Timestamp lastVersion, 
			final int firstItemIndex, 
			final Integer currentItemIndex) {
		super(items, itemsCount, lastVersion);
		if (firstItemIndex < 0) {
			throw new IllegalArgumentException();
		}
		// The upper bound is inclusive, so with itemsCount 10 a current index of 10 passes and 11
		// throws; a null index skips the check.
		if (currentItemIndex != null && (currentItemIndex < 0 || currentItemIndex > itemsCount)) {
			throw new IllegalArgumentException();
		}
		this.firstItemIndex = firstItemIndex;
		this.currentItemIndex = currentItemIndex;
	}

	public final int getFirstItemIndex() {
		return firstItemIndex;
	}

	public final Integer getCurrentItemIndex() {
		return currentItemIndex;
	}
	
}
