package org.evnovex.jaf.security.pwdmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.evnovex.jaf.security.pwdmeter.PasswordCheckerBuilder.CheckerType;
import org.junit.Test;

public class PasswordCheckerBuilderTest {

    @Test
    public void ratesPasswordsAndRefusesShortOnes() throws Exception {
        PasswordStrengthChecker all = PasswordCheckerBuilder.createDefault().get();
        assertEquals(PasswordStrength.WEAK, all.getStrength("password"));
        assertEquals(PasswordStrength.NORMAL, all.getStrength("Passw0rd"));
        assertEquals(PasswordStrength.STRONG, all.getStrength("xK9#mQ2!vL7$"));

        PasswordStrengthChecker two = PasswordCheckerBuilder.createInstance()
                .addChecker(CheckerType.NUMBERS_COUNT_TYPE).addLengthChecker(8).get();
        assertEquals(PasswordStrength.WEAK, two.getStrength("abcdefgh"));
        assertEquals(PasswordStrength.STRONG, two.getStrength("abcdefg1"));
        assertEquals(PasswordStrength.BAD, two.getStrength("abcdefghijk1"));
        try {
            two.getStrength("abcdef1");
            fail();
        } catch (PasswordStrengthValidationException e) {
            assertEquals("@error.pwdCheck.lengthShort", e.getMessage());
        }
    }

    @Test
    public void findsSequencesWhereverTheyStart() throws Exception {
        PasswordStrengthChecker sequential = PasswordCheckerBuilder.createInstance()
                .addChecker(CheckerType.SEQUENTIAL_COUNT_TYPE).get();
        assertEquals(PasswordStrength.BAD, sequential.getStrength("abcx"));
        assertEquals(PasswordStrength.BAD, sequential.getStrength("xabc"));
        assertEquals(PasswordStrength.BAD, sequential.getStrength("x123"));
        assertEquals(PasswordStrength.WEAK, sequential.getStrength("abcd"));
        assertEquals(PasswordStrength.STRONG, sequential.getStrength("qwerty"));
    }
}
