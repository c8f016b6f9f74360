/*
 * Grades a password WEAK through its parent when it is all digits, and NORMAL otherwise.
 */
package org.evnovex.jaf.security.pwdmeter;

import java.util.regex.Pattern;

class NumbersOnlyPasswordStrengthChecker extends AbstractCharactersOnlyPasswordStrengthChecker
{
    private final static Pattern PATTERN = Pattern.compile("\\d");

    NumbersOnlyPasswordStrengthChecker()
    {
        super(PATTERN);
    }
}
