/*
 * Checks Item's custom Hibernate types. roundTrip saves one item through itemBO, reads it back,
 * and inspects the raw row with JDBC. The other two tests call an encrypted type directly, once
 * across a daylight-saving gap and once from four threads. A test that changes the Joda default
 * zone restores it in finally, because that setting is JVM-wide.
 */
package org.evnovex.jaf.hibernate.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.sql.DataSource;

import org.evnovex.jaf.hibernate.CriteriaSearchDefinition;
import org.evnovex.jaf.hibernate.HibernateBO;
import org.evnovex.jaf.hibernate.SearchCriteria;
import org.evnovex.jaf.hibernate.criterion.RestrictionsEx;
import org.evnovex.jaf.hibernate.testdomain.Item;
import org.evnovex.jaf.hibernate.testdomain.ItemT;
import org.evnovex.jaf.hibernate.testdomain.Kind;
import org.hibernate.SessionFactory;
import org.hibernate.metadata.ClassMetadata;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Job: the custom types round-trip through the database (HSQLDB, example context).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:org/evnovex/jaf/hibernate/testdomain/test-context.xml")
public class HibernateTypesTest {

	@Autowired
	private HibernateBO<Long, Item, ItemT> itemBO;
	@Autowired
	private SessionFactory sessionFactory;
	@Autowired
	private DataSource dataSource;

	@Test
	public void roundTrip() {
		ItemT item = new ItemT();
		item.setName("typed");
		item.setDay(new LocalDate(2024, 3, 4));
		item.setMoment(new LocalDateTime(2024, 3, 4, 13, 5, 9));
		item.setTime(new LocalTime(13, 5, 9));
		item.setSecretKind(Kind.BETA);
		item.setKind(Kind.BETA);
		// The item is inserted and then read back through the BO, so every field passes through
		// its type's write path and read path; the equality checks show that each value survives
		// both directions.
		Long id = itemBO.insertTransient(item, null);

		ItemT loaded = itemBO.getTransientById(id, null);
		assertEquals(item.getDay(), loaded.getDay());
		assertEquals(item.getMoment(), loaded.getMoment());
		assertEquals(item.getTime(), loaded.getTime());
		assertEquals(Kind.BETA, loaded.getSecretKind());
		assertEquals(Kind.BETA, loaded.getKind());

		// the enum's value is stored as is, the others encrypted
		Map<String, Object> row = new JdbcTemplate(dataSource).queryForMap("SELECT * FROM test_item WHERE item_id = ?", id);
		assertEquals("b", row.get("kind"));
		assertFalse("b".equals(row.get("enc_kind")));
		assertFalse(((String) row.get("enc_day")).contains("2024"));
		// Querying by Kind.BETA requires the type to bind the enum the same way it stored it; the
		// name filter keeps items inserted by other tests out of the match.
		SearchCriteria<Item> criteria = new SearchCriteria<Item>(Item.class);
		criteria.add(RestrictionsEx.eq(criteria, "kind", Kind.BETA));
		criteria.add(RestrictionsEx.eq(criteria, "name", "typed"));
		assertEquals(id, itemBO.getTransient(new CriteriaSearchDefinition<Item>(criteria), null).getId());

		// The metadata must report the Joda classes as the properties' returned classes.
		ClassMetadata metadata = sessionFactory.getClassMetadata(Item.class);
		assertEquals(LocalDateTime.class, metadata.getPropertyType("moment").getReturnedClass());
		assertEquals(LocalTime.class, metadata.getPropertyType("time").getReturnedClass());
	}

	@Test
	public void aMomentTheDefaultZoneSkipsReadsBack() {
		DateTimeZone defaultZone = DateTimeZone.getDefault();
		DateTimeZone.setDefault(DateTimeZone.forID("Europe/Berlin"));
		try {
			// In Europe/Berlin the clocks jump from 02:00 to 03:00 on 2020-03-29, so 02:30 never
			// occurs on that day. The test requires the string form of this local value to convert
			// back to the same value.
			LocalDateTime skipped = new LocalDateTime(2020, 3, 29, 2, 30);
			EncryptedLocalDateTimeAsStringType type = new EncryptedLocalDateTimeAsStringType();
			assertEquals(skipped, type.convertToObject(type.convertToString(skipped)));
		} finally {
			DateTimeZone.setDefault(defaultZone);
		}
	}

	@Test
	public void datesConvertOnManyThreadsAtOnce() throws Exception {
		// One shared type instance serves four threads, each doing 2000 conversions of its own day
		// (thread 0 uses 2000-01-10, thread 3 uses 2003-04-13), so any state the threads share
		// inside the type shows up as a wrong day. Exceptions are counted as mismatches instead of
		// ending the thread, and every future must report zero.
		final EncryptedLocalDateAsStringType type = new EncryptedLocalDateAsStringType();
		ExecutorService executor = Executors.newFixedThreadPool(4);
		try {
			List<Future<Integer>> mismatches = new ArrayList<Future<Integer>>();
			for (int thread = 0; thread != 4; thread++) {
				final LocalDate day = new LocalDate(2000 + thread, thread + 1, thread + 10);
				mismatches.add(executor.submit(new Callable<Integer>() {
					public Integer call() {
						int mismatches = 0;
						for (int conversion = 0; conversion != 2000; conversion++) {
							try {
								mismatches += day.equals(type.convertToObject(type.convertToString(day))) ? 0 : 1;
							} catch (RuntimeException exception) {
								mismatches++;
							}
						}
						return mismatches;
					}
				}));
			}
			for (Future<Integer> threadMismatches : mismatches) {
				assertEquals(Integer.valueOf(0), threadMismatches.get());
			}
		} finally {
			executor.shutdown();
		}
	}
}
