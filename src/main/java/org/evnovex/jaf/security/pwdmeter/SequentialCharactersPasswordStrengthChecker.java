package org.evnovex.jaf.security.pwdmeter;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Checker for strength by detecting sequential characters.
 *
 */
class SequentialCharactersPasswordStrengthChecker implements PasswordStrengthChecker {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PasswordStrength getStrength(final String password) throws PasswordStrengthValidationException {

		final Set<String> triplets = new HashSet<String>();

		int k = 0;

		// Stops once fewer than three characters remain, so passwords shorter than 3 never enter
		// the loop.
		while (k + 2 < password.length()) {

			final char char1 = password.charAt(k);
			final char char2 = password.charAt(k + 1);
			final char char3 = password.charAt(k + 2);

			final boolean ascCondition = char2 - char1 == 1 && char3 - char2 == 1;
			final boolean descCondition = (char1 - char2) == 1 && (char2 - char3) == 1;

			if (ascCondition || descCondition) {
				final String triplet = password.substring(k, k + 3);
				// A triplet whose reverse is already recorded is not counted again, so "abc" and
				// "cba" count once.
				if (!triplets.contains(StringUtils.reverse(triplet))) {
					triplets.add(triplet);
				}

				// Moves one step after a run so overlapping runs like "abcd" yield both "abc" and
				// "bcd"; otherwise too, so a run starting at the next character is not skipped.
				k = k + 1;
			} else {
				k++;
			}
		}

		final PasswordStrength result;
		// Passwords shorter than 3 have no triplets; "abcd" gives 2*100/2 = 100, so WEAK.
		final int percentage = password.length() > 2 ? triplets.size() * 100 / (password.length() - 2) : 0;
		if (percentage >= 75) {
			result = PasswordStrength.WEAK;
		} else if (percentage >= 50) {
			result = PasswordStrength.BAD;
		} else if (percentage >= 30) {
			result = PasswordStrength.NORMAL;
		} else if (percentage > 0) {
			result = PasswordStrength.GOOD;
		} else {
			result = PasswordStrength.STRONG;
		}

		return result;
	}

}
