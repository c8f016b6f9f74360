package org.evnovex.jaf.persistence;

import javax.persistence.Transient;

/**
 * Common implementation for entity which simplifies most of routine
 * implementation, where entity identity is an integer, existing or introduced
 * version field and do not require for each inheritor to repeat such simple
 * entity id property method.
 * 
 */
public abstract class AbstractVersionableEntityInteger extends AbstractVersionableEntity<Integer> {
	private static final long serialVersionUID = 3349382123996501713L;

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
