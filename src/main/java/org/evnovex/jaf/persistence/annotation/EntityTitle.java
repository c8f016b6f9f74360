package org.evnovex.jaf.persistence.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Represents <i>entity title</i> annotation.
 * @see EntitiesTitle
 * @see EntityIdTitle
 */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE) @Inherited
public @interface EntityTitle {

    /**
     * The <i>entity title</i>.
     */
    String value();

}
