package org.evnovex.jaf.persistence.exception;

import java.io.Serializable;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.lang.AppException;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.PersistenceUtils;

/**
 * Thrown if entity is not found by defined identifier.
 */
public class UnknownEntityException extends AppException {

    private static final long serialVersionUID = 3524199681901173912L;

    /**
     * Creates an instance of this exception.
     * @param entityType Type of entity searched by identifier.
     * @param id         Identifier of entity.
     */
    public UnknownEntityException(final Class<? extends Entity<? extends Serializable>> entityType, final Serializable id) {
        super("@core.error.unknownEntity", getMessageParams(entityType, id));
    }

    /**
     * Both the type and the id must be non-null. The entities title comes from the type, not from
     * an instance, because no instance exists.
     */
    private static Object [] getMessageParams(final Class<? extends Entity<? extends Serializable>> entityType, final Serializable id) {
        Validate.notNull(entityType);
        Validate.notNull(id);

        return new Object [] { PersistenceUtils.getEntitiesTitle(entityType), id };
    }

}
