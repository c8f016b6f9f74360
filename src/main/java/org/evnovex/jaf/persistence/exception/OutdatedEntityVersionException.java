/*
 * Builds the exception for an outdated versionable entity from a label key and three message
 * parameters: the entity title, its identifier and the time elapsed since its version timestamp.
 */
package org.evnovex.jaf.persistence.exception;

import java.io.Serializable;
import java.sql.Timestamp;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.evnovex.jaf.lang.AppException;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.PersistenceUtils;
import org.evnovex.jaf.persistence.Versionable;

/**
 * Thrown if entity version is outdated.
 */
public class OutdatedEntityVersionException extends AppException {

    private static final long serialVersionUID = 6602453963507457891L;

    /**
     * Creates an instance of this exception.
     * @param entity Outdated versionable entity.
     */
    public OutdatedEntityVersionException(final Entity<? extends Serializable> entity) {
        super("@core.error.outdatedEntityVersion", getMessageParams(entity));
    }

    private static Object [] getMessageParams(final Entity<? extends Serializable> entity) {
        // Only versionable entities carry a version, so any other entity is rejected before the
        // parameters are built.
        if (!(entity instanceof Versionable)) {
            throw new IllegalArgumentException();
        }

        final Timestamp entityVersion;
        if (entity instanceof Versionable) {
            entityVersion = ((Versionable) entity).getVersion();
        } else {
            entityVersion = null;
        }

        // The elapsed milliseconds are wrapped as a UTC date-time counted from the epoch, so a
        // version 90 seconds old gives 1970-01-01T00:01:30, and a null version gives the epoch.
        return new Object [] { PersistenceUtils.getEntityTitle((Class) entity.getClass()), entity.getEntityId(), new LocalDateTime(entityVersion != null ? (System.currentTimeMillis() - entityVersion.getTime()) : 0L, DateTimeZone.UTC) };
    }

}
