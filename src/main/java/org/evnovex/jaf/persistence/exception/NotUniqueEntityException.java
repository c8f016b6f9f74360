package org.evnovex.jaf.persistence.exception;

import java.io.Serializable;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.lang.AppException;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.PersistenceUtils;

/**
 * Thrown if entity is not unique across all persisted entities of the same type.
 */
public class NotUniqueEntityException extends AppException {

    private static final long serialVersionUID = 9197430244431599813L;

    /**
     * Creates an instance of this exception.
     * @param entity Not unique entity.
     * @param uniquenessDescription Non-empty uniqueness property names separated by commas or existing '@'-prefixed label defining uniqueness description of entity.
     */
    public NotUniqueEntityException(final Entity<? extends Serializable> entity, final String uniquenessDescription) {
        // A null entity id selects the message label for a new entity, so both labels receive the
        // same three parameters.
        super(entity.getEntityId() != null ? "@core.error.notUniqueEntity" : "@core.error.notUniqueNewEntity", getMessageParams(entity, uniquenessDescription));
    }

    /**
     * Runs before the superclass constructor, so the null checks here are the first to reject bad
     * input. The order of the returned parameters is title, id, then description.
     */
    private static Object [] getMessageParams(final Entity<? extends Serializable> entity, final String uniquenessDescription) {
        Validate.notNull(entity);
        Validate.notNull(uniquenessDescription);

        return new Object [] { PersistenceUtils.getEntityTitle((Class) entity.getClass()), entity.getEntityId(), uniquenessDescription };
    }

}
