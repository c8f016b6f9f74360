package org.evnovex.jaf.persistence;

import java.util.UUID;

/**
 * Entity implementation which does not hold separate identity (or it is hidden
 * deep inside implementation and not related to interaction with client) and
 * based on it's internal hidden realization doesn't use hashCode-equals pattern
 * as well.
 * <p>
 * <b>NOTE:</b> To remain unique this entity should not be persisted with ORM
 * solution.
 * </p>
 * 
 */
public abstract class AbstractUniqueEntity extends AbstractEntity<String> {
	private static final long serialVersionUID = -8514725606226604980L;

	/**
	 * A new random UUID is made for each constructed instance. Deserialisation restores the stored
	 * value and does not make a new one.
	 */
	private final String entityId = UUID.randomUUID().toString();

	@Override
	public String getEntityId() {
		return entityId;
	}
}
