/*
 * Rejects passwords shorter than a fixed minimum with PasswordStrengthValidationException and
 * otherwise grades by how far the length goes past that minimum.
 */
package org.evnovex.jaf.security.pwdmeter;

import org.apache.commons.lang.Validate;

class LengthPasswordStrengthChecker implements PasswordStrengthChecker
{

    private final int minLength;

    LengthPasswordStrengthChecker(final int minLength)
    {
        // The minimum must lie between 1 and 23 inclusive.
        Validate.isTrue(minLength > 0 && minLength < 24);
        this.minLength = minLength;
    }

    @Override
    public PasswordStrength getStrength(final String password) throws PasswordStrengthValidationException
    {
        Validate.notNull(password);
        if (password.length() < minLength)
        {
            throw new PasswordStrengthValidationException("@error.pwdCheck.lengthShort");
        }
        final int pwdLength = password.length();

        final PasswordStrength result;

        // Example with minimum 8: length 8 is NORMAL, 9 to 11 are GOOD since they stay under 12,
        // and 12 or more is STRONG.
        if (pwdLength == minLength)
        {
            result = PasswordStrength.NORMAL;
        }
        else if (pwdLength < 1.5 * minLength)
        {
            result = PasswordStrength.GOOD;
        }
        else
        {
            result = PasswordStrength.STRONG;
        }
        return result;
    }
}
