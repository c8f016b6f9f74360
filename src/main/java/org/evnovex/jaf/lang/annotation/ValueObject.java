package org.evnovex.jaf.lang.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks object as A Value Object (part of Domain-driven design) and an object
 * with no identity.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.FIELD })
@Inherited
public @interface ValueObject {
	/**
	 * Indicates that value object treated as a component (if is valuable at all
	 * - applied components)
	 * 
	 * @return component flag
	 */
	boolean component() default false;
}
