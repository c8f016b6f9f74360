package org.evnovex.jaf.security.pwdmeter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Validator checker that provides the password strength taking in
 * consideration the repetition of characters (uppercase and lowercase included)
 * on the password. If characters repetition occurs very often over less than
 * five percent then the result must be {@link PasswordStrength#STRONG}.
 */
class RepeatCharactersPasswordStrengthChecker implements PasswordStrengthChecker {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PasswordStrength getStrength(final String password) throws PasswordStrengthValidationException {
		// A password of length 0 or 1 has no character pairs, so nothing repeats.
		final int pwdLength = password.length();
		final Map<Character, Integer> uniqueChars = new HashMap<Character, Integer>(pwdLength);
		for (int i = 0; i < pwdLength; i++) {
			final Character c = password.charAt(i);
			if (uniqueChars.containsKey(c)) {
				final int value = uniqueChars.get(c);
				uniqueChars.put(c, value + 1);
			} else {
				uniqueChars.put(c, 1);
			}
		}

		final Set<Character> uniqueCharsKeySet = uniqueChars.keySet();
		int charsRepeatCountSum = 0;
		for (final Character uniqueChar : uniqueCharsKeySet) {
			Integer value = uniqueChars.get(uniqueChar);
			// Counts ordered pairs of equal characters: a character seen 3 times gives 3*2 = 6.
			value = value * (value - 1);
			charsRepeatCountSum = charsRepeatCountSum + value;
			uniqueChars.put(uniqueChar, value);
		}
		// Share of all ordered character pairs that are equal, truncated. For "aab":
		// (2+0)*100/(3*2) = 33, giving NORMAL.
		final int charsRepeatPercent = pwdLength > 1 ? (charsRepeatCountSum * 100) / (pwdLength * (pwdLength - 1)) : 0;
		final PasswordStrength result;
		if (charsRepeatPercent < 5) {
			result = PasswordStrength.STRONG;
		} else if (charsRepeatPercent < 20) {
			result = PasswordStrength.GOOD;
		} else if (charsRepeatPercent < 40) {
			result = PasswordStrength.NORMAL;
		} else if (charsRepeatPercent < 65) {
			result = PasswordStrength.BAD;
		} else {
			result = PasswordStrength.WEAK;
		}
		return result;
	}
}
