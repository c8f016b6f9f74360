/*
 * Mutable bean form of PatternListSearchData; toPatternListSearchData copies its state into the
 * immutable type.
 */
package org.evnovex.jaf.persistence;

import java.io.Serializable;

public class PatternListSearchDataPOJO<ID extends Serializable, T extends Entity<ID>> extends ListSearchDataPOJO<ID> {

	private static final long serialVersionUID = -8032712231026871602L;

	private T pattern;

	public T getPattern() {
		return pattern;
	}
	
	public void setPattern(final T pattern) {
		this.pattern = pattern;
	}
	
	/**
	 * An unset pattern throws IllegalStateException here, before the constructor's own null check
	 * is reached.
	 */
	public PatternListSearchData<ID, T> toPatternListSearchData() {
		if (pattern == null) {
			throw new IllegalStateException();
		}
		return new PatternListSearchData<ID, T>(
				pattern,  
				DataOrderPOJO.toDataOrder(getDataOrderPOJOs()), 
				getOffset(), 
				getLimit(), 
				getCurrentItemId(), 
				isAdjustOffset());
	}
	
}
