package org.evnovex.jaf.security.pwdmeter;

/**
 * This enumeration contains the complexity level of a password.
 * <p>
 * This enum defines 5 possible values, in order to allow easy extraption of the
 * strength level of a password using it's complexity field, when a lot of
 * strengthfields are calculated.
 *
 */
public enum PasswordStrength {
	/**
	 * The most poor strong value for a password.
	 */
	WEAK(1),
	/**
	 * The second poor strong value for a password.
	 */
	BAD(2),

	/**
	 * The middle strong value for a password
	 */
	NORMAL(3),

	/**
	 * A better strong value than {@link PasswordStrength#NORMAL}
	 */
	GOOD(4),

	/**
	 * The most strong value possible for a password.
	 */
	STRONG(5);

	/**
	 * A number that defines the weigth complexity number of a password. Higher
	 * values for this field must indicate the more strong password.
	 */
	private final int complexity;

	/**
	 * Constructor for this enum.
	 *
	 * @param complexity
	 *            complexity number of a password.
	 */
	private PasswordStrength(final int complexity) {
		// Values rise with strength from 1 for WEAK to 5 for STRONG, so results can be compared or
		// averaged by this number.
		this.complexity = complexity;
	}

	/**
	 * Returns the complexity of a peculiar enum value.
	 *
	 * @return the complexity number of a password.
	 */
	public int getComplexity() {
		return complexity;
	}

}
