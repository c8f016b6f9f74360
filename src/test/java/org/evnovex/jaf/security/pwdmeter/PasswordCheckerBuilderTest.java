/*
 * Rates passwords with checkers put together by PasswordCheckerBuilder, either the default set or
 * chosen ones, and compares the strength returned. A length checker refuses a password under its
 * minimum by throwing an exception that carries a resource key instead of returning a strength.
 * The other checkers must still return a strength for empty or one-character input.
 */
package org.evnovex.jaf.security.pwdmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.evnovex.jaf.security.pwdmeter.PasswordCheckerBuilder.CheckerType;
import org.junit.Test;

public class PasswordCheckerBuilderTest {

    @Test
    public void ratesPasswordsAndRefusesShortOnes() throws Exception {
        // The default set of checkers.
        PasswordStrengthChecker all = PasswordCheckerBuilder.createDefault().get();
        assertEquals(PasswordStrength.WEAK, all.getStrength("password"));
        assertEquals(PasswordStrength.NORMAL, all.getStrength("Passw0rd"));
        assertEquals(PasswordStrength.STRONG, all.getStrength("xK9#mQ2!vL7$"));

        PasswordStrengthChecker two = PasswordCheckerBuilder.createInstance()
                .addChecker(CheckerType.NUMBERS_COUNT_TYPE).addLengthChecker(8).get();
        assertEquals(PasswordStrength.WEAK, two.getStrength("abcdefgh"));
        // One digit lifts an eight-letter password from WEAK to STRONG.
        assertEquals(PasswordStrength.STRONG, two.getStrength("abcdefg1"));
        // A longer password with the same single digit rates BAD.
        assertEquals(PasswordStrength.BAD, two.getStrength("abcdefghijk1"));
        try {
            // Seven characters fall under the minimum of 8.
            two.getStrength("abcdef1");
            fail();
        } catch (PasswordStrengthValidationException e) {
            // The message is the '@' key for the English text checked in StringResourcesTest.
            assertEquals("@error.pwdCheck.lengthShort", e.getMessage());
        }
    }

    @Test
    public void findsSequencesWhereverTheyStart() throws Exception {
        PasswordStrengthChecker sequential = PasswordCheckerBuilder.createInstance()
                .addChecker(CheckerType.SEQUENTIAL_COUNT_TYPE).get();
        // A run of three counts at the start or the end, and in digits as well as letters.
        assertEquals(PasswordStrength.BAD, sequential.getStrength("abcx"));
        assertEquals(PasswordStrength.BAD, sequential.getStrength("xabc"));
        assertEquals(PasswordStrength.BAD, sequential.getStrength("x123"));
        // A run of four rates WEAK rather than BAD.
        assertEquals(PasswordStrength.WEAK, sequential.getStrength("abcd"));
        // Keyboard order is not an alphabetic or numeric run.
        assertEquals(PasswordStrength.STRONG, sequential.getStrength("qwerty"));
    }

    private static PasswordStrength rate(CheckerType checkerType, String password) throws Exception {
        // Builds a checker from a single rule, with no length checker before it.
        return PasswordCheckerBuilder.createInstance().addChecker(checkerType).get().getStrength(password);
    }

    @Test
    public void passwordsTooShortToMeasureStillGetAStrength() throws Exception {
        // As while the user types, with no length checker before them.
        assertEquals(PasswordStrength.WEAK, rate(CheckerType.LOWERCASE_COUNT_TYPE, ""));
        assertEquals(PasswordStrength.WEAK, rate(CheckerType.SYMBOLS_COUNT_TYPE, ""));
        // The consecutive-lowercase, sequence and repeat checkers each get input shorter than the
        // pattern they look for.
        assertEquals(PasswordStrength.GOOD, rate(CheckerType.CONSECUTIVE_LOWERCASE_LETTERS_COUNT_TYPE, "a"));
        assertEquals(PasswordStrength.STRONG, rate(CheckerType.SEQUENTIAL_COUNT_TYPE, "ab"));
        assertEquals(PasswordStrength.STRONG, rate(CheckerType.REPEAT_CHARACTERS_TYPE, "a"));
    }
}
