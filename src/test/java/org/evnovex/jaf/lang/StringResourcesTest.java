/*
 * Exercises StringResources against a test bundle. Values that start with '@' name other keys and
 * are followed. Enums, numbers and dates are formatted by patterns that may themselves be keys.
 * Message arguments may be keys or lists. AppException is checked too: it resolves its '@' key
 * through the current app and user contexts, and without them shows only the key and its
 * arguments. The framework bundles are checked to define the keys the framework reads.
 * clearContexts must reset the static current contexts after each test, or a locale set here would
 * leak into the next test.
 */
package org.evnovex.jaf.lang;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Locale;

import org.evnovex.jaf.app.AppUser;
import org.evnovex.jaf.app.BaseAppContext;
import org.evnovex.jaf.app.BaseUserContext;
import org.evnovex.jaf.asynctask.shared.AsyncTaskStatus;
import org.evnovex.jaf.lang.annotation.ValueFormatPattern;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Test;

public class StringResourcesTest {

	/** The framework's own bundles, as a host passes them to StringResources. */
	public static final String[] FRAMEWORK_BUNDLES = {
		"org.evnovex.jaf.persistence.exception.messages",
		"org.evnovex.jaf.asynctask.shared.messages",
		"org.evnovex.jaf.asynctask.client.swtjface.messages",
		"org.evnovex.jaf.audit.client.swtjface.auditEvent.messages",
		"org.evnovex.jaf.hibernate.messages",
		"org.evnovex.jaf.security.messages",
		"org.evnovex.jaf.security.client.swtjface.messages" };

	private static final StringResources RESOURCES = new StringResources("org.evnovex.jaf.lang.strings");

	@ValueFormatPattern("@status.{0}")
	public enum Status { OPEN }

	@After
	public void clearContexts() {
		// Both contexts are static current state, so they are set back to null after each test.
		BaseAppContext.setCurrent(null);
		BaseUserContext.setCurrent(null);
	}

	@Test
	public void referencesValuesAndMessages() {
		assertEquals("Hello, {0}!", RESOURCES.getString(Locale.ENGLISH, "hello"));
		assertEquals("Hallo, {0}!", RESOURCES.getString(Locale.GERMAN, "hello"));
		// A locale with no text of its own still resolves, here to the same text that hello has in
		// English.
		assertEquals("Hello, {0}!", RESOURCES.getString(Locale.FRENCH, "greeting"));
		// A reference to a key that does not exist comes back as it is, '@' included, while a key
		// that is missing itself gives null.
		assertEquals("@nowhere", RESOURCES.getString(Locale.ENGLISH, "dangling"));
		assertNull(RESOURCES.getString(Locale.ENGLISH, "missing"));
		// getResolvedString returns text without '@' unchanged, and an '@' key it cannot resolve
		// as it is.
		assertEquals("plain", RESOURCES.getResolvedString(Locale.ENGLISH, "plain"));
		assertEquals("@missing", RESOURCES.getResolvedString(Locale.ENGLISH, "@missing"));
		// Keys that refer to each other in a circle end in a RuntimeException that mentions the
		// loop, instead of recursing without end.
		try {
			RESOURCES.getString(Locale.ENGLISH, "loopA");
			fail();
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("looped"));
		}

