package org.evnovex.jaf.security.pwdmeter;

import java.util.regex.Pattern;

/**
 * Password strength checker that rates passwords composed only by symbols.
 */
public class SymbolsOnlyPasswordStrengthChecker extends AbstractCharactersOnlyPasswordStrengthChecker {

	/**
	 * symbols pattern
	 */
	private static final Pattern PATTERN = Pattern.compile("\\p{Punct}");

	/**
	 * Constructor of this class
	 */
	SymbolsOnlyPasswordStrengthChecker() {
		// The same ASCII punctuation class as the symbols count checker, so both agree on what a
		// symbol is.
		super(PATTERN);
	}

}
