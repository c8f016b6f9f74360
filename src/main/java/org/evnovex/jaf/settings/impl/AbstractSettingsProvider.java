package org.evnovex.jaf.settings.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.beans.BeanUtilsEx;
import org.evnovex.jaf.lang.CollectionUtilsEx;
import org.evnovex.jaf.lang.LogicUtils;
import org.evnovex.jaf.lang.StringUtilsEx;
import org.evnovex.jaf.settings.SettingsManager;
import org.evnovex.jaf.settings.SettingsProvider;
import org.evnovex.jaf.settings.ValueNotFoundException;

/**
 * Represents abstract implementation of service defining any settings.
 * @see SettingsProvider
 */
public abstract class AbstractSettingsProvider implements SettingsProvider {

    /**
     * This is a sentinel initial value that never equals a real value, so a value first seen here
     * differs on flush and is saved once.
     */
    private static final Serializable NEW_VALUE = new Serializable() {
        private static final long serialVersionUID = 8991171896716018790L;
    };

    /**
     * Holds the value as last saved or loaded, and the value the caller works with now. Flush
     * saves only when the two differ.
     */
    private static class ValueData implements Serializable {

        private static final long serialVersionUID = -4000525212279311828L;

        private Serializable initialValue;
        private Serializable currentValue;

        public ValueData() {
        }

        public Serializable getInitialValue() {
            return this.initialValue;
        }

        public void setInitialValue(final Serializable initialValue) {
            this.initialValue = initialValue;
        }

        public Serializable getCurrentValue() {
            return this.currentValue;
        }

        public void setCurrentValue(final Serializable currentValue) {
            this.currentValue = currentValue;
        }

    }

    private SettingsManager settingsManager;
    private boolean autoFlush;

    /**
     * Each map is guarded by its own monitor; key-value operations lock keyValuesDatas and plain
     * values lock valueDatas.
     */
    private final Map<String, ValueData> valueDatas = new HashMap<String, ValueData>();
    private final Map<String, Map<String, ValueData>> keyValuesDatas = new HashMap<String, Map<String, ValueData>>();

