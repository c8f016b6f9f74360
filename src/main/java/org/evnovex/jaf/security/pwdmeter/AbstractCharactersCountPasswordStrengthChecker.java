/*
 * Grades a password by the share of its characters that the subclass pattern matches, counting
 * matches with repeated find calls and turning the count into a whole percentage of the length.
 * The bands favor a small share: 10 to 30 percent is STRONG, and larger shares drop to NORMAL, BAD
 * and then WEAK.
 */
package org.evnovex.jaf.security.pwdmeter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;

abstract class AbstractCharactersCountPasswordStrengthChecker extends AbstractPatternablePasswordStrengthChecker
{

    protected AbstractCharactersCountPasswordStrengthChecker(final Pattern pattern)
    {
        super(pattern);
    }

    @Override
    public PasswordStrength getStrength(final String password) throws PasswordStrengthValidationException
    {
        Validate.notNull(password);
        final Matcher matcher = getPattern().matcher(password);
        int matches = 0;

        // Each find resumes after the last match, so for a single-character pattern the count
        // equals the number of matching characters.
        while (matcher.find())
        {
            matches++;
        }
        // Integer division truncates: 1 match in 12 chars gives 8, which is BAD. An empty password
        // has no matches, so it is WEAK.
        final int percentage = password.length() != 0 ? matches * 100 / password.length() : 0;

        PasswordStrength result;
        // Bands are checked in order; 3 matches in 10 characters gives 30, STRONG, while 9 in 10
        // gives 90, which fits no band and falls to WEAK.
        if (percentage >= 10 && percentage <= 30)
        {
            result = PasswordStrength.STRONG;
        }
        else if (percentage > 30 && percentage <= 50)
        {
            result = PasswordStrength.NORMAL;
        }
        else if (percentage > 0 && percentage <= 80)
        {
            result = PasswordStrength.BAD;
        }
        else
        {
            result = PasswordStrength.WEAK;
        }
        return result;
    }
}
