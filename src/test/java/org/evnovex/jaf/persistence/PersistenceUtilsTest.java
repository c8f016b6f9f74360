/*
 * Covers how PersistenceUtils lists entities held in memory: it filters them with a Commons
 * Collections predicate, sorts them by a DataOrder, cuts a page, finds a current item and reports
 * the newest version. It also checks that an offset can be snapped to a page start, that a sort
 * order is made repeatable by adding id properties, how EntityUniquenessDefinition builds its
 * expressions, and how entity titles are localized. Order and Box are reused by the persistence
 * exception tests.
 */
package org.evnovex.jaf.persistence;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.functors.TruePredicate;
import org.evnovex.jaf.lang.StringResources;
import org.evnovex.jaf.persistence.annotation.EntityTitle;
import org.junit.Test;

public class PersistenceUtilsTest {

	/**
	 * A component of Order, reached through '#' paths such as customer#name.
	 */
	public static class Customer implements java.io.Serializable {
		private String name;
		public Customer() { }
		public Customer(String name) { this.name = name; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	/** A versionable entity with a component, as a host declares its entities. */
	public static class Order extends AbstractVersionableEntityLong {
		private Long id;
		private Timestamp version;
		private String number;
		private Customer customer;
		public Order() { }
		public Order(long id, String number, String customerName, long version) {
			this.id = id;
			this.number = number;
			// A null name gives a null component, which the sorting and uniqueness tests rely on.
			this.customer = customerName != null ? new Customer(customerName) : null;
			// The version is a timestamp taken from the given milliseconds, so order i gets 1000 *
			// i.
			this.version = new Timestamp(version);
		}
		@Override public Long getId() { return id; }
		@Override public void setId(Long id) { this.id = id; }
		@Override public Timestamp getVersion() { return version; }
		@Override public void setVersion(Timestamp version) { this.version = version; }
		public String getNumber() { return number; }
		public void setNumber(String number) { this.number = number; }
		public Customer getCustomer() { return customer; }
		public void setCustomer(Customer customer) { this.customer = customer; }
	}

	@EntityTitle("@entity.order.title.single")
	public static class Box extends Order {
	}

	private static final Predicate EVEN_ID = new Predicate() {
		public boolean evaluate(Object object) {
			// The cast makes the predicate usable only on Orders.
			return ((Order) object).getId() % 2 == 0;
		}
	};

	/** Orders 1..n; numbers run backwards so that sorting by number reverses them. */
	private static List<Order> orders(int count) {
		List<Order> orders = new ArrayList<Order>();
		for (int i = 1; i <= count; i++) {
			// Order 1 gets number N099 and order 10 gets N090; customers cycle c1, c2, c0.
			orders.add(new Order(i, String.format("N%03d", 100 - i), "c" + (i % 3), 1000L * i));
		}
		return orders;
	}

	private static List<Long> ids(ListSearchResult<Order> result) {
		List<Long> ids = new ArrayList<Long>();
		for (Order order : result.getItems()) {
			ids.add(order.getId());
		}
		return ids;
	}

	@Test
	public void listEntitiesSortsFiltersPagesAndFindsCurrentItem() {
		List<Order> orders = orders(10);
		// Even ids 2, 4, 6, 8 and 10 pass, five items in all. Sorted by number they run 10, 8, 6,
		// 4, 2, and offset 1 with count 2 gives 8 and 6. Id 4 sits at index 3 of the sorted list.
		ListSearchResult<Order> result = PersistenceUtils.listEntities(Order.class, orders, null,
			new PredicateListSearchData<Long, Order>(EVEN_ID, new DataOrder("number"), 1, 2, 4L));
		assertEquals(Arrays.asList(8L, 6L), ids(result));
		assertEquals(5, result.getItemsCount());
		assertEquals(1, result.getFirstItemIndex());
		assertEquals(Integer.valueOf(3), result.getCurrentItemIndex());
		// The newest version is order 10's 10000 ms.
		assertEquals(new Timestamp(10000L), result.getLastVersion());
		// The source list keeps its own order.
		assertEquals(Long.valueOf(1L), orders.get(0).getId());

		// Without search data, every item comes back in its original order.
		ListSearchResult<Order> all = PersistenceUtils.listEntities(Order.class, orders, null, null);
		assertEquals(orders, all.getItems());
		assertEquals(10, all.getItemsCount());
	}

	@Test
	public void adjustedOffsetSnapsToAPage() {
		List<Order> orders = orders(10);
		// Pairs of an offset and the first index expected with pages of 4 over 10 items: 5 snaps
		// down to 4, and 10 and 11 are past the end and land on the last page at 8.
		int[][] offsetsAndFirstIndexes = { { 5, 4 }, { 10, 8 }, { 11, 8 }, { 8, 8 } };
		for (int[] offsetAndFirstIndex : offsetsAndFirstIndexes) {
			ListSearchResult<Order> result = PersistenceUtils.listEntities(Order.class, orders, null,
				new PredicateListSearchData<Long, Order>(TruePredicate.INSTANCE, new DataOrder("id"), offsetAndFirstIndex[0], 4, true));
			assertEquals("offset " + offsetAndFirstIndex[0], offsetAndFirstIndex[1], result.getFirstItemIndex());
			assertFalse(result.getItems().isEmpty());
		}
		// Without adjusting, an offset past the end gives an empty page.
		assertTrue(PersistenceUtils.listEntities(Order.class, orders, null,
			new PredicateListSearchData<Long, Order>(TruePredicate.INSTANCE, null, 10, 4)).getItems().isEmpty());
	}

	@Test
	public void predictableDataOrderAddsIdsPerComponentPath() {
		// Sorts by customer name descending, then by number.
		DataOrder dataOrder = PersistenceUtils.getPredictableDataOrder(
			new DataOrder("customer#name", false, new DataOrder("number")));
		List<String> names = new ArrayList<String>();
		for (DataOrder order = dataOrder; order != null; order = order.getNestedDataOrder()) {
			names.add(order.getPropertyName() + (order.isAscending() ? "" : " desc"));
		}
		// The given orders stay first; the id of each entity path, id and customer#id, is added
		// after them, making four.
		assertEquals(Arrays.asList("customer#name desc", "number"), names.subList(0, 2));
		assertEquals(4, names.size());
		assertTrue(names.containsAll(Arrays.asList("id", "customer#id")));
		// With no order at all, the result sorts by id alone.
		assertEquals("id", PersistenceUtils.getPredictableDataOrder(null).getPropertyName());
		assertTrue(new DataOrderPOJO("number").toDataOrder().isAscending());
		DataOrder withId = new DataOrder("number", new DataOrder("id"));
		// An order that already ends in id comes back as the same instance.
		assertSame(withId, PersistenceUtils.getPredictableDataOrder(withId));

		// The comparator reads '#' paths as nested properties; a null component sorts first.
		List<Order> orders = new ArrayList<Order>(Arrays.asList(new Order(1, "a", "b", 0),
			new Order(2, "b", null, 0), new Order(3, "c", "a", 0)));
		java.util.Collections.sort(orders, new DataOrder("customer#name").<Order> toComparator());
		// Customer names b, null and a sort to order 2 (null), then 3 (a), then 1 (b).
		assertEquals(Arrays.asList(2L, 3L, 1L), Arrays.asList(orders.get(0).getId(), orders.get(1).getId(), orders.get(2).getId()));
	}

	@Test
	public void uniquenessExpressions() {
		Order order = new Order(1, "N1", "Smith", 0);
		// The '^' prefix makes the comparison ignore case, giving ILIKE with quoted text, while a
		// plain property uses = with brackets; the clauses are joined with AND.
		assertEquals("'number' = [N1] AND 'customer#name' ILIKE \"Smith\"",
			EntityUniquenessDefinition.<Order> valueOf("^customer#name", "number").getExpression(order));
		// A property the entity does not have counts as null.
		assertEquals("'code' IS NULL", new EntityUniquenessDefinition<Order>("code").getExpression(order));
		// The '*' prefix skips a null value, so a definition whose only property is null gives an
		// empty expression.
		assertEquals("", EntityUniquenessDefinition.<Order> valueOf("*code").getExpression(order));
		// The name before '=' is used in the expression, and the value is read from number.
		EntityUniquenessDefinition<Order> definition = EntityUniquenessDefinition.valueOf("*^ref=number");
		assertTrue(definition.isIgnoreNull() && definition.isIgnoreCase());
		assertEquals("'ref' ILIKE \"N1\"", definition.getExpression(order));
		order.setCustomer(null);
		// With the component null, the nested path counts as null.
		assertEquals("'customer#name' IS NULL", new EntityUniquenessDefinition<Order>("customer#name").getExpression(order));
	}

	@Test
	public void localizedTitles() {
		StringResources resources = new StringResources("org.evnovex.jaf.lang.strings");
		assertEquals("Order", PersistenceUtils.getLocalizedEntityTitle(java.util.Locale.ENGLISH, Order.class, resources));
		assertEquals("Orders", PersistenceUtils.getLocalizedEntitiesTitle(java.util.Locale.ENGLISH, Order.class, resources));
		// Box takes "Order" from the annotation key, but its plural is looked up for Box itself.
		assertEquals("Order", PersistenceUtils.getLocalizedEntityTitle(java.util.Locale.ENGLISH, Box.class, resources));
		assertEquals("Boxes", PersistenceUtils.getLocalizedEntitiesTitle(java.util.Locale.ENGLISH, Box.class, resources));
		assertEquals("ID", PersistenceUtils.getLocalizedEntityIdTitle(java.util.Locale.ENGLISH, Box.class, resources));
		// Without resources, getEntityTitle returns the raw annotation key.
		assertEquals("@entity.order.title.single", PersistenceUtils.getEntityTitle(Box.class));
	}
}
