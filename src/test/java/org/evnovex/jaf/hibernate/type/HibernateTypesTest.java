package org.evnovex.jaf.hibernate.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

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
		SearchCriteria<Item> criteria = new SearchCriteria<Item>(Item.class);
		criteria.add(RestrictionsEx.eq(criteria, "kind", Kind.BETA));
		criteria.add(RestrictionsEx.eq(criteria, "name", "typed"));
		assertEquals(id, itemBO.getTransient(new CriteriaSearchDefinition<Item>(criteria), null).getId());

		ClassMetadata metadata = sessionFactory.getClassMetadata(Item.class);
		assertEquals(LocalDateTime.class, metadata.getPropertyType("moment").getReturnedClass());
		assertEquals(LocalTime.class, metadata.getPropertyType("time").getReturnedClass());
	}
}
