package org.evnovex.jaf.security.pwdmeter;

/**
 * This excetion is launched by an instance of
 * {@link PasswordStrengthChecker#getStrength(String)} when the password does
 * not fulfill with some condition of the hander chain.
 */
public class PasswordStrengthValidationException extends Exception {

	/**
	 * Fixed so serialized forms stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = 8045438278118074113L;

	/**
	 * {@inheritDoc}
	 */
	public PasswordStrengthValidationException(final String message) {
		super(message);
	}

}
