/*
 * Records audit data through the helpers of EntityAuditorTest, an insert and then an update of one
 * Product signed in as bob, and reads it back through AuditService. The test reads the context's
 * entity types and properties, one entity's events, one event by id, and the context's events
 * filtered by entity type id, ref, user and created date. pattern builds the search patterns, and
 * events turns results into strings so that a whole history is compared in one assertion. signOut
 * clears the current app context that signIn set, so that it does not carry over to other tests.
 */
package org.evnovex.jaf.audit.server;

import static org.evnovex.jaf.audit.server.EntityAuditorTest.insertProduct;
import static org.evnovex.jaf.audit.server.EntityAuditorTest.signIn;
import static org.evnovex.jaf.audit.server.EntityAuditorTest.updateProduct;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.evnovex.jaf.app.BaseAppContext;
import org.evnovex.jaf.audit.shared.AuditService;
import org.evnovex.jaf.audit.shared.AuditUtils;
import org.evnovex.jaf.audit.shared.data.auditChange.AuditChangeT;
import org.evnovex.jaf.audit.shared.data.auditContext.AuditContextT;
import org.evnovex.jaf.audit.shared.data.auditEntityProperty.AuditEntityPropertyT;
import org.evnovex.jaf.audit.shared.data.auditEntityType.AuditEntityTypeT;
import org.evnovex.jaf.audit.shared.data.auditEvent.AuditEntityTypeAuditEventPattern;
import org.evnovex.jaf.audit.shared.data.auditEvent.AuditEvent;
import org.evnovex.jaf.audit.shared.data.auditEvent.AuditEventT;
import org.evnovex.jaf.audit.shared.data.auditRevision.AuditRevisionPattern;
import org.evnovex.jaf.example.product.Product;
import org.evnovex.jaf.hibernate.HibernateDataManager;
import org.evnovex.jaf.persistence.DataOrder;
import org.evnovex.jaf.persistence.PatternListSearchData;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Job: the example context's AuditService reads what the auditor recorded (HSQLDB).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:org/evnovex/jaf/hibernate/testdomain/test-context.xml")
public class AuditServiceImplTest {

	@Autowired
	private HibernateDataManager dataManager;
	@Autowired
	private PlatformTransactionManager transactionManager;
	@Autowired
	private AuditService auditService;

	@After
	public void signOut() {
		BaseAppContext.setCurrent(null);
	}

	/** A pattern as the client's grids build it: context name on the entity type, a revision pattern. */
	private static AuditEventT pattern(AuditEventT pattern, String entityTypeName, Long entityId) {
		AuditContextT context = new AuditContextT();
		context.setName("DEFAULT");
		AuditEntityTypeT entityType = new AuditEntityTypeT();
		entityType.setContext(context);
		entityType.setName(entityTypeName);
		pattern.setEntityType(entityType);
		pattern.setEntityRef(entityId != null ? AuditUtils.getEntityStringPropertyValue(entityId) : null);
		pattern.setRevision(new AuditRevisionPattern());
		return pattern;
	}

	/** "TYPE user [property:old>new ...]" per event. */
	private static List<String> events(List<AuditEventT> events) {
		List<String> rows = new ArrayList<String>();
		for (AuditEventT event : events) {
			String row = event.getType() + " " + event.getRevision().getAppUserIdentity();
			for (AuditChangeT change : event.<AuditChangeT>getChanges()) {
				row += " " + change.getEntityProperty().getName() + ":" + change.getOldValue() + ">" + change.getNewValue();
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Context events ordered by id, as a plain item list.
	 */
	private List<AuditEventT> listContextEvents(AuditEventT pattern) {
		return auditService.listContextAuditEvents(new PatternListSearchData<Long, AuditEventT>(pattern, new DataOrder("id"))).getItems();
	}

	@Test
	public void readsRecordedAuditData() {
		signIn("bob");
		Long id = insertProduct(transactionManager, dataManager, "Cup", "1.00");
		updateProduct(transactionManager, dataManager, id, "1.50", "Mug");
		String typeName = Product.class.getName();

		AuditEntityTypeT entityType = null;
		// Picks the Product type out of all the audited types of the context by its name.
		for (AuditEntityTypeT type : auditService.findContextAuditEntityTypes("DEFAULT")) {
			if (type.getName().equals(typeName)) {
				entityType = type;
			}
		}
		List<String> propertyNames = new ArrayList<String>();
		for (AuditEntityPropertyT property : auditService.findEntityTypeAuditEntityProperties("DEFAULT", typeName)) {
			assertEquals(entityType.getId(), property.getEntityTypeId());
			propertyNames.add(property.getName());
		}
		// Only name and price are audited properties of Product; note is never recorded.
		assertEquals(Arrays.asList("name", "price"), propertyNames);

		// One entity's history, with changes; filtered by event type.
		AuditEventT entityPattern = pattern(new AuditEntityTypeAuditEventPattern(), typeName, id);
		List<AuditEventT> history = auditService.listEntityAuditEvents(
			new PatternListSearchData<Long, AuditEventT>(entityPattern, new DataOrder("id"))).getItems();
		// The insert records only the name (null>Cup); the update records both the name and the
		// price.
		assertEquals(Arrays.asList("INSERTED bob name:null>Cup", "UPDATED bob name:Cup>Mug price:1.00>1.50"), events(history));
		// The same pattern is reused, now restricted to UPDATED events, which leaves one item.
		entityPattern.setType(AuditEvent.TypeEnum.UPDATED);
		assertEquals(1, auditService.listEntityAuditEvents(new PatternListSearchData<Long, AuditEventT>(entityPattern)).getItemsCount());

		// One event by id, with revision, entity type and context, and changes with their property ids.
		AuditEventT event = auditService.getAuditEventById(history.get(1).getId());
		assertEquals(Arrays.asList("UPDATED bob name:Cup>Mug price:1.00>1.50"), events(Arrays.asList(event)));
		assertEquals("DEFAULT " + typeName, event.getEntityType().getContext().getName() + " " + event.getEntityType().getName());
		assertEquals(entityType.getId(), event.getEntityTypeId());
		assertTrue(event.getRevision().getCreatedTimepoint() != null);
		AuditChangeT change = event.<AuditChangeT>getChanges().get(0);
		assertEquals(change.getEntityProperty().getId(), change.getEntityPropertyId());

		// The context's events, by entity type id, ref, user and created-date range (whole days).
		AuditEventT contextPattern = pattern(new AuditEventT(), null, id);
		contextPattern.setEntityTypeId(entityType.getId());
		AuditRevisionPattern revision = (AuditRevisionPattern) contextPattern.getRevision();
		revision.setAppUserIdentity("bob");
		// Midnight today; a from and till of the same day covers that whole day, so both of
		// today's events match.
		Date today = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);
		revision.setFromCreatedDate(today);
		revision.setTillCreatedDate(today);
		List<AuditEventT> contextEvents = listContextEvents(contextPattern);
		assertEquals(Arrays.asList("INSERTED bob", "UPDATED bob"), events(contextEvents));
		assertEquals(typeName, contextEvents.get(0).getEntityType().getName());
		// A till date of yesterday excludes everything created today.
		revision.setTillCreatedDate(DateUtils.addDays(today, -1));
		assertEquals(0, listContextEvents(contextPattern).size());
		// With the upper bound removed, the filter on user "alice" alone matches none of bob's
		// events.
		revision.setTillCreatedDate(null);
		revision.setAppUserIdentity("alice");
		assertEquals(0, listContextEvents(contextPattern).size());
	}
}
