package org.evnovex.jaf.persistence.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Represents <i>collection name</i> annotation.
 */
@Retention(RetentionPolicy.RUNTIME) @Target({ ElementType.FIELD, ElementType.METHOD }) @Inherited
public @interface CollectionName {

    /**
     * Gets the name of collection.
     */
    String value();

}
