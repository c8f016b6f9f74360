package org.evnovex.jaf.lang.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks patterns used for value formatting.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Inherited
public @interface ValueFormatPattern {
	/**
	 * Stores the pattern that been used in value formatting.
	 * 
	 * @return Pattern string.
	 */
	String value();
}
