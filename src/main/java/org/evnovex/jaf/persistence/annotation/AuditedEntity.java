package org.evnovex.jaf.persistence.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Represents <i>audited entity</i> annotation.
 * @see AuditType
 * @see AuditedProperty
 */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE) @Inherited
public @interface AuditedEntity {

    /**
     * Gets <i>audit types</i> for which changes will be audited, by default - all types.
     */
    AuditType [] onlyAuditTypes() default {};

    /**
     * Gets whether audit contains all non-audit properties (without it only properties identified with {@link AuditedProperty} are audit-value properties.)
     */
    boolean anyValueProperty() default false;

}
