/*
 * Wraps a filter's values, keyed by field name, in a map that cannot change after construction.
 */
package org.evnovex.jaf.settings.user;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

public class FilterSettings implements Serializable {

    private static final long serialVersionUID = 6536471884607032397L;

    private final Map<String, Serializable> fieldValues;
       
    /**
     * A null map fails Validate.notNull. Otherwise the entries are copied into a new HashMap and
     * then made unmodifiable, so later changes to the caller's map have no effect. The values
     * themselves are the same objects, and an empty input uses the shared empty map.
     */
    public FilterSettings(Map<String, Serializable> fieldValues) {
        Validate.notNull(fieldValues);
        this.fieldValues = !fieldValues.isEmpty() ? 
                Collections.unmodifiableMap(new HashMap<String, Serializable>(fieldValues)) :
                Collections.<String, Serializable> emptyMap();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if ((obj == null) || !getClass().equals(obj.getClass())) {
            return false;
        }
        FilterSettings filterSettings = (FilterSettings) obj;
        return fieldValues.equals(filterSettings.fieldValues);
    }

    public final Map<String, Serializable> getFieldValues() {
        return fieldValues;
    }
}
