/*
 * Static helpers, added to commons-lang DateUtils, for moving between Java and Joda date and time
 * types and for fixed-format text. convert reduces any accepted value to epoch milliseconds and
 * builds the requested type from that number. The other methods print and parse java.sql and GMT
 * strings with four Joda formatters. The formatters are built once and shared, which Joda's
 * immutable formatters allow. Apart from the GMT printing of a Date, every zone-dependent step
 * uses the JVM default time zone.
 */
package org.evnovex.jaf.lang;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.time.DateUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.MutableDateTime;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtilsEx extends DateUtils
{
    /**
     * A day name, day of month, month name, four-digit year, 24-hour time and zone. The names
     * follow the default locale, because no locale is set on the formatter.
     */
    private static final String GMTDATE_PATTERN = "EEE, d MMM yyyy HH:mm:ss z";
    /**
     * Day first, then month, then four-digit year.
     */
    private static final String DATE_PATTERN = "dd/MM/yyyy";
    private static final String TIME_PATTERN = "HH:mm:ss";
    private static final String TIMESTAMP_PATTERN = "dd/MM/yyyy HH:mm:ss";
    
    
    /**
     * No zone is set on these formatters, so they print and parse in the JVM default zone unless a
     * call adds withZone.
     */
    private static final DateTimeFormatter GMTDATE_FORMATTER;
    private static final DateTimeFormatter DATE_FORMATTER;
    private static final DateTimeFormatter TIME_FORMATTER;
    private static final DateTimeFormatter TIMESTAMP_FORMATTER;
    
    
    static
    {
        GMTDATE_FORMATTER = DateTimeFormat.forPattern(GMTDATE_PATTERN);
        DATE_FORMATTER = DateTimeFormat.forPattern(DATE_PATTERN);
        TIME_FORMATTER = DateTimeFormat.forPattern(TIME_PATTERN);
        TIMESTAMP_FORMATTER = DateTimeFormat.forPattern(TIMESTAMP_PATTERN);
    }
    
    
    private DateUtilsEx()
    {
    }
    
    
    /**
     * A null value gives null. The value's exact class must equal the target class for the same
     * object to come back; for any other class a new object is built from the epoch milliseconds.
     * Both types must pass TypeUtils.isDateOrTimeType.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(final Object value, final Class<T> dateTimeType)
    {
        Validate.notNull(dateTimeType);
        Validate.isTrue(TypeUtils.isDateOrTimeType(dateTimeType));
        
        T convertedValue = null;
        
        if (value != null)
        {
            // The exact runtime class is used, so a java.sql.Date asked for as Date is not the
            // same class and is rebuilt as a plain Date.
            Class<?> valueType = value.getClass();
            if (!TypeUtils.isDateOrTimeType(valueType))
            {
                throw new IllegalArgumentException();
            }
            
            if (valueType.equals(dateTimeType))
            {
                convertedValue = (T)value;
            }
            else
            {
                long utcMillis;
                // java.sql.Date, Time and Timestamp are Date subclasses, so this branch handles
                // them too. ReadableInstant below covers DateTime, MutableDateTime and Instant.
                if (value instanceof Date)
                {
                    utcMillis = ((Date)value).getTime();
                }
                else if (value instanceof Calendar)
                {
                    utcMillis = ((Calendar)value).getTime().getTime();
                }
                else if (value instanceof ReadableInstant)
                {
                    utcMillis = ((ReadableInstant)value).getMillis();
                }
                else if (value instanceof LocalDate)
                {
                    // A LocalDate becomes midnight of that day in the default zone.
                    utcMillis = ((LocalDate)value).toDateTimeAtStartOfDay().getMillis();
                }
                else if (value instanceof LocalTime)
                {
                    // A LocalTime is taken on 1970-01-01 in the default time zone, as the other
                    // local types are, so its time of day is kept.
                    utcMillis = new LocalDate(1970, 1, 1).toLocalDateTime((LocalTime)value).toDateTime().getMillis();
                }
                else
                {
                    // The remaining accepted case is treated as a LocalDateTime, placed in the
                    // default zone.
                    utcMillis = ((LocalDateTime)value).toDateTime().getMillis();
                }
                
                // The target is matched by exact class, and the final branch builds a
                // LocalDateTime for whatever target is left.
                if (dateTimeType.equals(Date.class))
                {
                    convertedValue = (T)new Date(utcMillis);
                }
                else if (dateTimeType.equals(java.sql.Date.class))
                {
                    convertedValue = (T)new java.sql.Date(utcMillis);
                }
                else if (dateTimeType.equals(Time.class))
                {
                    convertedValue = (T)new Time(utcMillis);
                }
                else if (dateTimeType.equals(Timestamp.class))
                {
                    convertedValue = (T)new Timestamp(utcMillis);
                }
                else if (dateTimeType.equals(Calendar.class) || dateTimeType.equals(GregorianCalendar.class))
                {
                    // The calendar takes the default zone and locale, whether Calendar or
                    // GregorianCalendar was asked for.
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTimeInMillis(utcMillis);
                    
                    convertedValue = (T)calendar;
                }
                else if (dateTimeType.equals(MutableDateTime.class))
                {
                    convertedValue = (T)new MutableDateTime(utcMillis);
                }
                else if (dateTimeType.equals(DateTime.class))
                {
                    convertedValue = (T)new DateTime(utcMillis);
                }
                else if (dateTimeType.equals(Instant.class))
                {
                    convertedValue = (T)new Instant(utcMillis);
                }
                else if (dateTimeType.equals(LocalDate.class))
                {
                    // The day is read in the default zone, the zone used for LocalDate input
                    // above. A LocalDate sent to Date and back therefore keeps its day.
                    convertedValue = (T)new LocalDate(utcMillis);
                }
                else if (dateTimeType.equals(LocalTime.class))
                {
                    // Keeps only the time of day, so the date part of the source value is dropped.
                    convertedValue = (T)new LocalTime(utcMillis);
                }
                else
                {
                    convertedValue = (T)new LocalDateTime(utcMillis);
                }
            }
        }
        
        return convertedValue;
    }
    
    
    /**
     * Prints the same instant in GMT whatever the default zone is.
     */
    public static String getGMTString(final Date date)
    {
        Validate.notNull(date);
        
        // The instant is printed in GMT, and "z" in the pattern labels it so.
        return GMTDATE_FORMATTER.withZone(DateTimeZone.forID("GMT")).print(date.getTime());
    }
    
    
    /**
     * Prints the local fields as they stand, with no shift between zones.
     */
    public static String getGMTString(final LocalDateTime date)
    {
        Validate.notNull(date);
        
        return date.toString(GMTDATE_FORMATTER);
    }
    
    
    /**
     * Malformed text fails inside Joda's parseDateTime with its own IllegalArgumentException.
     */
    public static Date getGMTDate(final String date) throws ParseException
    {
        Validate.notNull(date);
        
        return GMTDATE_FORMATTER.parseDateTime(date).toDate();
    }
    
    
    /**
     * Prints the day that the stored milliseconds fall on in the default zone.
     */
    public static String getString(final java.sql.Date date)
    {
        Validate.notNull(date);
        
        return DATE_FORMATTER.print(date.getTime());
    }
    
    
    /**
     * The parsed day becomes midnight in the default zone, matching what getString(java.sql.Date)
     * prints.
     */
    public static java.sql.Date getDate(final String s) throws ParseException
    {
        Validate.notNull(s);
        
        return new java.sql.Date(DATE_FORMATTER.parseDateTime(s).getMillis());
    }
    
    
    public static String getString(final Time time)
    {
        Validate.notNull(time);
        
        return TIME_FORMATTER.print(time.getTime());
    }
    
    
    public static Time getTime(final String s) throws ParseException
    {
        Validate.notNull(s);
        
        // The time of day sits on 1970-01-01 in the default time zone, the zone getString(Time)
        // prints in.
        return new Time(TIME_FORMATTER.parseDateTime(s).getMillis());
    }
    
    
    /**
     * The pattern stops at seconds, so milliseconds and nanoseconds are not printed.
     */
    public static String getString(final Timestamp timestamp)
    {
        Validate.notNull(timestamp);
        
        return TIMESTAMP_FORMATTER.print(timestamp.getTime());
    }
    
    
    /**
     * The result has zero milliseconds, because the text carries whole seconds only.
     */
    public static Timestamp getTimestamp(final String s) throws ParseException
    {
        Validate.notNull(s);
        
        return new Timestamp(TIMESTAMP_FORMATTER.parseDateTime(s).getMillis());
    }
}
