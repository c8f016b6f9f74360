/*
 * Fixes the id type to String; the overrides only delegate, giving the current-item-id accessors
 * String signatures instead of the erased Serializable.
 */
package org.evnovex.jaf.persistence;

public class PatternListSearchDataPOJOString<T extends Entity<String>> extends PatternListSearchDataPOJO<String, T> {

	private static final long serialVersionUID = -4750872651216744653L;

	@Override
	public String getCurrentItemId() {
		return super.getCurrentItemId();
	}
	
	@Override
	public void setCurrentItemId(final String currentItemId) {
		super.setCurrentItemId(currentItemId);
	}
	
}
