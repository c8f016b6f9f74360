package org.evnovex.jaf.persistence;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * Simple immutable object for holding domain object with set of strings,
 * permissions which present ability to do actions on domain object held.
 * 
 */
public class EntityGrants<T extends Entity<? extends Serializable>> implements Serializable {
	private static final long serialVersionUID = -526413171428714708L;

	private final T entity;
	private final Set<String> grants;

	public EntityGrants(final T entity, final Set<String> grants) {
		// A null or empty set throws IllegalArgumentException, but the entity may be null.
		Validate.notEmpty(grants);

		this.entity = entity;
		// The set is copied, so later changes to the caller's set are not seen, and the copy
		// cannot be modified.
		this.grants = Collections.unmodifiableSet(new HashSet<>(grants));
	}

	public final T getEntity() {
		return entity;
	}

    public final Set<String> getGrants() {
        return grants;
	}
}
