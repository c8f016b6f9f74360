package org.evnovex.jaf.security.pwdmeter;

/**
 * This interface represents a handler of password validations.
 * <p>
 * This interface will be implemented by every password validation handler and
 * also will be implemented for {@link CombinerPasswordStrengthChecker} that
 * combines the results of any instance of this same interface approaching a
 * chain of responsability.
 *
 */
public interface PasswordStrengthChecker {

	/**
	 * Returns the strength for a given password. every checker must return a
	 * password strength for the given password.
	 * <p>
	 * If the checker validation fails a {@link IllegalArgumentException} must
	 * be thrown.
	 *
	 * @param password
	 *            the password to inspect, must no be null
	 * @return the required strength for the given password.
	 * @throws PasswordStrengthValidationException
	 *             if password does not validates with the checker chain
	 */
	PasswordStrength getStrength(final String password) throws PasswordStrengthValidationException,
			IllegalArgumentException;

}
