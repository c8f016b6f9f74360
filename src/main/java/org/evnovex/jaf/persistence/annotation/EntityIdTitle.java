package org.evnovex.jaf.persistence.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Represents <i>entity id title</i> annotation.
 * @see EntityTitle
 * @see EntitiesTitle
 */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE) @Inherited
public @interface EntityIdTitle {

    /**
     * The <i>id title</i>.
     */
    String value();

}
