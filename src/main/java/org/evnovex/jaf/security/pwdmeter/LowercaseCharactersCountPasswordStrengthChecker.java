/*
 * Grades by the share of lowercase characters through its parent, using the POSIX lower class,
 * which covers ASCII a to z by default.
 */
package org.evnovex.jaf.security.pwdmeter;

import java.util.regex.Pattern;

class LowercaseCharactersCountPasswordStrengthChecker extends AbstractCharactersCountPasswordStrengthChecker
{
    private final static Pattern PATTERN = Pattern.compile("\\p{Lower}");

    LowercaseCharactersCountPasswordStrengthChecker()
    {
        super(PATTERN);
    }
}
