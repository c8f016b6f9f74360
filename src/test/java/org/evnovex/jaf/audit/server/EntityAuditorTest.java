/*
 * Checks, by SQL on the audit tables, what the EntityAuditor stores when Products are inserted,
 * updated and deleted inside Spring transactions. It also provides signIn, insertProduct and
 * updateProduct, which AuditServiceImplTest reuses. Each helper runs its own TransactionTemplate,
 * whose default REQUIRED propagation makes it join an outer transaction if one is active; the
 * shared-revision check depends on this. audit renumbers the generated revision ids from 0 in
 * order of appearance, so assertions do not depend on database ids.
 */
package org.evnovex.jaf.audit.server;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.evnovex.jaf.app.AppUser;
import org.evnovex.jaf.app.AppUserProvider;
import org.evnovex.jaf.app.BaseAppContext;
import org.evnovex.jaf.app.BaseServerAppContext;
import org.evnovex.jaf.example.product.Product;
import org.evnovex.jaf.hibernate.HibernateDataManager;
import org.evnovex.jaf.hibernate.testdomain.Node;
import org.evnovex.jaf.lang.DatePattern;
import org.evnovex.jaf.lang.StringResources;
import org.evnovex.jaf.persistence.AbstractEntityLong;
import org.evnovex.jaf.persistence.annotation.AuditedEntity;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Job: the example context's EntityAuditor records inserts, updates and deletes of the example's
 * audited Product in the application's transactions (HSQLDB).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:org/evnovex/jaf/hibernate/testdomain/test-context.xml")
public class EntityAuditorTest {

	@Autowired
	private HibernateDataManager dataManager;
	@Autowired
	private PlatformTransactionManager transactionManager;
	@Autowired
	private DataSource dataSource;
	@Autowired
	private EntityAuditor entityAuditor;

	/** Its value object property is audited through anyValueProperty. */
	@AuditedEntity(anyValueProperty = true)
	public static class Plan extends AbstractEntityLong {
		private static final long serialVersionUID = 1L;
		/**
		 * Plan is never persisted: the test passes it straight to entityAuditor.onFlushDirty.
		 */
		private Long id;
		private DatePattern due;
		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public DatePattern getDue() { return due; }
		public void setDue(DatePattern due) { this.due = due; }
	}

	/** Sets a current server context whose provider gives the signed-in identity, as a host does. */
	static void signIn(final String identity) {
		new BaseServerAppContext<String, AppUser<String>>(new StringResources("x"), new AppUserProvider<String, AppUser<String>>() {
			public String getAuthentifiedAppUserUsername() { return identity; }
			public String getAuthentifiedAppUserIdentity() { return identity; }
			public AppUser<String> getAuthentifiedAppUser() { return null; }
			public AppUser<String> getAppUserByUsername(String username) { return null; }
		}).setAsCurrent();
	}

	@After
	public void signOut() {
		BaseAppContext.setCurrent(null);
	}

	/**
	 * Commits when the callback returns, and rolls back if it throws or marks the status
	 * rollback-only.
	 */
	static <T> T inTransaction(PlatformTransactionManager transactionManager, TransactionCallback<T> callback) {
		return new TransactionTemplate(transactionManager).execute(callback);
	}

	/**
	 * Every product gets the note "note", and the generated id is returned as a Long.
	 */
	static Long insertProduct(PlatformTransactionManager transactionManager, final HibernateDataManager dataManager,
		final String name, final String price) {
		return inTransaction(transactionManager, new TransactionCallback<Long>() {
			public Long doInTransaction(TransactionStatus status) {
				Product product = new Product();
				product.setName(name);
				product.setPrice(new BigDecimal(price));
				product.setNote("note");
				return (Long) dataManager.insertEntity(product);
			}
		});
	}

	/** Renames the product (flushing after each given name but the last) and sets price and note. */
	static void updateProduct(PlatformTransactionManager transactionManager, final HibernateDataManager dataManager,
		final Long id, final String price, final String... names) {
		inTransaction(transactionManager, new TransactionCallback<Void>() {
			public Void doInTransaction(TransactionStatus status) {
				Product product = (Product) dataManager.getEntityById(Product.class, id);
				for (int i = 0; i != names.length; i++) {
					if (i != 0) {
						dataManager.flush();
					}
					product.setName(names[i]);
				}
				product.setPrice(new BigDecimal(price));
				product.setNote("changed note");
				return null;
			}
		});
	}

