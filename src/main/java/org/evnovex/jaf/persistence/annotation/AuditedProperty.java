package org.evnovex.jaf.persistence.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Represents <i>audited entity property</i> annotation.
 * @see AuditType
 * @see AuditedEntity
 */
@Retention(RetentionPolicy.RUNTIME) @Target({ ElementType.FIELD, ElementType.METHOD }) @Inherited
public @interface AuditedProperty {

    /**
     * Gets <i>audit types</i> for which the property changes will be audited, by default - all types.
     */
    AuditType [] onlyAuditTypes() default {};

}
