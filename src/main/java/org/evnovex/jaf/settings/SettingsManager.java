package org.evnovex.jaf.settings;

import java.io.Serializable;

/**
 * Represents service for a storage of setting values.
 */
public interface SettingsManager {

    /**
     * Loads <i>serializable</i>-value with the specified name.
     * @param valueName Non-empty value name.
     * @throws ValueNotFoundException Value not found.
     */
    <T extends Serializable> T loadValue(final String valueName) throws ValueNotFoundException;

    /**
     * Saves <i>serializable</i>-value with the specified name.
     * @param valueName Non-empty value name.
     * @param value     Value.
     */
    <T extends Serializable> void saveValue(final String valueName, final T value);

    /**
     * Loads <i>serializable</i>-key value with the specified key and name.
     * @param valueName Non-empty value name.
     * @param keyName   Non-empty key name.
     * @throws ValueNotFoundException Key value not found.
     */
    <T extends Serializable> T loadKeyValue(final String valueName, final String keyName) throws ValueNotFoundException;

    /**
     * Saves <i>serializable</i>-key value with the specified key and name.
     * @param valueName Non-empty value name.
     * @param keyName   Non-empty key name.
     * @param value     Value.
     */
    <T extends Serializable> void saveKeyValue(final String valueName, final String keyName, final T value);

}
