/*
 * Holds either a fixed LocalDate or a short text pattern, and getActualDate resolves either one to
 * a LocalDate. Each constructor sets exactly one of the two fields and leaves the other null, and
 * equals, hashCode and toString all work from whichever field is set. A pattern is "t" for today,
 * an aligned form such as "bcm" or "enq", or a signed offset such as "-2w". Patterns are resolved
 * against the system date on every call, so the same instance gives different dates on different
 * days.
 */
package org.evnovex.jaf.lang;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;
import org.joda.time.LocalDate;
import org.evnovex.jaf.lang.annotation.ValueObject;

@ValueObject
public class DatePattern implements Serializable
{
    private static final long serialVersionUID = -5938644310240526880L;
    
    
    /**
     * Matches "t" or "T" alone.
     */
    public static final Pattern PATERN_TODAY = Pattern.compile("(?i)^t$");
    /**
     * First letter b or e picks the start or end of the period. The second letter p, c or n picks
     * the previous, current or next period. The third letter picks week, month, quarter or year.
     */
    public static final Pattern PATERN_ALIGNED_OFFSET = Pattern.compile("(?i)^(b|e)(p|c|n)(w|m|q|y)$");
    /**
     * An optional "+" or a "-", then one to three digits, then a unit letter. "5y", "+3d" and
     * "-120m" all match.
     */
    public static final Pattern PATERN_SIMPLE_OFFSET = Pattern.compile("(?i)^(\\+?|\\-)\\d{1,3}(d|w|m|q|y)$");
    
    
    /**
     * Exactly one of these two fields is non-null, and no setter exists to change that.
     */
    private LocalDate date;
    private String pattern;
    
    
    public DatePattern(final LocalDate date)
    {
        Validate.notNull(date);
        
        this.date = date;
    }
    
    
    /**
     * The text must match one of the three patterns or Validate.isTrue throws
     * IllegalArgumentException. The text is stored as given, with its original case.
     */
    public DatePattern(final String pattern)
    {
        Validate.notNull(pattern);
        Validate.isTrue(PATERN_TODAY.matcher(pattern).matches() ||
                        PATERN_ALIGNED_OFFSET.matcher(pattern).matches() ||
                        PATERN_SIMPLE_OFFSET.matcher(pattern).matches());
        
        this.pattern = pattern;
    }


