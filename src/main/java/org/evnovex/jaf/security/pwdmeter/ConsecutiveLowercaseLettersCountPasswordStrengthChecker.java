/*
 * Gives its parent's run grading a pattern for single ASCII lowercase letters, so runs like "abc"
 * lower the grade.
 */
package org.evnovex.jaf.security.pwdmeter;

import java.util.regex.Pattern;

class ConsecutiveLowercaseLettersCountPasswordStrengthChecker
        extends AbstractConsecutiveCharactersPasswordStrengthChecker
{
    private final static Pattern PATTERN = Pattern.compile("[a-z]");

    ConsecutiveLowercaseLettersCountPasswordStrengthChecker()
    {
        super(PATTERN);
    }
}
