/*
 * Exercises the preference-backed user settings provider and the system preferences manager on
 * preference trees redirected to the build directory. Each test makes providers through a helper
 * that wraps the user manager and counts every key-value save in a shared field, so tests can
 * check how many writes reach the store. Values are written by one provider, flushed, and read
 * back by a fresh provider to prove they persisted. After each test the "jaftest" nodes are
 * deleted from both trees, so no test sees another's data.
 */
package org.evnovex.jaf.settings.impl;

import static org.junit.Assert.*;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.prefs.Preferences;

import org.evnovex.jaf.settings.ValueNotFoundException;
import org.evnovex.jaf.settings.user.ColumnSettings;
import org.evnovex.jaf.settings.user.FilterSettings;
import org.evnovex.jaf.settings.user.GridSettings;
import org.evnovex.jaf.settings.user.Language;
import org.evnovex.jaf.settings.user.SystemTabFolderSettings;
import org.evnovex.jaf.settings.user.WindowSettings;
import org.evnovex.jaf.settings.user.impl.BaseUserSettingsProviderImpl;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs on the preference trees the pom points at the build directory (java.util.prefs.userRoot and
 * systemRoot), never on the machine's own.
 */
public class PreferencesSettingsTest {

	/**
	 * Counts saveKeyValue calls from every provider made by provider(). JUnit creates a new
	 * instance for each test method, so the count starts at zero in each test.
	 */
	private int saves;

	@BeforeClass
	public static void checkPreferenceRoots() {
		String userRoot = System.getProperty("java.util.prefs.userRoot");
		String systemRoot = System.getProperty("java.util.prefs.systemRoot");
		// These checks fail the whole class before any test runs, so no test can write to the
		// machine's real preference trees.
		assertNotNull("java.util.prefs.userRoot must point at a temporary directory", userRoot);
		assertNotNull("java.util.prefs.systemRoot must point at a temporary directory", systemRoot);
		// Without this directory the JDK falls back to the system tree under java.home.
		new File(systemRoot, ".systemPrefs").mkdirs();
	}

	@After
	public void removeNodes() throws Exception {
		// node() creates the node if it is absent, so the removal works even when a test wrote
		// nothing to that tree.
		Preferences.userRoot().node("jaftest").removeNode();
		Preferences.systemRoot().node("jaftest").removeNode();
	}

	private BaseUserSettingsProviderImpl provider(boolean autoFlush) {
		BaseUserSettingsProviderImpl provider = new BaseUserSettingsProviderImpl();
		// The anonymous subclass counts the save before delegating, so every write routed through
		// saveKeyValue is seen, whichever provider makes it.
		provider.setSettingsManager(new UserPreferencesSettingsManager("JafTest", "Settings", "1.0") {
			@Override
			public <T extends Serializable> void saveKeyValue(String valueName, String keyName, T value) {
				saves++;
				super.saveKeyValue(valueName, keyName, value);
			}
		});
		provider.setAutoFlush(autoFlush);
		return provider;
	}

