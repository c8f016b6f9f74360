package org.evnovex.jaf.persistence;

import javax.persistence.Transient;

/**
 * Common implementation for entity which simplifies most of routine
 * implementation, where entity identity is a long, existing or introduced
 * version field and do not require for each inheritor to repeat such simple
 * entity id property method.
 * 
 */
public abstract class AbstractVersionableEntityLong extends AbstractVersionableEntity<Long> {
	private static final long serialVersionUID = -833770221340200715L;

	/**
	 * Transient so the mapping uses getId. It is not final, so subclasses may override it.
	 */
	@Override
	@Transient
	public Long getEntityId() {
		return getId();
	}

	public abstract Long getId();

	public abstract void setId(Long id);
}
