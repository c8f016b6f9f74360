/*
 * Gives its parent's share grading a single-digit pattern, so 10 to 30 percent digits rates
 * STRONG.
 */
package org.evnovex.jaf.security.pwdmeter;

import java.util.regex.Pattern;

class NumbersCountPasswordStrengthChecker extends AbstractCharactersCountPasswordStrengthChecker
{
    private final static Pattern PATTERN = Pattern.compile("\\d");

    NumbersCountPasswordStrengthChecker()
    {
        super(PATTERN);
    }
}
