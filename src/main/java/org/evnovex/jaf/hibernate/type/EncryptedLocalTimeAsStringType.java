/*
 * Stores a Joda LocalTime as an encrypted six-digit string of hours, minutes and seconds, so
 * 13:05:09 becomes "130509".
 */
package org.evnovex.jaf.hibernate.type;

import org.jasypt.hibernate3.type.AbstractEncryptedAsStringType;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EncryptedLocalTimeAsStringType extends AbstractEncryptedAsStringType {

    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("HHmmss");

    @Override
    public Class<?> returnedClass() {
        return LocalTime.class;
    }

    @Override
    protected Object convertToObject(final String value) {
        // Parses into a full DateTime and keeps only its time-of-day fields, so the date part is
        // discarded.
        return TIME_FORMATTER.parseDateTime(value).toLocalTime();
    }

    @Override
    protected String convertToString(final Object value) {
        return TIME_FORMATTER.print((LocalTime) value);
    }
}
