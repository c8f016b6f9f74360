/*
 * Gives its parent's run grading a single-digit pattern, so adjacent digits such as "12" lower the
 * grade.
 */
package org.evnovex.jaf.security.pwdmeter;

import java.util.regex.Pattern;

class ConsecutiveNumbersCountPasswordStrengthChecker extends AbstractConsecutiveCharactersPasswordStrengthChecker
{
    private final static Pattern PATTERN = Pattern.compile("\\d");

    ConsecutiveNumbersCountPasswordStrengthChecker()
    {
        super(PATTERN);
    }
}
