package org.evnovex.jaf.persistence;

import javax.persistence.Transient;

/**
 * Common implementation for entity which simplifies most of routine
 * implementation, where entity identity is a long and do not require for each
 * inheritor to repeat such simple entity id property method.
 * 
 */
public abstract class AbstractEntityLong extends AbstractEntity<Long> {
	private static final long serialVersionUID = -2601575311771176393L;

	/**
	 * Transient so the mapping uses getId. This one is not final, so subclasses may override it.
	 */
	@Override
	@Transient
	public Long getEntityId() {
		return getId();
	}

	public abstract Long getId();

	public abstract void setId(Long id);
}