	@Test
	public void userSettingsSurviveAFlush() {
		GridSettings grid = new GridSettings(true, "open", false, true, new int[] { 20, 60, 20 }, null,
			Collections.<ColumnSettings> emptyList());
		FilterSettings open = new FilterSettings(Collections.<String, Serializable> singletonMap("status", "OPEN"));
		WindowSettings window = new WindowSettings(10, 20, 800, 600, true);
		SystemTabFolderSettings tabFolder = new SystemTabFolderSettings(new int[] { 70, 30 }, false);

		// With auto flush off, changes stay in the provider until flush().
		BaseUserSettingsProviderImpl provider = provider(false);
		// Nothing is stored yet, so this is the default. Setting it again still gives flush a
		// language entry to write, which the check after the flush reads as raw bytes.
		assertEquals(Language.ENGLISH, provider.getLanguage());
		provider.setLanguage(Language.ENGLISH);
		provider.setGridSettings("orders", grid);
		provider.putFilterSettings("orders", "open", open);
		provider.putFilterSettings("orders", "late", new FilterSettings(Collections.<String, Serializable> emptyMap()));
		provider.setWindowSettings("main", window);
		provider.setSystemTabFolderSettings("main", tabFolder);
		provider.setEntityDetailsExpanded("order", true);
		// A second provider reads only the store, not the first provider's unflushed changes, so
		// it finds nothing.
		assertNull(provider(false).getWindowSettings("main"));
		provider.flush();
		assertTrue(Preferences.userRoot().node("jaftest/settings/1.0").getByteArray("language", null) != null);

		// A fresh provider loads from preferences alone, so each equality below proves that the
		// value survived the round trip.
		BaseUserSettingsProviderImpl reloaded = provider(false);
		assertEquals(grid, reloaded.getGridSettings("orders"));
		assertEquals(open, reloaded.getFilterSettings("orders", "open"));
		String[] names = reloaded.getFilterSettingsNames("orders");
		// The test does not rely on the order of the names, so it sorts them before comparing.
		Arrays.sort(names);
		assertEquals(Arrays.asList("late", "open"), Arrays.asList(names));
		assertEquals(window, reloaded.getWindowSettings("main"));
		assertEquals(tabFolder, reloaded.getSystemTabFolderSettings("main"));
		assertTrue(reloaded.isEntityDetailsExpanded("order"));
		// A key that was never stored gives false rather than an exception.
		assertFalse(reloaded.isEntityDetailsExpanded("customer"));
		assertNull(reloaded.getDefaultFilterSettingsName("orders"));

		reloaded.removeFilterSettings("orders", "open");
		reloaded.removeFilterSettings("orders", "late");
		reloaded.flush();
		// After both filters are removed and flushed, a fresh provider gets an empty array, not
		// null.
		assertEquals(0, provider(false).getFilterSettingsNames("orders").length);
	}

	@Test
	public void cacheAutoFlushAndFlushOfChangesOnly() {
		// The reader reads "w" while it is absent and caches that null.
		BaseUserSettingsProviderImpl reader = provider(false);
		assertNull(reader.getWindowSettings("w"));
		BaseUserSettingsProviderImpl writer = provider(true);
		// With auto flush on, the set is written at once, which is the single save counted next.
		writer.setWindowSettings("w", new WindowSettings(1, 2, 3, 4, false));
		assertEquals(1, saves);
		// Setting an equal value counts as no change, so the flush after it adds no save.
		writer.setWindowSettings("w", new WindowSettings(1, 2, 3, 4, false));
		writer.flush();
		assertEquals(1, saves);
		assertEquals(new WindowSettings(1, 2, 3, 4, false), provider(false).getWindowSettings("w"));
		// A value once read is cached: the reader keeps what it saw.
		assertNull(reader.getWindowSettings("w"));

		// Without auto flush a value read but never stored is written once, on the first flush.
		assertFalse(reader.isEntityDetailsExpanded("order"));
		reader.flush();
		reader.flush();
		// One save comes from the writer and two from the reader's flushes. A second flush that
		// rewrote the values would push the count higher.
		assertEquals(3, saves);
	}

	@Test
	public void systemPreferences() throws Exception {
		// This uses the manager directly on the system tree, with no provider and no cache.
		SystemPreferencesSettingsManager manager = new SystemPreferencesSettingsManager("JafTest", "Settings", "1.0");
		manager.saveValue("size", 42);
		// The same name "size" holds both a plain value and a keyed value under "grid", and the
		// two are read back separately.
		manager.saveKeyValue("size", "grid", "big");
		assertEquals(Integer.valueOf(42), manager.<Integer> loadValue("size"));
		assertEquals("big", manager.<String> loadKeyValue("size", "grid"));
		// Flushing writes the node to disk, inside the .systemPrefs directory created before the
		// tests.
		Preferences.systemRoot().node("jaftest").flush();
		assertTrue(new File(System.getProperty("java.util.prefs.systemRoot"), ".systemPrefs/jaftest").isDirectory());
		try {
			// Only the key "grid" was stored under "size", so "list" must throw, and the message
			// names both.
			manager.loadKeyValue("size", "list");
			fail();
		} catch (ValueNotFoundException expected) {
			assertEquals("Key value with name 'size' and key 'list' is not found", expected.getMessage());
		}
	}
}
