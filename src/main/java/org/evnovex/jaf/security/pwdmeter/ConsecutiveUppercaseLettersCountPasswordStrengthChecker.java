/*
 * Gives its parent's run grading a pattern for single ASCII uppercase letters, so runs like "ABC"
 * lower the grade.
 */
package org.evnovex.jaf.security.pwdmeter;

import java.util.regex.Pattern;

class ConsecutiveUppercaseLettersCountPasswordStrengthChecker
        extends AbstractConsecutiveCharactersPasswordStrengthChecker
{
    private final static Pattern PATTERN = Pattern.compile("[A-Z]");

    ConsecutiveUppercaseLettersCountPasswordStrengthChecker()
    {
        super(PATTERN);
    }
}
