package org.evnovex.jaf.security.pwdmeter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Password strength checker for detecting the percentage of symbols inside the
 * given password.
 * <p>
 * This checker must return {@link PasswordStrength#STRONG} if the percentage of
 * symbols is greater than 60 percent, {@link PasswordStrength#GOOD} if the
 * percentage of symbols is greater than 30% up to 60%,
 * {@link PasswordStrength#NORMAL} if it is greater than 0% up to 30%,
 * {@link PasswordStrength#WEAK} if the percentage of symbols is 0%.
 *
 */
class SymbolsCountPasswordStrengthChecker implements PasswordStrengthChecker {

	/**
	 * pattern used to detect symbols matching the POSIX punctuation char class
	 */
	private static final Pattern PATTERN = Pattern.compile("\\p{Punct}");

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PasswordStrength getStrength(final String password) throws PasswordStrengthValidationException {

		int matches = 0;
		// \p{Punct} matches only ASCII punctuation, so non-ASCII symbols are not counted.
		final Matcher matcher = PATTERN.matcher(password);
		while (matcher.find()) {
			++matches;
		}

		// Truncated integer percentage; an empty password has no symbols, so it is WEAK. "ab!" gives
		// 100/3 = 33, so GOOD.
		final int percentage = password.length() != 0 ? (matches * 100) / password.length() : 0;
		final PasswordStrength result;
		if (percentage > 60) {
			result = PasswordStrength.STRONG;
		} else if (percentage > 30) {
			result = PasswordStrength.GOOD;
		} else if (percentage > 0) {
			result = PasswordStrength.NORMAL;
		} else {
			result = PasswordStrength.WEAK;
		}
		return result;

	}
}
