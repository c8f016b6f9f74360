package org.evnovex.jaf.persistence.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Represents <i>entities title</i> annotation.
 * @see EntityTitle
 * @see EntityIdTitle
 */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE) @Inherited
public @interface EntitiesTitle {

    /**
     * The <i>entities title</i>.
     */
    String value();

}
