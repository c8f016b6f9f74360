package org.evnovex.jaf.security.pwdmeter;

import java.util.regex.Pattern;

/**
 * Strength checker for detecting the uppercase characters percentage of the
 * given password.
 */
class UppercaseCharactersCountPasswordStrengthChecker extends AbstractCharactersCountPasswordStrengthChecker {
	/**
	 * The pattern that handles the specified character class.
	 */
	private static final Pattern PATTERN = Pattern.compile("\\p{Upper}");

	/**
	 * Constructor
	 */
	UppercaseCharactersCountPasswordStrengthChecker() {
		// \p{Upper} matches only ASCII A to Z, so accented capitals are not counted as uppercase.
		super(PATTERN);
	}
}
