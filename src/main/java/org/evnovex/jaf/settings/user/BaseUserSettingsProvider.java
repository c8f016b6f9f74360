/*
 * Declares the per-user settings store as paired reads and writes, each keyed by a grid, filter,
 * window, tab-folder or entity name. GridSettings, FilterSettings and SystemTabFolderSettings
 * values cannot be changed after construction, so a change means building a new object and passing
 * it to the matching setter.
 */
package org.evnovex.jaf.settings.user;

import org.evnovex.jaf.settings.SettingsProvider;

public interface BaseUserSettingsProvider extends SettingsProvider {

    Language getLanguage();
    
    void setLanguage(Language value);

    GridSettings getGridSettings(String gridName);
    
    void setGridSettings(String gridName, GridSettings settings);

    String getDefaultFilterSettingsName(String gridName);

    String[] getFilterSettingsNames(String gridName);

    /**
     * Filter settings are addressed by a grid name and a filter name together, and
     * putFilterSettings and removeFilterSettings take the same pair.
     */
    FilterSettings getFilterSettings(String gridName, String filterName);
    
    void putFilterSettings(String gridName, String filterName, FilterSettings settings);
    
    void removeFilterSettings(String gridName, String filterName);

    WindowSettings getWindowSettings(String windowName);
    
    void setWindowSettings(String windowName, WindowSettings settings);

    SystemTabFolderSettings getSystemTabFolderSettings(String tabFolderName);
    
    void setSystemTabFolderSettings(String tabFolderName, SystemTabFolderSettings settings);

    boolean isEntityDetailsExpanded(String entityName);
    
    void setEntityDetailsExpanded(String entityName, boolean value);
}