    /**
     * Sets used settings manager.
     * @param settingsManager Settings manager processing loading and saving of values.
     */
    public void setSettingsManager(final SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    /**
     * Gets whether every processed value is saving with a {@link #setValue(String, Serializable) setup} and every processed key value is saving with a {@link #setKeyValue(String, String, Serializable) setup}.
     */
    public boolean isAutoFlush() {
        return autoFlush;
    }

    /**
     * Sets whether processed values will be immediately saved with a their setting.
     * @see #isAutoFlush
     */
    public void setAutoFlush(final boolean autoFlush) {
        this.autoFlush = autoFlush;
    }

    @Override
    public void flush() {
        // The initial value is replaced by a copy of the saved value, so later changes to the
        // current object are still seen as changes.
        synchronized (this.valueDatas) {
            for (String valueName: this.valueDatas.keySet()) {
                final ValueData valueData = this.valueDatas.get(valueName);

                final Serializable currentValue = valueData.getCurrentValue();
                if (!LogicUtils.areEqual(currentValue, valueData.getInitialValue())) {
                    settingsManager.saveValue(valueName, currentValue);
                    valueData.setInitialValue(BeanUtilsEx.getCopy(currentValue));
                }
            }
        }

        synchronized (this.keyValuesDatas) {
            for (String valueName: this.keyValuesDatas.keySet()) {
                final Map<String, ValueData> keyValueDatas = this.keyValuesDatas.get(valueName);

                if (keyValueDatas != null) {
                    for (String keyName: keyValueDatas.keySet()) {
                        final ValueData valueData = keyValueDatas.get(keyName);

                        final Serializable currentValue = valueData.getCurrentValue();
                        if (!LogicUtils.areEqual(currentValue, valueData.getInitialValue())) {
                            settingsManager.saveKeyValue(valueName, keyName, currentValue);
                            valueData.setInitialValue(BeanUtilsEx.getCopy(currentValue));
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets a <i>serializable</i>-value with specified name.
     * @param valueName Non-empty value name.
     * @param defValue  Default value returned if value does not store in storage.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Serializable> T getValue(final String valueName, final T defValue) {
        Validate.notNull(valueName);

        T value;
        synchronized (this.valueDatas) {
            // Once cached, the stored value is never reloaded, and a later defValue is ignored.
            if (valueDatas.containsKey(valueName)) {
                value = (T) valueDatas.get(valueName).getCurrentValue();
            } else {
                final ValueData valueData = new ValueData();

                Serializable initialValue;
                try {
                    // The initial value is a copy, so the caller can change the returned object
                    // and flush still detects the change.
                    value = settingsManager.loadValue(valueName);
                    initialValue = BeanUtilsEx.getCopy(value);
                }
                catch (final ValueNotFoundException exception) {
                    value = defValue;
                    // A value that was not found keeps the default as its current value but
                    // NEW_VALUE as its initial value, so the next flush writes the default.
                    initialValue = NEW_VALUE;
                }

                valueData.setInitialValue(initialValue);
                valueData.setCurrentValue(value);

                this.valueDatas.put(valueName, valueData);
            }
        }

        return value;
    }

    /**
     * Sets a <i>serializable</i>-value with specified name.
     * @param valueName Non-empty value name.
     * @param value     Value.
     */
    protected <T extends Serializable> void setValue(final String valueName, final T value) {
        Validate.notNull(valueName);

        synchronized (this.valueDatas) {
            ValueData valueData = this.valueDatas.get(valueName);

            Serializable initialValue = null;

            // With auto flush on, a value that equals what was last saved is not written again. A
            // first set always writes.
            if (this.autoFlush && (valueData == null || !LogicUtils.areEqual(valueData.getInitialValue(), value))) {
                settingsManager.saveValue(valueName, value);
                initialValue = BeanUtilsEx.getCopy(value);
                if (valueData != null) {
                    valueData.setInitialValue(initialValue);
                }
            }

            if (valueData == null) {
                valueData = new ValueData();
                // Without auto flush, NEW_VALUE makes sure that flush saves a value first set
                // here.
                valueData.setInitialValue(autoFlush ? initialValue : NEW_VALUE);

                this.valueDatas.put(valueName, valueData);
            }

            valueData.setCurrentValue(value);
        }
    }

    /**
     * Gets a <i>serializable</i>-key value with specified key and name.
     * @param valueName Non-empty value name.
     * @param keyName   Non-empty key name.
     * @param defValue  Default value returned if value does not store in storage.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Serializable> T getKeyValue(final String valueName, final String keyName, final T defValue) {
        Validate.notNull(valueName);
        Validate.notNull(keyName);

        T value;
        synchronized (this.keyValuesDatas) {
            // The inner map for a value name is created on first access, so flush always sees a
            // non-null map for names that were touched.
            Map<String, ValueData> keyValueDatas = this.keyValuesDatas.get(valueName);
            if (keyValueDatas == null) {
                keyValueDatas = new HashMap<String, ValueData>();
                this.keyValuesDatas.put(valueName, keyValueDatas);
            }

            if (keyValueDatas.containsKey(keyName)) {
                value = (T) keyValueDatas.get(keyName).getCurrentValue();
            } else {
                final ValueData valueData = new ValueData();

                Serializable initialValue;
                try {
                    value = settingsManager.loadKeyValue(valueName, keyName);
                    initialValue = BeanUtilsEx.getCopy(value);
                }
                catch (final ValueNotFoundException exception) {
                    value = defValue;
                    initialValue = NEW_VALUE;
                }

                valueData.setInitialValue(initialValue);
                valueData.setCurrentValue(value);

                keyValueDatas.put(keyName, valueData);
            }
        }

        return value;
    }

    /**
     * Sets a <i>serializable</i>-key value with specified key and name.
     * @param valueName Non-empty value name.
     * @param keyName   Non-empty key name.
     * @param value     Value.
     */
    protected <T extends Serializable> void setKeyValue(final String valueName, final String keyName, final T value) {
        Validate.notNull(valueName);
        Validate.notNull(keyName);

        synchronized (this.keyValuesDatas) {
            Map<String, ValueData> keyValueDatas = this.keyValuesDatas.get(valueName);
            if (keyValueDatas == null) {
                keyValueDatas = new HashMap<String, ValueData>();
                this.keyValuesDatas.put(valueName, keyValueDatas);
            }

            ValueData valueData = keyValueDatas.get(keyName);

            Serializable initialValue = null;

            // Works like setValue, but with one more level of key.
            if (this.autoFlush && (valueData == null || !LogicUtils.areEqual(valueData.getInitialValue(), value))) {
                settingsManager.saveKeyValue(valueName, keyName, value);
                initialValue = BeanUtilsEx.getCopy(value);
                if (valueData != null) {
                    valueData.setInitialValue(BeanUtilsEx.getCopy(value));
                }
            }

            if (valueData == null) {
                valueData = new ValueData();
                valueData.setInitialValue(autoFlush ? initialValue : NEW_VALUE);

                keyValueDatas.put(keyName, valueData);
            }

            valueData.setCurrentValue(value);
        }
    }

    /**
     * Gets sub-key <i>names</i> of the <i>serializable</i>-key.
     * @param valueName Non-empty value name.
     * @param keyName   Non-empty key name.
     */
    protected String [] getSubKeyNames(final String valueName, final String keyName) {
        Validate.notNull(valueName);
        Validate.notNull(keyName);

        String [] subKeyNames;
        synchronized (this.keyValuesDatas) {
            // The key value is expected to be a HashMap of sub-keys; any other stored type fails
            // the cast. A null or empty map gives an empty array.
            final HashMap<String, Object> subKeyValues = getKeyValue(valueName, keyName, null);
            subKeyNames = subKeyValues != null && !subKeyValues.isEmpty() ? CollectionUtilsEx.toArray(subKeyValues.keySet(), String.class) : StringUtilsEx.EMPTIES;
        }

        return subKeyNames;
    }

    /**
     * Gets sub-key <i>serializable</i>-value of the <i>serializable</i>-key.
     * @param valueName Non-empty value name.
     * @param keyName   Non-empty key name.
     * @param subKeyName Non-empty sub-key name.
     */
    protected <T extends Serializable> T getSubKeyValue(final String valueName, final String keyName, final String subKeyName) {
        Validate.notNull(valueName);
        Validate.notNull(keyName);
        Validate.notNull(subKeyName);

        T value;
        synchronized (this.keyValuesDatas) {
            // If the key value is missing, an empty map is stored; with auto flush on, this also
            // saves it.
            HashMap<String, T> subKeyValues = getKeyValue(valueName, keyName, null);
            if (subKeyValues == null) {
                subKeyValues = new HashMap<String, T>();

                setKeyValue(valueName, keyName, subKeyValues);
            }

            synchronized (subKeyValues) {
                value = subKeyValues.get(subKeyName);
            }
        }

        return value;
    }

    /**
     * Puts value of sub-key in <i>serializable</i>-key.
     * @param valueName Non-empty value name.
     * @param keyName   Non-empty key name.
     * @param subKeyName Non-empty sub-key name.
     * @param value      Sub-key <i>serializable</i>-value.
     */
    protected <T extends Serializable> void putSubKeyValue(final String valueName, final String keyName, final String subKeyName, final T value) {
        Validate.notNull(valueName);
        Validate.notNull(keyName);
        Validate.notNull(subKeyName);
        Validate.notNull(value);

        synchronized (this.keyValuesDatas) {
            // The map is changed in place and then set again. setKeyValue compares the new value
            // with the initial copy, so the change is still detected.
            HashMap<String, T> subKeyValues = getKeyValue(valueName, keyName, null);
            if (subKeyValues == null) {
                subKeyValues = new HashMap<String, T>();
            }

            synchronized (subKeyValues) {
                subKeyValues.put(subKeyName, value);

                setKeyValue(valueName, keyName, subKeyValues);
            }
        }
    }

    /**
     * Removes value of sub-key in <i>serializable</i>-key.
     * @param valueName  Non-empty value name.
     * @param keyName    Non-empty key name.
     * @param subKeyName Non-empty sub-key name.
     */
    protected void removeSubKeyValue(final String valueName, final String keyName, final String subKeyName) {
        Validate.notNull(valueName);
        Validate.notNull(keyName);
        Validate.notNull(subKeyName);

        synchronized (this.keyValuesDatas) {
            HashMap<String, Object> subKeyValues = getKeyValue(valueName, keyName, null);
            if (subKeyValues != null) {
                synchronized (subKeyValues) {
                    subKeyValues.remove(subKeyName);
                    // An emptied map is stored as null, so the key value is cleared rather than
                    // kept as an empty map.
                    if (subKeyValues.isEmpty()) {
                        subKeyValues = null;
                    }

                    setKeyValue(valueName, keyName, subKeyValues);
                }
            }
        }
    }

}
