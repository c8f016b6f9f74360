/*
 * Grades a password GOOD when a digit or punctuation mark has at least one character on each side,
 * and BAD otherwise.
 */
package org.evnovex.jaf.security.pwdmeter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;

class MiddlePasswordStrengthChecker implements PasswordStrengthChecker
{
    private final static Pattern PATTERN = Pattern.compile(".+[\\d\\p{Punct}].+");

    @Override
    public PasswordStrength getStrength(final String password) throws PasswordStrengthValidationException
    {
        Validate.notNull(password);
        final Matcher matcher = PATTERN.matcher(password);
        // matches needs the whole string: "1abc" fails and "a1b" passes, and since dot skips line
        // terminators, a newline in the password makes it fail.
        return matcher.matches() ? PasswordStrength.GOOD : PasswordStrength.BAD;
    }
}
