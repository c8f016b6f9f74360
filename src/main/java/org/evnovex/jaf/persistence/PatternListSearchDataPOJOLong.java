/*
 * Fixes the id type to Long; the overrides only delegate, giving the current-item-id accessors
 * Long signatures instead of the erased Serializable.
 */
package org.evnovex.jaf.persistence;

public class PatternListSearchDataPOJOLong<T extends Entity<Long>> extends PatternListSearchDataPOJO<Long, T> {

	private static final long serialVersionUID = 538630261739563582L;

	@Override
	public Long getCurrentItemId() {
		return super.getCurrentItemId();
	}
	
	@Override
	public void setCurrentItemId(final Long currentItemId) {
		super.setCurrentItemId(currentItemId);
	}
	
}
