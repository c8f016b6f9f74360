/*
 * Grades a password by how many adjacent pairs of characters both match the subclass pattern, as a
 * percentage of all adjacent pairs; fewer such runs give a better grade.
 */
package org.evnovex.jaf.security.pwdmeter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;

abstract class AbstractConsecutiveCharactersPasswordStrengthChecker extends AbstractPatternablePasswordStrengthChecker
{

    protected AbstractConsecutiveCharactersPasswordStrengthChecker(final Pattern pattern)
    {
        super(pattern);
    }

    @Override
    public PasswordStrength getStrength(final String password) throws PasswordStrengthValidationException
    {
        Validate.notNull(password);
        final Matcher matcher = getPattern().matcher(password);
        final int pwdLength = password.length();
        int matches = 0;

        // Starting at the length keeps a match at position 0 from counting, since 0 minus the
        // length is never 1.
        int prev = pwdLength;

        while (matcher.find())
        {
            final int pos = matcher.start();
            // A pair counts when this match starts right after the previous one; "abc" against a
            // letters pattern matches at 0, 1 and 2 and counts 2 pairs.
            if (pos - prev == 1)
            {
                matches++;
            }
            prev = pos;
        }

        // A password with no pairs has no runs. Example: 1 run in 3 pairs gives 33, NORMAL.
        final int percentage = pwdLength > 1 ? matches * 100 / (pwdLength - 1) : 0;

        PasswordStrength result;

        // Example against a lowercase pattern: "abc1" has 2 runs in 3 pairs, 66, BAD; "abcd" has 3
        // in 3, 100, WEAK.
        if (percentage <= 25)
        {
            result = PasswordStrength.GOOD;
        }
        else if (percentage <= 60)
        {
            result = PasswordStrength.NORMAL;
        }
        else if (percentage < 100)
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
