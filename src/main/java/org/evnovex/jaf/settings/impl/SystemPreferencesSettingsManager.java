package org.evnovex.jaf.settings.impl;

import java.util.prefs.Preferences;

/**
 * Represents implementation of service for a storage of setting values with help of {@link java.util.prefs.Preferences system preferences}.
 * @see org.evnovex.jaf.settings.SettingsManager
 * @see AbstractPreferencesSettingsManager
 * @see Preferences#systemRoot()
 */
public class SystemPreferencesSettingsManager extends AbstractPreferencesSettingsManager {

    /**
     * Creates instance of service with specified <i>company</i> and <i>product name</i>
     * and with {@link java.util.prefs.Preferences#systemRoot() root preferences node}.
     * @param companyName   Non-empty company name.
     * @param productName   Non-empty product name.
     * @param versionNumber Non-empty product version number.
     */
    public SystemPreferencesSettingsManager(final String companyName, final String productName, final String versionNumber) {
        // System preferences are shared by all users of the machine, and writing to them may need
        // elevated permissions on some platforms.
        super(Preferences.systemRoot(), companyName, productName, versionNumber);
    }

}
