package org.evnovex.jaf.persistence;

import javax.persistence.Transient;

/**
 * Common implementation for entity which simplifies most of routine
 * implementation, where entity identity is an integer and do not require for
 * each inheritor to repeat such simple entity id property method.
 * 
 */
public abstract class AbstractEntityInteger extends AbstractEntity<Integer> {
	private static final long serialVersionUID = 7411579601654627356L;

	/**
	 * Final, and Transient so the mapping uses getId and not this duplicate property.
	 */
	@Override
	@Transient
	public final Integer getEntityId() {
		return getId();
	}

	public abstract Integer getId();

	public abstract void setId(Integer id);
}