	/** Events and changes recorded for the entity: "revision# TYPE user [property: old>new]". */
	private List<String> audit(Class<?> type, Long id) {
		final List<Long> revisions = new ArrayList<Long>();
		final List<String> rows = new ArrayList<String>();
		for (Map<String, Object> row : new JdbcTemplate(dataSource).queryForList(
			"SELECT r.revision_id, e.event_type, r.app_user_identity, p.name, c.old_value, c.new_value"
				+ " FROM audit_event e JOIN audit_revision r ON r.revision_id = e.revision_id"
				+ " JOIN audit_entity_type t ON t.entity_type_id = e.entity_type_id"
				+ " LEFT JOIN audit_change c ON c.event_id = e.event_id"
				+ " LEFT JOIN audit_entity_property p ON p.entity_property_id = c.entity_property_id"
				+ " WHERE t.name = ? AND e.entity_ref = ? ORDER BY e.event_id, p.name", type.getName(), id.toString())) {
			// Maps the generated revision ids to their first-seen index: for example, ids 7, 7, 9
			// become 0, 0, 1.
			Long revision = ((Number) row.get("REVISION_ID")).longValue();
			if (!revisions.contains(revision)) {
				revisions.add(revision);
			}
			rows.add(revisions.indexOf(revision) + " " + row.get("EVENT_TYPE") + " " + row.get("APP_USER_IDENTITY")
				+ (row.get("NAME") != null ? " " + row.get("NAME") + ": " + row.get("OLD_VALUE") + ">" + row.get("NEW_VALUE") : ""));
		}
		return rows;
	}

	private int revisionsCount() {
		return new JdbcTemplate(dataSource).queryForObject("SELECT COUNT(*) FROM audit_revision", Integer.class);
	}

	@Test
	public void recordsInsertUpdateDeleteOfAuditedEntity() {
		signIn("alice");
		// The two inserts run inside this outer transaction, so the auditor sees one transaction
		// for both.
		final Long[] ids = inTransaction(transactionManager, new TransactionCallback<Long[]>() {
			public Long[] doInTransaction(TransactionStatus status) {
				return new Long[] { insertProduct(transactionManager, dataManager, "Tea", "2.50"),
					insertProduct(transactionManager, dataManager, "Coffee", "4.00") };
			}
		});
		updateProduct(transactionManager, dataManager, ids[0], "3.00", "Green tea");
		inTransaction(transactionManager, new TransactionCallback<Void>() {
			public Void doInTransaction(TransactionStatus status) {
				dataManager.deleteEntity(dataManager.getEntityById(Product.class, ids[0]));
				return null;
			}
		});

		// The price is audited on updates only, the note never; one revision per transaction.
		assertEquals(Arrays.asList(
			"0 INSERTED alice name: null>Tea",
			"1 UPDATED alice name: Tea>Green tea",
			"1 UPDATED alice price: 2.50>3.00",
			"2 DELETED alice name: Green tea>null"), audit(Product.class, ids[0]));
		// Both inserts of the outer transaction share its revision.
		assertEquals(Integer.valueOf(1), new JdbcTemplate(dataSource).queryForObject("SELECT COUNT(DISTINCT e.revision_id)"
			+ " FROM audit_event e JOIN audit_entity_type t ON t.entity_type_id = e.entity_type_id"
			+ " WHERE t.name = ? AND e.event_type = 'INSERTED' AND e.entity_ref IN (?, ?)",
			Integer.class, Product.class.getName(), ids[0].toString(), ids[1].toString()));
	}

	@Test
	public void revisionsEventsAndChangesRules() {
		// Without a current server context the revision has no user identity.
		final Long id = insertProduct(transactionManager, dataManager, "A", "1.00");
		// Two flushes in one transaction: one event, one change from the first old value to the last new one.
		signIn("carol");
		// The price stays 1.00, so only the name changes; across the flush the auditor merges B
		// and C into the single change A>C.
		updateProduct(transactionManager, dataManager, id, "1.00", "B", "C");
		assertEquals(Arrays.asList("0 INSERTED null name: null>A", "1 UPDATED carol name: A>C"), audit(Product.class, id));

		// Audit rows are part of the application's transaction: a rollback drops them too.
		int revisionsCount = revisionsCount();
		inTransaction(transactionManager, new TransactionCallback<Void>() {
			public Void doInTransaction(TransactionStatus status) {
				insertProduct(transactionManager, dataManager, "rolled back", "1.00");
				status.setRollbackOnly();
				return null;
			}
		});
		assertEquals(revisionsCount, revisionsCount());

		// An entity without @AuditedEntity is not audited.
		inTransaction(transactionManager, new TransactionCallback<Object>() {
			public Object doInTransaction(TransactionStatus status) {
				Node node = new Node();
				node.setName("not audited");
				return dataManager.insertEntity(node);
			}
		});
		assertEquals(revisionsCount, revisionsCount());

		// A property typed by a @ValueObject class is audited.
		final Long planId = System.currentTimeMillis();
		inTransaction(transactionManager, new TransactionCallback<Void>() {
			public Void doInTransaction(TransactionStatus status) {
				// Interceptor argument order is current state, then previous state, so the change
				// is recorded as old 2024-01-31 and new "t". carol is still signed in.
				entityAuditor.onFlushDirty(new Plan(), planId, new Object[] { new DatePattern("t") },
					new Object[] { new DatePattern(new LocalDate(2024, 1, 31)) }, new String[] { "due" }, null);
				return null;
			}
		});
		assertEquals(Arrays.asList("0 UPDATED carol due: 2024-01-31>t"),
			audit(Plan.class, planId));
	}
}
