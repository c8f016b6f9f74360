/*
 * Turns dotted property paths into two maps, one for includes and one for excludes, each keyed by
 * the parent path with the set of child names below it. The getters look up a parent path in those
 * maps, and top-level names sit under the null key.
 */
package org.evnovex.jaf.hibernate;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.evnovex.jaf.persistence.Entity;

public class PersistencyDefinition<T extends Entity<? extends Serializable>> implements Serializable {

    public static final String ANY_SIMPLE_PROPERTY = "*";
    public static final String PROPERTY_DELIMITER = ".";

    private static final long serialVersionUID = 593379499105744237L;

    /**
     * Null when no paths were given; otherwise every value is an unmodifiable set.
     */
    private final Map<String, Set<String>> includeProperties;
    private final Map<String, Set<String>> excludeProperties;

    public PersistencyDefinition(String[] includeProperties, String[] excludeProperties) {
        this.includeProperties = getPropertiesMap(includeProperties, true);
        this.excludeProperties = getPropertiesMap(excludeProperties, false);
    }

    public final Set<String> getIncludeProperties(String beanProperty) {
        // Returns null both when no include paths exist and when the given parent path has no
        // entry; pass null for top-level names.
        return includeProperties != null ? includeProperties.get(beanProperty) : null;
    }

    public final Set<String> getExcludeProperties(String beanProperty) {
        return excludeProperties != null ? excludeProperties.get(beanProperty) : null;
    }

    /**
     * Example: include "a.b.c" yields {null: [a], a: [b], a.b: [c]}, while exclude "a.b.c" yields
     * only {a.b: [c]}. A path made only of delimiters makes nextToken throw
     * NoSuchElementException.
     */
    private static Map<String, Set<String>> getPropertiesMap(String[] properties, boolean include) {
        Map<String, Set<String>> propertiesMap;
        if (properties != null && properties.length != 0) {
            propertiesMap = new HashMap<String, Set<String>>();
            for (String fullProperty : properties) {
                StringTokenizer propertyTokenizer = new StringTokenizer(fullProperty, PROPERTY_DELIMITER);
                String beanProperty = null;
                String propertyToken;
                boolean lastPropertyToken;
                while (true) {
                    propertyToken = propertyTokenizer.nextToken();
                    lastPropertyToken = !propertyTokenizer.hasMoreTokens();
                    // Include paths register every intermediate segment under its parent, so the
                    // whole chain down to the leaf is reachable; exclude paths register only the
                    // leaf.
                    if (lastPropertyToken || include) {
                        Set<String> propertiesSet = propertiesMap.get(beanProperty);
                        if (propertiesSet == null) {
                            propertiesSet = new HashSet<String>();
                            propertiesMap.put(beanProperty, propertiesSet);
                        }
                        propertiesSet.add(propertyToken);
                    }
                    if (lastPropertyToken) break;
                    // The parent key grows one segment per pass: null, then "a", then "a.b".
                    beanProperty = beanProperty != null ? beanProperty + PROPERTY_DELIMITER + propertyToken : propertyToken;
                }
            }
            // Sets are wrapped only after all paths are parsed, because the parsing loop still
            // adds to them.
            for (Map.Entry<String, Set<String>> entry : propertiesMap.entrySet()) {
                entry.setValue(Collections.unmodifiableSet(entry.getValue()));
            }
        } else {
            propertiesMap = null;
        }
        return propertiesMap;
    }

}
