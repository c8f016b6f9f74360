/*
 * Checks DatePattern's relative date codes against dates computed here from today and its
 * rejection of malformed patterns. It also checks the date, time and number conversions of
 * DateUtilsEx and NumberUtilsEx, including their behavior under a non-UTC default zone that the
 * test sets and then restores.
 */
package org.evnovex.jaf.lang;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.junit.Test;

public class DatePatternTest {

	private static LocalDate actual(String pattern) {
		return new DatePattern(pattern).getActualDate();
	}

	@Test
	public void relativeDates() {
		LocalDate today = new LocalDate();
		// Computes the first day of the current quarter. For May, (5 - 1) / 3 * 3 + 1 = 4, which
		// gives April 1; epq must be the day before that date, and bnq three months after it.
		LocalDate quarterStart = today.withMonthOfYear((today.getMonthOfYear() - 1) / 3 * 3 + 1).withDayOfMonth(1);
		assertEquals(today, actual("T"));
		assertEquals(today.minusMonths(1).withDayOfMonth(1), actual("bpm"));
		assertEquals(today.withDayOfMonth(1).minusDays(1), actual("EPM"));
		assertEquals(quarterStart.minusDays(1), actual("epq"));
		assertEquals(quarterStart.plusMonths(3), actual("bnq"));
		assertEquals(today.withDayOfWeek(DateTimeConstants.SUNDAY), actual("ecw"));
		assertEquals(new LocalDate(today.getYear() + 1, 12, 31), actual("eny"));
		assertEquals(today.minusWeeks(3), actual("-3w"));
		assertEquals(today.plusDays(5), actual("+5d"));
		// "2q" adds two quarters, which is six months, and "1y" adds one year. Each string in the
		// wrong list must be rejected at construction with IllegalArgumentException.
		assertEquals(today.plusMonths(6), actual("2q"));
		assertEquals(today.plusYears(1), actual("1y"));
		LocalDate fixed = new LocalDate(2024, 2, 29);
		assertEquals(fixed, new DatePattern(fixed).getActualDate());
		assertNull(DatePattern.getActualDate(null));
		for (String wrong : new String[] { "", "x", "1234d", "3x", "bxm", "--1d" }) {
			try {
				new DatePattern(wrong);
				fail(wrong);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void dateConversions() throws Exception {
		LocalDate day = new LocalDate(2024, 2, 29);
		Date date = DateUtilsEx.convert(day, Date.class);
		assertEquals(day.toDateTimeAtStartOfDay().getMillis(), date.getTime());
		assertEquals(new LocalDateTime(2024, 2, 29, 0, 0), DateUtilsEx.convert(date, LocalDateTime.class));
		// One hour after midnight is still 29 February, so the timestamp converts back to the same
		// day. Converting a value to its own class returns the very same instance.
		assertEquals(day, DateUtilsEx.convert(new Timestamp(date.getTime() + 3600000L), LocalDate.class));
		assertSame(day, DateUtilsEx.convert(day, LocalDate.class));
		assertNull(DateUtilsEx.convert(null, Date.class));
		try {
			DateUtilsEx.convert("2024-02-29", Date.class);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// Strings are read day first, so "05/03/2024" is 5 March, and getString writes timestamps,
		// dates and times back in the same forms.
		Timestamp timestamp = DateUtilsEx.getTimestamp("05/03/2024 10:20:30");
		assertEquals(new LocalDateTime(2024, 3, 5, 10, 20, 30), DateUtilsEx.convert(timestamp, LocalDateTime.class));
		assertEquals("05/03/2024 10:20:30", DateUtilsEx.getString(timestamp));
		assertEquals("05/03/2024", DateUtilsEx.getString(DateUtilsEx.getDate("05/03/2024")));
		assertEquals("10:20:30", DateUtilsEx.getString(DateUtilsEx.getTime("10:20:30")));
	}

	@Test
	public void timesKeepTheirClockOutsideUtc() throws Exception {
		TimeZone timeZone = TimeZone.getDefault();
		DateTimeZone dateTimeZone = DateTimeZone.getDefault();
		// Tokyo is nine hours ahead of UTC, so a time of day must keep its clock reading of
		// 10:20:30 there. Both the JDK and the Joda default zones are set, and both are restored
		// in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		DateTimeZone.setDefault(DateTimeZone.forID("Asia/Tokyo"));
		try {
			assertEquals("10:20:30", DateUtilsEx.getString(DateUtilsEx.getTime("10:20:30")));
			assertEquals(new LocalDateTime(1970, 1, 1, 10, 20, 30), DateUtilsEx.convert(new LocalTime(10, 20, 30), LocalDateTime.class));
			// getGMTString renders in GMT regardless of the default zone, so epoch 0 comes out as
			// Thursday 1 Jan 1970 00:00.
			assertEquals("Thu, 1 Jan 1970 00:00:00 GMT", DateUtilsEx.getGMTString(new Date(0)));
		} finally {
			TimeZone.setDefault(timeZone);
			DateTimeZone.setDefault(dateTimeZone);
		}
	}

	@Test
	public void numberConversions() {
		// Narrowing 300 to a byte keeps the low eight bits: 300 - 256 = 44. Converting 3.9 to int
		// truncates it to 3, a primitive target gives a boxed result, and converting to the same
		// class returns the same instance. A null value gives null, and the abstract Number target
		// is rejected.
		assertEquals(Byte.valueOf((byte) 44), NumberUtilsEx.convert(300, Byte.class));
		assertEquals(Integer.valueOf(3), NumberUtilsEx.convert(3.9, int.class));
		assertEquals(BigDecimal.valueOf(5.0), NumberUtilsEx.convert(5L, BigDecimal.class));
		Long value = 7L;
		assertSame(value, NumberUtilsEx.convert(value, Long.class));
		assertNull(NumberUtilsEx.convert(null, long.class));
		try {
			NumberUtilsEx.convert(1, Number.class);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
