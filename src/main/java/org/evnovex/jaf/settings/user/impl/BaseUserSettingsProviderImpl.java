/*
 * Stores per-user interface preferences through the named-value storage inherited from
 * AbstractSettingsProvider: one language, plus grid, window, tab-folder and entity-details values
 * keyed by a caller-supplied name, and filter settings nested per grid. Each method first checks
 * its name and value arguments with Validate.notNull, which throws IllegalArgumentException on
 * null. It then delegates under one of the constant value names to a getter that takes a fallback
 * default or to the matching setter. The class keeps no state of its own, so every read and write
 * goes straight to the inherited storage.
 */
package org.evnovex.jaf.settings.user.impl;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.settings.impl.AbstractSettingsProvider;
import org.evnovex.jaf.settings.user.BaseUserSettingsProvider;
import org.evnovex.jaf.settings.user.FilterSettings;
import org.evnovex.jaf.settings.user.GridSettings;
import org.evnovex.jaf.settings.user.Language;
import org.evnovex.jaf.settings.user.SystemTabFolderSettings;
import org.evnovex.jaf.settings.user.WindowSettings;

public class BaseUserSettingsProviderImpl extends AbstractSettingsProvider implements BaseUserSettingsProvider
{
    /**
     * Reads and writes find the same stored data only through these shared names, so renaming a
     * constant leaves values saved under the old name unreachable by these methods.
     */
    public static final String LANGUAGE_VALUE_NAME = "language";
    public static final String GRID_SETTINGS_VALUE_NAME = "grid_settings";
    public static final String DEFAULT_FILTER_SETTINGS_NAME_VALUE_NAME = "default_filter_settings_name";
    public static final String FILTER_SETTINGS_VALUE_NAME = "filter_settings";
    public static final String WINDOW_SETTINGS_VALUE_NAME = "window_settings";
    public static final String SYSTEM_TAB_FOLDER_SETTINGS_VALUE_NAME = "system_tab_folder_settings";
    public static final String ENTITY_DETAILS_EXPANDED_VALUE_NAME = "entity_details_expanded";

    public Language getLanguage()
    {
        // ENGLISH is returned whenever no language has been stored yet.
        return getValue(LANGUAGE_VALUE_NAME, Language.ENGLISH);
    }

    public void setLanguage(Language language)
    {
        // Null is rejected, so this setter cannot clear a stored language back to the ENGLISH
        // fallback.
        Validate.notNull(language);
        setValue(LANGUAGE_VALUE_NAME, language);

    }

    public GridSettings getGridSettings(String gridName)
    {
        Validate.notNull(gridName);
        // Yields null when nothing was saved for this grid, and callers must handle that case.
        return getKeyValue(GRID_SETTINGS_VALUE_NAME, gridName, null);
    }

    public void setGridSettings(String gridName, GridSettings gridSettings)
    {
        Validate.notNull(gridName);
        Validate.notNull(gridSettings);
        setKeyValue(GRID_SETTINGS_VALUE_NAME, gridName, gridSettings);

    }

    public String getDefaultFilterSettingsName(String gridName)
    {
        Validate.notNull(gridName);
        // Null means no default filter is recorded for the grid; this class only reads the value
        // and offers no setter for it.
        return getKeyValue(DEFAULT_FILTER_SETTINGS_NAME_VALUE_NAME, gridName, null);
    }

    public String[] getFilterSettingsNames(String gridName)
    {
        Validate.notNull(gridName);
        // The names returned are the same filter names that getFilterSettings and
        // removeFilterSettings expect for this grid.
        return getSubKeyNames(FILTER_SETTINGS_VALUE_NAME, gridName);
    }

    public FilterSettings getFilterSettings(String gridName, String filterName)
    {
        Validate.notNull(gridName);
        Validate.notNull(filterName);
        // Filter settings sit one level deeper than the other keyed values: value name, then grid
        // name, then filter name.
        return getSubKeyValue(FILTER_SETTINGS_VALUE_NAME, gridName, filterName);
    }

    public void putFilterSettings(String gridName, String filterName, FilterSettings filterSettings)
    {
        Validate.notNull(gridName);
        Validate.notNull(filterName);
        Validate.notNull(filterSettings);
        // Writing at the nested level uses putSubKeyValue rather than setKeyValue, which serves
        // single-key values.
        putSubKeyValue(FILTER_SETTINGS_VALUE_NAME, gridName, filterName, filterSettings);
    }

    public void removeFilterSettings(String gridName, String filterName)
    {
        Validate.notNull(gridName);
        Validate.notNull(filterName);
        removeSubKeyValue(FILTER_SETTINGS_VALUE_NAME, gridName, filterName);

    }

    public WindowSettings getWindowSettings(String windowName)
    {
        Validate.notNull(windowName);
        return getKeyValue(WINDOW_SETTINGS_VALUE_NAME, windowName, null);
    }

    public void setWindowSettings(String windowName, WindowSettings windowSettings)
    {
        Validate.notNull(windowName);
        Validate.notNull(windowSettings);
        setKeyValue(WINDOW_SETTINGS_VALUE_NAME, windowName, windowSettings);
    }

    public SystemTabFolderSettings getSystemTabFolderSettings(String windowName)
    {
        Validate.notNull(windowName);
        return getKeyValue(SYSTEM_TAB_FOLDER_SETTINGS_VALUE_NAME, windowName, null);
    }

    public void setSystemTabFolderSettings(String windowName, SystemTabFolderSettings systemTabFolderSettings)
    {
        Validate.notNull(windowName);
        Validate.notNull(systemTabFolderSettings);
        setKeyValue(SYSTEM_TAB_FOLDER_SETTINGS_VALUE_NAME, windowName, systemTabFolderSettings);

    }

    public boolean isEntityDetailsExpanded(String entityDetailsName)
    {
        Validate.notNull(entityDetailsName);
        // With the default of false, an entity details section that has never been toggled counts
        // as collapsed.
        return getKeyValue(ENTITY_DETAILS_EXPANDED_VALUE_NAME, entityDetailsName, false);
    }

    public void setEntityDetailsExpanded(String entityDetailsName, boolean expanded)
    {
        Validate.notNull(entityDetailsName);
        // The primitive flag is autoboxed to Boolean when it is handed to setKeyValue.
        setKeyValue(ENTITY_DETAILS_EXPANDED_VALUE_NAME, entityDetailsName, expanded);
    }
}
