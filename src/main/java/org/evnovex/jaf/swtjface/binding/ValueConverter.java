package org.evnovex.jaf.swtjface.binding;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.evnovex.jaf.app.BaseAppContext;
import org.evnovex.jaf.app.BaseUserContext;
import org.evnovex.jaf.lang.StringResources;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Turns model values into widget texts through the current {@link StringResources} and parses
 * widget texts back into values of the property type.
 */
public final class ValueConverter {

	/**
	 * Pattern used to parse dates typed without a pattern of their own.
	 */
	public static final String DEFAULT_DATE_PATTERN = "dd/MM/yyyy";

	private ValueConverter() {
	}

	/**
	 * The current user's locale, or the default locale when no user context or locale is settled.
	 */
	public static Locale getLocale() {
		// The user locale is asked for only when a user context is settled. No context, or a null
		// locale, gives Locale.getDefault().
		Locale locale = BaseUserContext.isSettled() ? BaseUserContext.getCurrentLocale() : null;
		return locale != null ? locale : Locale.getDefault();
	}

	/**
	 * The current string resources, or <code>null</code> when no application context is settled.
	 */
	public static StringResources getStringResources() {
		return BaseAppContext.isSettled() ? BaseAppContext.getCurrentStringResources() : null;
	}

	/**
	 * Formats the value with the pattern; <code>null</code> gives an empty string and strings stay
	 * as they are.
	 */
	public static String format(Object value, String pattern) {
		if (value == null) {
			return "";
		}
		// A string with a pattern still goes through the string resources.
		if (value instanceof String && StringUtils.isEmpty(pattern)) {
			return (String) value;
		}
		StringResources stringResources = getStringResources();
		// Without string resources, the pattern is ignored and toString is used.
		return stringResources != null ? stringResources.formatValue(getLocale(), value, pattern) : value.toString();
	}

	/**
	 * Tells if texts can be parsed into values of the type.
	 */
	public static boolean isParsable(Class<?> type) {
		if (type == null) {
			return false;
		}
		// Primitive types are checked as their wrappers, so int and Integer are treated alike.
		Class<?> wrapperType = type.isPrimitive() ? ClassUtils.primitiveToWrapper(type) : type;
		return wrapperType == String.class || Number.class.isAssignableFrom(wrapperType) || wrapperType == Boolean.class
				|| wrapperType.isEnum() || Date.class.isAssignableFrom(wrapperType) || wrapperType == DateTime.class
				|| wrapperType == LocalDate.class || wrapperType == LocalDateTime.class;
	}

	/**
	 * Parses the text into a value of the type; a blank text gives <code>null</code>.
	 * 
	 * @throws IllegalArgumentException if the text does not fit the type.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object parse(String text, Class<?> type, String pattern) {
		// Blank text, spaces only included, gives null before the type is touched. So type may be
		// null only for blank text.
		if (StringUtils.isBlank(text)) {
			return null;
		}
		Class<?> wrapperType = type.isPrimitive() ? ClassUtils.primitiveToWrapper(type) : type;
		// Strings come back untrimmed; every other type is parsed from the trimmed text.
		if (wrapperType == String.class) {
			return text;
		}
		String trimmedText = text.trim();
		if (wrapperType == Integer.class) {
			// Numbers are parsed without the locale, so "12,5" fails for Double.
			// NumberFormatException is an IllegalArgumentException, which keeps the @throws
			// promise.
			return Integer.valueOf(trimmedText);
		} else if (wrapperType == Long.class) {
			return Long.valueOf(trimmedText);
		} else if (wrapperType == Short.class) {
			return Short.valueOf(trimmedText);
		} else if (wrapperType == Byte.class) {
			return Byte.valueOf(trimmedText);
		} else if (wrapperType == Double.class) {
			return Double.valueOf(trimmedText);
		} else if (wrapperType == Float.class) {
			return Float.valueOf(trimmedText);
		} else if (wrapperType == BigDecimal.class) {
			return new BigDecimal(trimmedText);
		} else if (wrapperType == BigInteger.class) {
			return new BigInteger(trimmedText);
		} else if (wrapperType == Boolean.class) {
			// Never throws: any text other than "true", in any case, gives false.
			return Boolean.valueOf(trimmedText);
		} else if (wrapperType.isEnum()) {
			// Matches the constant name exactly, case included; an unknown name throws
			// IllegalArgumentException.
			return Enum.valueOf((Class<Enum>) wrapperType, trimmedText);
		}
		// Parsed before the type is checked. For a type none of the branches below takes, text
		// that does not fit the pattern throws here instead of at the end.
		DateTimeFormatter formatter = DateTimeFormat.forPattern(StringUtils.isEmpty(pattern) ? DEFAULT_DATE_PATTERN : pattern).withLocale(getLocale());
		DateTime dateTime = formatter.parseDateTime(trimmedText);
		if (wrapperType == DateTime.class) {
			return dateTime;
		} else if (wrapperType == LocalDate.class) {
			// The time of day is dropped.
			return dateTime.toLocalDate();
		} else if (wrapperType == LocalDateTime.class) {
			return dateTime.toLocalDateTime();
		} else if (wrapperType == Timestamp.class) {
			// Timestamp and java.sql.Date are checked before the general Date branch because they
			// are subclasses of Date.
			return new Timestamp(dateTime.getMillis());
		} else if (wrapperType == java.sql.Date.class) {
			return new java.sql.Date(dateTime.getMillis());
		} else if (Date.class.isAssignableFrom(wrapperType)) {
			return dateTime.toDate();
		}
		throw new IllegalArgumentException("Texts cannot be parsed into " + type.getName());
	}
}
