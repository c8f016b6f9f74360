/*
 * Rates a password WEAK when every character matches the subclass pattern and NORMAL otherwise,
 * counting matches with repeated find calls.
 */
package org.evnovex.jaf.security.pwdmeter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;

abstract class AbstractCharactersOnlyPasswordStrengthChecker extends AbstractPatternablePasswordStrengthChecker
{

    protected AbstractCharactersOnlyPasswordStrengthChecker(final Pattern pattern)
    {
        super(pattern);
    }

    @Override
    public PasswordStrength getStrength(final String password) throws PasswordStrengthValidationException
    {
        Validate.notNull(password);
        final Matcher matcher = getPattern().matcher(password);
        int matches = 0;

        while (matcher.find())
        {
            matches++;
        }
        // An empty password has zero matches and zero length, so it counts as WEAK; "abc1" against
        // a letters pattern gives 3 of 4, NORMAL.
        return matches == password.length() ? PasswordStrength.WEAK : PasswordStrength.NORMAL;
    }
}
