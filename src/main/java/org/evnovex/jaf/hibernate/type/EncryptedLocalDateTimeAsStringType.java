/*
 * Stores a Joda LocalDateTime as an encrypted string of day, month, year, hour, minute and second
 * digits, so 4 March 2021 13:05:09 becomes "04032021130509". The same immutable formatter reads it
 * back.
 */
package org.evnovex.jaf.hibernate.type;

import org.jasypt.hibernate3.type.AbstractEncryptedAsStringType;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EncryptedLocalDateTimeAsStringType extends AbstractEncryptedAsStringType {

    private static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormat.forPattern("ddMMyyyyHHmmss");

    @Override
    public Class<?> returnedClass() {
        return LocalDateTime.class;
    }

    @Override
    protected Object convertToObject(final String value) {
        // Parsed as local fields, so a time that the default zone skips still reads back.
        return DATETIME_FORMATTER.parseLocalDateTime(value);
    }

    @Override
    protected String convertToString(final Object value) {
        // Any value that is not a LocalDateTime fails this cast with a ClassCastException.
        return DATETIME_FORMATTER.print((LocalDateTime) value);
    }
}