    /**
     * Hashes the field that is set. This stays consistent with equals, which compares both fields
     * and so needs the same field to be set on both sides.
     */
    @Override
    public int hashCode()
    {
        return date != null ? date.hashCode() : pattern.hashCode();
    }
    
    
    /**
     * Compares the stored text exactly, so "T" and "t" are unequal even though they resolve to the
     * same date. The exact class check means a subclass instance is never equal to a DatePattern.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj) return true;
        if (obj == null || !obj.getClass().equals(this.getClass())) return false;
        
        DatePattern datePattern = (DatePattern)obj;
        return LogicUtils.areEqual(this.date, datePattern.date) &&
               LogicUtils.areEqual(this.pattern, datePattern.pattern);
    }


    public final LocalDate getDate()
    {
        return date;
    }


    public final String getPattern()
    {
        return pattern;
    }
    
    
    @Override
    public String toString()
    {
        return date != null ? date.toString() : pattern;
    }
    
    
    /**
     * A fixed date is returned as is. Otherwise today is shifted by a signed number of units and,
     * for aligned patterns, snapped to the first or last day of that unit.
     */
    public LocalDate getActualDate()
    {
        LocalDate actualDate;
        
        if (date != null)
        {
            actualDate = date;
        }
        else
        {
            // patterns are matched case-insensitively, the switches below expect lower case
            String pattern = this.pattern.toLowerCase(Locale.ENGLISH);
            // Taken in the JVM default time zone, once per call.
            LocalDate today = new LocalDate();
            if (PATERN_TODAY.matcher(pattern).matches())
            {
                actualDate = today;
            }
            else
            {
                int patternLength = pattern.length();
                
                boolean alignedOffset = PATERN_ALIGNED_OFFSET.matcher(pattern).matches();
                int period;
                if (alignedOffset)
                {
                    // In aligned patterns, 'p' gives -1 and 'c' gives 0. The default case covers
                    // 'n', the only other letter the regex allows.
                    switch (pattern.charAt(1))
                    {
                        case 'p': period = -1; break;

                        case 'c': period = 0; break;

                        default: period = 1; break;
                    }
                }
                else
                {
                    // "-2w" gives offset 0 and parses "-2". "+3d" skips the plus sign and parses
                    // "3".
                    int offset = pattern.charAt(0) == '+' ? 1 : 0;
                    period = Integer.parseInt(pattern.substring(offset, patternLength - 1)); 
                }
        
                // The unit is always the last letter. The default case is 'y', the only unit left
                // after d, w, m and q.
                char unit = pattern.charAt(patternLength - 1);
                switch (unit)
                {      
                    case 'w': actualDate = today.plusWeeks(period); break;
              
                    case 'm': actualDate = today.plusMonths(period); break;
                    
                    // A quarter is shifted as three months, so "-2q" moves back 6 months.
                    case 'q': actualDate = today.plusMonths(period * 3); break;
                    
                    case 'd': actualDate = today.plusDays(period); break;
                    
                    default: actualDate = today.plusYears(period); break;
                }
                
                // Aligned patterns first move to the previous, current or next period above, then
                // snap within it.
                if (alignedOffset)
                {
                    boolean begining = pattern.charAt(0) == 'b';
                    switch (unit)
                    {
                        // Joda numbers weekdays ISO style, 1 for Monday to 7 for Sunday, so weeks
                        // run Monday to Sunday.
                        case 'w': actualDate = actualDate.dayOfWeek().setCopy(begining ? 1 : 7); break;
                        
                        case 'q': 
                            if (begining) 
                            { 
                                // Finds the first month of the quarter: month 8 gives
                                // ((8-1)/3)*3+1 = 7, then the day is set to 1.
                                actualDate = actualDate.monthOfYear().setCopy(((actualDate.monthOfYear().get() - 1) / 3) * 3 + 1).dayOfMonth().setCopy(1); 
                            } 
                            else 
                            {
                                // Month 8 gives ((8-1)/3)*3+3 = 9. Adding a month and taking the
                                // 1st gives the first day of month 10, and going back a day gives
                                // the last day of month 9. This way no month length has to be
                                // known.
                                actualDate = actualDate.monthOfYear().setCopy(((actualDate.monthOfYear().get() - 1) / 3) * 3 + 3).plusMonths(1).dayOfMonth().setCopy(1).minusDays(1); 
                            }
                            break;
                        
                        case 'm': 
                            if (begining) 
                            { 
                                actualDate = actualDate.dayOfMonth().setCopy(1); 
                            } 
                            else 
                            {
                                // Goes to the 1st of the next month and back one day, so a
                                // February in a leap year ends on the 29th.
                                actualDate = actualDate.plusMonths(1).dayOfMonth().setCopy(1).minusDays(1); 
                            }
                            break;
                        
                        default:
                            if (begining)
                            { 
                                actualDate = actualDate.monthOfYear().setCopy(1).dayOfMonth().setCopy(1); 
                            } 
                            else 
                            {
                                // The first day of the next year minus one day is always December
                                // 31.
                                actualDate = actualDate.plusYears(1).monthOfYear().setCopy(1).dayOfMonth().setCopy(1).minusDays(1); 
                            }
                            break;
                    }
                }
            }            
        }
        
        return actualDate;
    }
    
    
    /**
     * A null-safe wrapper that returns null for a null pattern.
     */
    public static LocalDate getActualDate(final DatePattern datePattern)
    {
        return datePattern != null ? datePattern.getActualDate() : null;
    }
}
