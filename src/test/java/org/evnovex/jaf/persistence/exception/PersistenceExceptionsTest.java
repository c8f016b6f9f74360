/*
 * Checks the English texts that the persistence exceptions resolve to from the exception bundle
 * together with the bundle holding entity titles, and checks that they refuse arguments they
 * cannot describe.
 */
package org.evnovex.jaf.persistence.exception;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.Locale;

import org.evnovex.jaf.lang.StringResources;
import org.evnovex.jaf.persistence.AbstractEntity;
import org.evnovex.jaf.persistence.PersistenceUtilsTest.Box;
import org.evnovex.jaf.persistence.PersistenceUtilsTest.Order;
import org.junit.Test;

public class PersistenceExceptionsTest {

	/**
	 * Message keys come from the first bundle and entity titles from the second.
	 */
	private static final StringResources RESOURCES = new StringResources(
		"org.evnovex.jaf.persistence.exception.messages", "org.evnovex.jaf.lang.strings");

	@Test
	public void messagesComeFromTheCoreBundle() {
		assertEquals("Order with ID 7 is not unique: another one has the same number.",
			new NotUniqueEntityException(new Order(7, "N", null, 0), "number").getResolvedMessage(Locale.ENGLISH, RESOURCES));
		Box box = new Box();
		// A Box with no id is described as new, under the Order title from its annotation.
		assertEquals("The new Order is not unique: another one has the same number.",
			new NotUniqueEntityException(box, "number").getResolvedMessage(Locale.ENGLISH, RESOURCES));
		// A class-level message uses the plural title.
		assertEquals("Orders: there is none with ID 5.",
			new UnknownEntityException(Order.class, 5L).getResolvedMessage(Locale.ENGLISH, RESOURCES));
		box.setId(3L);
		// A version 90000 ms old, 1 minute 30 seconds, shows as 00:01:30.
		box.setVersion(new Timestamp(System.currentTimeMillis() - 90000L));
		assertEquals("Order with ID 3 was changed by someone else 00:01:30 ago. Reload it and try again.",
			new OutdatedEntityVersionException(box).getResolvedMessage(Locale.ENGLISH, RESOURCES));
	}

	@Test
	public void argumentsAreChecked() {
		try {
			// An entity without a version is refused.
			new OutdatedEntityVersionException(new AbstractEntity<Long>() {
				public Long getEntityId() {
					return 1L;
				}
			});
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// A null id is refused.
			new UnknownEntityException(Order.class, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
