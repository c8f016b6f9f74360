/*
 * Runs every given checker on the same password, tallies how many returned each strength, and
 * folds the tally into one strength. The fold uses the complexity-weighted sum as a percentage of
 * an all-STRONG score, the share of BAD and WEAK answers, and the most frequent strength, with
 * ties going to the lower complexity. With a single checker the result is that checker's own
 * answer. A PasswordStrengthValidationException from any checker passes straight out.
 */
package org.evnovex.jaf.security.pwdmeter;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CombinerPasswordStrengthChecker implements PasswordStrengthChecker
{
    private final static Logger LOGGER = LoggerFactory.getLogger(CombinerPasswordStrengthChecker.class);

    private final PasswordStrengthChecker[] checkers;

    CombinerPasswordStrengthChecker(final PasswordStrengthChecker... checkers)
    {
        Validate.notNull(checkers);
        this.checkers = checkers;
    }

    @Override
    public PasswordStrength getStrength(final String password) throws PasswordStrengthValidationException
    {
        Validate.notNull(password);
        // Every strength starts at 0 so the get calls below never meet a missing key.
        final Map<PasswordStrength, Integer> strengths = new HashMap<>();
        for (PasswordStrength strength : PasswordStrength.values())
        {
            strengths.put(strength, 0);
        }

        for (final PasswordStrengthChecker checker : checkers)
        {
            final PasswordStrength strength = checker.getStrength(password);
            LOGGER.debug("Performed check of {}, strengths={} ", checker.getClass().getSimpleName(), strength);
            strengths.put(strength, strengths.get(strength) + 1);
        }

        if (checkers.length > 1)
        {
            // Highest possible weighted sum, reached when every checker answers STRONG.
            final int maxCheckValue = checkers.length * PasswordStrength.STRONG.getComplexity();

            // Share of checkers that answered BAD or WEAK, truncated; 1 of 3 gives 33.
            final int weakPercentage = (strengths.get(PasswordStrength.BAD) +
                    strengths.get(PasswordStrength.WEAK)) * 100 / checkers.length;
            // Weighted sum of all answers as a truncated percentage of maxCheckValue.
            final int checkValuePercent = (strengths.get(PasswordStrength.WEAK) * PasswordStrength.WEAK.getComplexity()
                    + strengths.get(PasswordStrength.BAD) * PasswordStrength.BAD.getComplexity()
                    + strengths.get(PasswordStrength.NORMAL) * PasswordStrength.NORMAL.getComplexity()
                    + strengths.get(PasswordStrength.GOOD) * PasswordStrength.GOOD.getComplexity()
                    + strengths.get(PasswordStrength.STRONG) * PasswordStrength.STRONG.getComplexity()) * 100
                    / maxCheckValue;
            // Starts from WEAK's count; another strength takes over only with a higher count, or
            // an equal count and lower complexity, because HashMap iteration order is not defined.
            int maxValue = strengths.get(PasswordStrength.WEAK);

            PasswordStrength maxStrength = PasswordStrength.WEAK;

            for (Map.Entry<PasswordStrength, Integer> entry : strengths.entrySet())
            {
                final int entryValue = entry.getValue();
                final PasswordStrength entryKey = entry.getKey();

                if (maxValue < entryValue)
                {
                    maxValue = entryValue;
                    maxStrength = entryKey;
                }
                else if (maxValue == entryValue && maxStrength.getComplexity() > entryKey.getComplexity())
                {
                    maxValue = entryValue;
                    maxStrength = entryKey;
                }
            }

            final PasswordStrength result;
            // Tests run from strongest down and the first that holds wins; with 4 checkers where 1
            // says BAD, weakPercentage is 25, so STRONG is ruled out whatever the weighted score.
            if (checkValuePercent >= 75 && weakPercentage < 25)
            {
                result = PasswordStrength.STRONG;
            }
            else if (checkValuePercent >= 65 && weakPercentage < 35 && maxStrength == PasswordStrength.GOOD)
            {
                result = PasswordStrength.GOOD;
            }
            else if (checkValuePercent > 50 && weakPercentage < 40 && maxStrength.getComplexity()
                    >= PasswordStrength.BAD.getComplexity())
            {
                result = PasswordStrength.NORMAL;
            }
            else if (checkValuePercent > 20 && maxStrength != PasswordStrength.WEAK)
            {
                result = PasswordStrength.BAD;
            }
            else
            {
                result = PasswordStrength.WEAK;
            }

            // The guard skips building the argument array when debug logging is off.
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Calculated checkValuePercent={} weakPercentage={} maxStrength={} strength={}",
                        checkValuePercent, weakPercentage, maxStrength, result);
            }

            return result;
        }
        else
        {
            // The single checker's answer is returned as is, from a second call on the same
            // password.
            return checkers[0].getStrength(password);
        }
    }
}
