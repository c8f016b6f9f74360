/*
 * Maps a Joda LocalDate property to an encrypted string column, with the jasypt base type
 * encrypting the text that convertToString produces and decrypting the text that convertToObject
 * reads. Dates travel through java.util.Date and java.sql.Date, converted by DateUtilsEx.
 */
package org.evnovex.jaf.hibernate.type;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.jasypt.hibernate3.type.AbstractEncryptedAsStringType;
import org.joda.time.LocalDate;
import org.evnovex.jaf.lang.DateUtilsEx;

public class EncryptedLocalDateAsStringType extends AbstractEncryptedAsStringType {

    /**
     * Fixed day-first pattern: 4 March 2021 is stored as "04032021" before encryption. The format
     * is not thread-safe, so each use holds its lock.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");

    static {
        // Strict parsing rejects out-of-range fields such as day 32 instead of rolling them into
        // the next month.
        DATE_FORMAT.setLenient(false);
    }

    @Override
    public Class<?> returnedClass() {
        return LocalDate.class;
    }

    @Override
    protected Object convertToObject(final String value) {
        try {
            synchronized (DATE_FORMAT) {
                return DateUtilsEx.convert(DATE_FORMAT.parse(value), LocalDate.class);
            }
        } catch (final ParseException exception) {
            // Wraps the checked ParseException so that corrupt stored text surfaces as an
            // unchecked error.
            throw new RuntimeException(exception);
        }
    }

    @Override
    protected String convertToString(final Object value) {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(DateUtilsEx.convert(value, java.sql.Date.class));
        }
    }
}
