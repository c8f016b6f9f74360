/*
 * Entity converter base that also carries an optional read-only map of transiency definitions,
 * keyed by entity class, for subclasses to use while converting.
 */
package org.evnovex.jaf.hibernate;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.evnovex.jaf.persistence.Entity;

public abstract class AbstractTransientlyEntityConverter<E extends Entity<? extends Serializable>, C extends Serializable>
	extends AbstractEntityConverter<E, C> {

	private Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions;

	protected AbstractTransientlyEntityConverter(Class<C> convertedEntityType) {
		this(convertedEntityType, null);
	}

	protected AbstractTransientlyEntityConverter(
			Class<C> itemType,
			Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> transiencyDefinitions) {
		super(itemType);
		// A null or empty map leaves the field null, so the getter returns null rather than an
		// empty map. Otherwise a read-only copy is taken, detached from the caller's map.
		if ((transiencyDefinitions != null) && !transiencyDefinitions.isEmpty()) {
			this.transiencyDefinitions = Collections.unmodifiableMap(
					new HashMap<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition>(transiencyDefinitions));
		}
	}

	protected final Map<Class<? extends Entity<? extends Serializable>>, TransiencyDefinition> getTransiencyDefinitions() {
		return transiencyDefinitions;
	}

}
