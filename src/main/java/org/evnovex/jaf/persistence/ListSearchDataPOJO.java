/*
 * Mutable bean form of ListSearchData, with setters for the current item id and the adjust-offset
 * flag. toListSearchData copies the current state into an immutable ListSearchData and converts
 * the order POJOs through DataOrderPOJO.toDataOrder.
 */
package org.evnovex.jaf.persistence;

import java.io.Serializable;

public class ListSearchDataPOJO<ID extends Serializable> extends SearchDataPOJO {

	private static final long serialVersionUID = 1092943111550329714L;

	private ID currentItemId;
	private boolean adjustOffset;
	
	public ID getCurrentItemId() {
		return currentItemId;
	}
	
	public void setCurrentItemId(final ID currentItemId) {
		this.currentItemId = currentItemId;
	}
	
	public boolean isAdjustOffset() {
		return adjustOffset;
	}
	
	public void setAdjustOffset(final boolean adjustOffset) {
		this.adjustOffset = adjustOffset;
	}
	
	public ListSearchData<ID> toListSearchData() {
		return new ListSearchData<ID>(
				DataOrderPOJO.toDataOrder(getDataOrderPOJOs()), 
				getOffset(), 
				getLimit(), 
				currentItemId, 
				adjustOffset);
	}

}
