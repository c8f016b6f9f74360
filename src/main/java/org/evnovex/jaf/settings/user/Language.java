package org.evnovex.jaf.settings.user;

/**
 * User interface languages.
 */
public enum Language {
	/**
	 * The only constant; getLanguage also returns it as the default.
	 */
	ENGLISH
}
