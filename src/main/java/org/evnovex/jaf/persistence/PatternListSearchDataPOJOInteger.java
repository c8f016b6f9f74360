/*
 * Fixes the id type to Integer; the overrides only delegate, giving the current-item-id accessors
 * Integer signatures instead of the erased Serializable.
 */
package org.evnovex.jaf.persistence;

public class PatternListSearchDataPOJOInteger<T extends Entity<Integer>> extends PatternListSearchDataPOJO<Integer, T> {

	private static final long serialVersionUID = -3843062104417787799L;

	@Override
	public Integer getCurrentItemId() {
		return super.getCurrentItemId();
	}
	
	@Override
	public void setCurrentItemId(final Integer currentItemId) {
		super.setCurrentItemId(currentItemId);
	}
	
}
