package org.evnovex.jaf.settings;

/**
 * Represents service defining settings.
 * @see SettingsManager
 */
public interface SettingsProvider {

    /**
     * Saves changes of all processed settings.
     */
    void flush();

}
