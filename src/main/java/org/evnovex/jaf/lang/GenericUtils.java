package org.evnovex.jaf.lang;

import java.lang.reflect.Type;

import org.apache.commons.lang.Validate;
import org.springframework.core.ResolvableType;

/**
 * Generic type utilities.
 */
public final class GenericUtils {

	/**
	 * Holds static helpers only, so it is never instantiated.
	 */
	private GenericUtils() {
	}

	/**
	 * Resolves a declared type to the actual class it stands for within the context class: type
	 * variables take the argument bound along the context class's superclasses and interfaces, else
	 * their bound; wildcards give their upper bound.
	 * 
	 * @return never null.
	 */
	public static Class<?> getActualClass(Type type, Class<?> contextClass) {
		Validate.notNull(type);
		Validate.notNull(contextClass);
		// When the type cannot be resolved to a class, for example an unbound type variable,
		// Object.class is returned, which is why the result is never null.
		return ResolvableType.forType(type, ResolvableType.forClass(contextClass)).resolve(Object.class);
	}
}
