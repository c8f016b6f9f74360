/*
 * Checks the thread-bound application and user contexts. Values set in one thread are seen by
 * threads it starts, and a thread that sets its own contexts leaves its parent's contexts
 * unchanged. Locale listeners hear only real locale changes, and the client context rejects a
 * missing required argument. Each test runs from cleared contexts, so the tests can run in any
 * order.
 */
package org.evnovex.jaf.app;

import static org.junit.Assert.*;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.evnovex.jaf.lang.StringResources;
import org.evnovex.jaf.settings.user.impl.BaseUserSettingsProviderImpl;
import org.junit.After;
import org.junit.Test;

public class AppContextTest {

	private static final StringResources STRING_RESOURCES =
		new StringResources("org.evnovex.jaf.persistence.exception.messages");

	private static final BaseAppService APP_SERVICE = new BaseAppService() {
	};

	@After
	public void clearContexts() {
		// Without this reset, contexts set by one test would still be current in the next, and the
		// isSettled check in requiredPartsAreChecked would depend on test order.
		BaseAppContext.setCurrent(null);
		BaseUserContext.setCurrent(null);
	}

	@Test
	public void contextsAreCurrentPerThreadAndInherited() throws Exception {
		final BaseUserSettingsProviderImpl settingsProvider = new BaseUserSettingsProviderImpl();
		new BaseClientAppContext<BaseUserSettingsProviderImpl, BaseAppService>(
			STRING_RESOURCES, settingsProvider, APP_SERVICE).setAsCurrent();
		BaseUserContext<AppUser<Long>> userContext = new BaseUserContext<AppUser<Long>>();
		userContext.setAsCurrent();
		BaseUserContext.setCurrentLocale(Locale.ENGLISH);

		// Carries the child thread's readings back; join() below makes them visible to this
		// thread.
		final AtomicReference<Object[]> seen = new AtomicReference<Object[]>();
		Thread child = new Thread() {
			@Override
			public void run() {
				seen.set(new Object[] { BaseAppContext.getCurrentStringResources(),
					BaseUserAppContext.getCurrentUserSettingsProvider(),
					BaseClientAppContext.getCurrentAppService(), BaseUserContext.getCurrentLocale() });
			}
		};
		child.start();
		child.join();
		// The child never sets anything, so matching values show that it inherited the contexts
		// set in this thread before it started.
		assertArrayEquals(new Object[] { STRING_RESOURCES, settingsProvider, APP_SERVICE, Locale.ENGLISH }, seen.get());

		// A thread that sets its own context does not change the parent's.
		Thread other = new Thread() {
			@Override
			public void run() {
				// Sets a new context with a null second argument only in this thread, then clears
				// its user context.
				new BaseServerAppContext<Long, AppUser<Long>>(new StringResources("x"), null).setAsCurrent();
				BaseUserContext.setCurrent(null);
				seen.set(new Object[] { BaseServerAppContext.getCurrentAppUserProvider(), BaseUserContext.isSettled() });
			}
		};
		other.start();
		other.join();
		// The other thread saw its own state: a null user provider and an unsettled user context.
		assertArrayEquals(new Object[] { null, false }, seen.get());
		// After the other thread ends, this thread still holds its original contexts.
		assertSame(STRING_RESOURCES, BaseAppContext.getCurrentStringResources());
		assertTrue(BaseUserContext.isSettled());
	}

	@Test
	public void localeEventsOnlyOnRealChange() {
		final BaseUserContext<AppUser<Long>> userContext = new BaseUserContext<AppUser<Long>>();
		userContext.setAsCurrent();
		final List<String> events = new ArrayList<String>();
		BaseUserContext.addCurrentLocaleChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				assertSame(userContext, event.getSource());
				events.add(event.getOldValue() + "->" + event.getNewValue());
			}
		});
		BaseUserContext.setCurrentLocale(Locale.ENGLISH);
		// new Locale("en") equals Locale.ENGLISH, so this call must fire no event.
		BaseUserContext.setCurrentLocale(new Locale("en"));
		BaseUserContext.setCurrentLocale(Locale.GERMAN);
		// Exactly two events: the first starts from null because the fresh user context had no
		// locale yet, and the equal locale added none.
		assertEquals(Arrays.asList("null->en", "en->de"), events);
		assertNotNull(userContext.getHostName());
	}

	@Test
	public void requiredPartsAreChecked() {
		// Relies on the reset after the previous test. With no context, reading the string
		// resources throws NullPointerException.
		assertFalse(BaseAppContext.isSettled());
		try {
			BaseAppContext.getCurrentStringResources();
			fail();
		} catch (NullPointerException expected) {
		}
		// Each row leaves exactly one of the three required arguments null, and each row must be
		// rejected with IllegalArgumentException.
		for (Object[] arguments : new Object[][] {
				{ null, new BaseUserSettingsProviderImpl(), APP_SERVICE },
				{ STRING_RESOURCES, null, APP_SERVICE },
				{ STRING_RESOURCES, new BaseUserSettingsProviderImpl(), null } }) {
			try {
				new BaseClientAppContext<BaseUserSettingsProviderImpl, BaseAppService>(
					(StringResources) arguments[0], (BaseUserSettingsProviderImpl) arguments[1], (BaseAppService) arguments[2]);
				fail(Arrays.toString(arguments));
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
