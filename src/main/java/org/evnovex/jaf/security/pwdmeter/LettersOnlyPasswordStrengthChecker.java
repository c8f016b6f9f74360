/*
 * Grades a password WEAK through its parent when it holds only ASCII letters, and NORMAL
 * otherwise.
 */
package org.evnovex.jaf.security.pwdmeter;

import java.util.regex.Pattern;

class LettersOnlyPasswordStrengthChecker extends AbstractCharactersOnlyPasswordStrengthChecker
{
    private static final Pattern PATTERN = Pattern.compile("[a-zA-Z]");

    LettersOnlyPasswordStrengthChecker()
    {
        super(PATTERN);
    }
}
