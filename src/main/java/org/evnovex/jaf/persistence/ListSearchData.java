/*
 * Immutable search parameters for a list query: an optional current item id and an adjust-offset
 * flag, added on top of the order, offset and limit passed to SearchData, with both stored as
 * given and not checked.
 */
package org.evnovex.jaf.persistence;

import java.io.Serializable;

public class ListSearchData<ID extends Serializable> extends SearchData {

	private static final long serialVersionUID = 1351332477784386021L;
	
	private final ID currentItemId;
	private final boolean adjustOffset;
	
	public ListSearchData(
			final DataOrder dataOrder, 
			final Integer offset, 
			final Integer limit, 
			final ID currentItemId, 
			final boolean adjustOffset) {
		super(dataOrder, offset, limit);
		this.currentItemId = currentItemId;
		this.adjustOffset = adjustOffset;
	}
	
	public final ID getCurrentItemId() {
		return currentItemId;
	}
	
	public final boolean isAdjustOffset() {
		return adjustOffset;
	}

}