		assertEquals("Open", RESOURCES.formatValue(Locale.ENGLISH, Status.OPEN, null));
		// The pattern may be a key; "@price" resolves to a decimal pattern, and the English locale
		// turns 1234.5 into 1,234.50.
		assertEquals("1,234.50", RESOURCES.formatValue(Locale.ENGLISH, 1234.5, "@price"));
		// With the German locale the same pattern swaps the grouping and decimal separators.
		assertEquals("1.234,50", RESOURCES.formatValue(Locale.GERMAN, 1234.5, "#,##0.00"));
		assertEquals("05.03.2024", RESOURCES.formatValue(Locale.ENGLISH, new LocalDate(2024, 3, 5), "dd.MM.yyyy"));
		assertEquals("Hallo, Open!", RESOURCES.formatMessage(Locale.GERMAN, "@greeting", Status.OPEN));
		// A list argument is shown as quoted items in brackets, and the null item is left empty
		// between its commas.
		assertEquals("Hello, ['1', , 'Open']!",
			RESOURCES.formatMessage(Locale.ENGLISH, "@greeting", Arrays.asList(1, null, Status.OPEN)));
		// A string argument that starts with '@' is resolved as a key before it is put into the
		// message.
		assertEquals("Hello, Order!", RESOURCES.formatMessage(Locale.ENGLISH, "@greeting", "@entity.order.title.single"));
	}

	@Test
	public void appExceptionKeepsItsKeyForAnyLocale() {
		AppException unsettled = new AppException("@tooMany", 3, 2);
		// With no contexts installed, the resolved message is the key followed by the argument
		// list.
		assertEquals("@tooMany: [3, 2]", unsettled.getResolvedMessage());
		assertEquals("Too many items: 3 (at most 2)", unsettled.getResolvedMessage(Locale.ENGLISH, RESOURCES));

		// From here on, messages resolve through these resources and the current user's locale.
		new BaseAppContext(RESOURCES).setAsCurrent();
		new BaseUserContext<AppUser<Long>>().setAsCurrent();
		BaseUserContext.setCurrentLocale(Locale.GERMAN);
		AppException exception = new AppException("@tooMany", 3, 2);
		assertEquals("Zu viele Posten: 3 (hoechstens 2)", exception.getMessage());
		assertEquals("Zu viele Posten: 3 (hoechstens 2)", exception.getResolvedMessage());
		assertEquals("Too many items: 3 (at most 2)", exception.getResolvedMessage(Locale.ENGLISH, RESOURCES));
		BaseUserContext.setCurrentLocale(Locale.ENGLISH);
		// The same exception now resolves in English, so it keeps its key and arguments rather
		// than only the German text.
		assertEquals("Too many items: 3 (at most 2)", exception.getResolvedMessage());
		// Even without arguments, MessageFormat quoting applies: '' becomes ' and the quoted {0}
		// stays literal.
		assertEquals("It's {0}", new AppException("It''s '{0}'").getMessage());

		// The AppException is found two causes deep.
		assertSame(exception, AppException.getResolvedAppException(new RuntimeException(new IllegalStateException(exception))));
		assertNull(AppException.getResolvedAppException(new RuntimeException()));
	}

	@Test
	public void frameworkBundlesHoldTheKeysTheCodeReads() {
		// Several bundles are searched together, one StringResources over all the framework
		// bundles.
		StringResources resources = new StringResources(FRAMEWORK_BUNDLES);
		for (String key : new String[] { "core.error.notUniqueEntity", "core.error.notUniqueNewEntity",
				"core.error.outdatedEntityVersion", "core.error.unknownEntity", "core.error.unknownAsyncTaskToken",
				"core.error.unavailableAsyncTaskActualContexts", "core.error.unaffectableAsyncTaskContext",
				"core.error.inaccessibleAsyncTaskContext", "core.error.illegalAsyncTaskState",
				"security.error.serviceAuthorization", "security.error.serviceAuthentification",
				"error.pwdCheck.lengthShort", "form.entityAuditEventsGrid.text.title",
				"swtjface.asyncTaskItem.format.timing", "hibernate.message.insertedEntity",
				"hibernate.message.updatedEntity", "hibernate.message.persistedEntity",
				"hibernate.message.deletedEntity" }) {
			// A missing key fails the test with the key as its message.
			assertNotNull(key, resources.getString(Locale.ENGLISH, key));
		}
		for (AsyncTaskStatus status : AsyncTaskStatus.values()) {
			// Each AsyncTaskStatus must have a text, not an unresolved '@' key.
			assertFalse(resources.formatValue(Locale.ENGLISH, status, null).startsWith("@"));
		}
		// The boolean fills {0} in the key pattern, so true and false pick different keys.
		assertEquals("Allowed", resources.formatValue(Locale.ENGLISH, true, "@format.boolean.allowedDisallowed.{0}"));
		assertEquals("Disallowed", resources.formatValue(Locale.ENGLISH, false, "@format.boolean.allowedDisallowed.{0}"));
		assertEquals("Asynchronous task t1 is not finished yet (status: Running).",
			resources.formatMessage(Locale.ENGLISH, "@core.error.illegalAsyncTaskState", "t1", AsyncTaskStatus.RUNNING));
		assertEquals("Access to the service method AuthService.login is denied.",
			resources.formatMessage(Locale.ENGLISH, "@security.error.serviceAuthorization", "AuthService", "login"));
		assertEquals("Orders [42]",
			resources.formatMessage(Locale.ENGLISH, "@form.entityAuditEventsGrid.text.title", "Orders", 42L));
		// The timing key holds a Joda-Time date and time pattern, not message text.
		assertEquals("2024-03-05 10:20:30", new org.joda.time.LocalDateTime(2024, 3, 5, 10, 20, 30).toString(
			resources.getString(Locale.ENGLISH, "swtjface.asyncTaskItem.format.timing")));
	}
}
