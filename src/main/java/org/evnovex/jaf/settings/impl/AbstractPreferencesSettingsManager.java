/*
 * Stores serializable setting values as Java-serialized byte arrays in a preferences node built
 * from company, product and version. A plain value is an entry of that node, while a key value is
 * an entry of a child node named after the value, with the key as the entry name. The four public
 * methods check their arguments and delegate to one private load and one private save, where a
 * null key selects the plain layout. Loading reports any value that is missing or cannot be
 * deserialized as ValueNotFoundException.
 */
package org.evnovex.jaf.settings.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.prefs.Preferences;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.settings.SettingsManager;
import org.evnovex.jaf.settings.ValueNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents abstract implementation of service for a storage of setting values with help of {@link java.util.prefs.Preferences preferences system}.
 * @see SettingsManager
 */
public abstract class AbstractPreferencesSettingsManager implements SettingsManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractPreferencesSettingsManager.class);

    private final Preferences preferencesNode;

    /**
     * Creates instance of service with specified <i>preferences root-node</i>, <i>company</i> and <i>product name</i>.
     * @param preferencesRoot <i>Preferences root-node</i>.
     * @param companyName     Non-empty company name.
     * @param productName     Non-empty product name.
     * @param versionNumber   Non-empty product version number.
     */
    protected AbstractPreferencesSettingsManager(final Preferences preferencesRoot, final String companyName, final String productName, final String versionNumber) {
        Validate.notNull(preferencesRoot);
        Validate.notNull(companyName);
        Validate.notNull(productName);
        Validate.notNull(versionNumber);

        // The joined path is lower-cased, so the names 'X', 'Tool' and '2.1' give the node
        // x/tool/2.1 under the given root, the same node as 'x', 'tool' and '2.1'.
        this.preferencesNode = preferencesRoot.node((new StringBuilder()).append(companyName).append('/').append(productName).append('/').append(versionNumber).toString().toLowerCase());
    }

    /**
     * Gets <i>preferences node</i>.
     */
    protected Preferences getPreferencesNode() {
        return this.preferencesNode;
    }

    @Override
    public <T extends Serializable> T loadValue(final String valueName) throws ValueNotFoundException {
        Validate.notNull(valueName);
        return loadValue(valueName, null);
    }

    @Override
    public <T extends Serializable> void saveValue(final String valueName, final T value) {
        Validate.notNull(valueName);
        saveValue(valueName, null, value);
    }

    @Override
    public <T extends Serializable> T loadKeyValue(final String valueName, final String keyName) throws ValueNotFoundException {
        Validate.notNull(valueName);
        Validate.notNull(keyName);
        return loadValue(valueName, keyName);
    }

    @Override
    public <T extends Serializable> void saveKeyValue(final String valueName, final String keyName, final T value) {
        Validate.notNull(valueName);
        Validate.notNull(keyName);
        saveValue(valueName, keyName, value);
    }

    /**
     * Reads the bytes from the node or from the value's child node, deserializes them and casts
     * the result unchecked. A wrong type only fails with ClassCastException where the caller uses
     * the result.
     */
    @SuppressWarnings("unchecked")
    private <T extends Serializable> T loadValue(final String valueName, final String keyName) throws ValueNotFoundException {
        Validate.notNull(valueName);

        byte [] valueData;
        if (keyName == null) {
            valueData = getPreferencesNode().getByteArray(valueName, null);
        } else {
            // node(valueName) creates the child node if it is absent, so even loading a missing
            // key leaves that node in place.
            valueData = getPreferencesNode().node(valueName).getByteArray(keyName, null);
        }

        if (valueData != null) {
            try {
                final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(valueData));
                try {
                    return (T) ois.readObject();
                } finally {
                    // Closing in finally releases the stream even when readObject throws.
                    ois.close();
                }
            }
            catch (final Exception exception) {
                // A class-version mismatch is not logged. Like every other failure after it is
                // logged, it falls through to the not-found exception below.
                if (!(exception instanceof InvalidClassException)) {
                    LOGGER.error(String.format("Value with name '%s' could not be loaded", valueName), exception);
                }
            }
        }

        // Reached when the entry is absent or could not be deserialized. The message names the key
        // only for key values.
        throw new ValueNotFoundException(keyName == null ? String.format("Value with name '%s' is not found", valueName) : String.format("Key value with name '%s' and key '%s' is not found", valueName, keyName));
    }

    /**
     * Serializes before touching the node, so a serialization failure, wrapped as
     * RuntimeException, leaves the stored entry unchanged. A null value is written as a serialized
     * null, which loading returns as null rather than as not found.
     */
    private <T extends Serializable> void saveValue(final String valueName, final String keyName, final T value) {
        Validate.notNull(valueName);

        byte [] valueData;
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(baos);
            try {
                oos.writeObject(value);
            } finally {
                oos.close();
            }
            // The bytes are taken after close, so the object stream has flushed its buffered data
            // into the array stream.
            valueData = baos.toByteArray();
        }
        catch (final Exception exception) {
            throw new RuntimeException(exception);
        }

        if (keyName == null) {
            getPreferencesNode().putByteArray(valueName, valueData);
        } else {
            // As in loading, the child node named after the value is created on first save.
            getPreferencesNode().node(valueName).putByteArray(keyName, valueData);
        }
    }

}
