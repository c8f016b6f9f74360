/*
 * Declares a runtime annotation for types whose single value names an entity class; it lacks
 * @Inherited, so subclasses do not carry it.
 */
package org.evnovex.jaf.persistence.annotation;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.evnovex.jaf.persistence.Entity;

/**
 * Represents <i>transient type</i> annotation.
 */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface TransientType {

    /**
     * Suppresses the raw-types warning on this class-typed member.
     */
    @SuppressWarnings("rawtypes")
    Class<? extends Entity<? extends Serializable>> value();

}
