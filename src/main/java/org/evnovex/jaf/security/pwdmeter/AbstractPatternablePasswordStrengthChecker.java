/*
 * Holds the one compiled pattern that the counting, only and consecutive checkers match against,
 * rejecting null at construction so getPattern never returns null.
 */
package org.evnovex.jaf.security.pwdmeter;

import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;

abstract class AbstractPatternablePasswordStrengthChecker implements PasswordStrengthChecker
{
    private final Pattern pattern;

    protected AbstractPatternablePasswordStrengthChecker(final Pattern pattern)
    {
        Validate.notNull(pattern);
        this.pattern = pattern;
    }

    protected final Pattern getPattern()
    {
        return pattern;
    }
}
