/*
 * Ties the preferences-backed settings manager to the current user's java.util.prefs root,
 * forwarding the company, product and version names unchanged.
 */
package org.evnovex.jaf.settings.impl;

import java.util.prefs.Preferences;

public class UserPreferencesSettingsManager extends AbstractPreferencesSettingsManager {

    public UserPreferencesSettingsManager(String companyName, String productName, String versionNumber) {
        super(Preferences.userRoot(), companyName, productName, versionNumber);
    }
}
