package org.evnovex.jaf.hibernate.criterion;

import org.hibernate.criterion.Criterion;
import org.hibernate.engine.TypedValue;

/**
 * Base of the criteria of this package.
 */
public abstract class AbstractCriterion implements Criterion {

    /**
     * Criterion extends Serializable, so this base and each subclass carry their own
     * serialVersionUID.
     */
    private static final long serialVersionUID = 2563431937484093150L;

    /**
     * Typed values of a criterion that binds no parameters.
     */
    protected static final TypedValue[] NO_TYPED_VALUES = new TypedValue[0];
}
