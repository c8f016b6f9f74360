/*
 * Holds a search's ordering, offset and limit as plain settable properties for binding; any of
 * them may be null, and the order array is stored and returned as given.
 */
package org.evnovex.jaf.persistence;

import java.io.Serializable;

/**
 * Mutable bean form of SearchData, used for binding before conversion.
 */
public class SearchDataPOJO implements Serializable {

	private static final long serialVersionUID = -2731504915624733046L;

	private DataOrderPOJO[] dataOrderPOJOs;
	private Integer offset;
	private Integer limit;

	public DataOrderPOJO[] getDataOrderPOJOs() {
		return dataOrderPOJOs;
	}

	public void setDataOrderPOJOs(final DataOrderPOJO[] dataOrderPOJOs) {
		this.dataOrderPOJOs = dataOrderPOJOs;
	}

	public Integer getOffset() {
		return offset;
	}

	public void setOffset(final Integer offset) {
		this.offset = offset;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(final Integer limit) {
		this.limit = limit;
	}
}
