package org.evnovex.jaf.audit.shared;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.evnovex.jaf.persistence.Entity;

/**
 * Audit helpers shared by the server (which records values) and the client (which looks them up),
 * so both sides render a value the same way.
 */
public final class AuditUtils {

    private AuditUtils() {}

    /**
     * Gets the string form under which a property value (or an entity id) is audited: null gives
     * null, an entity gives its id, a collection or an array gives the list of its elements'
     * strings (e.g. "[1, 2]"), an enum gives its name, anything else its toString().
     *
     * @param value property value
     * @return string form of the value
     */
    public static String getEntityStringPropertyValue(Object value) {
        // Null stays null rather than the text "null", so an absent value differs from a stored
        // string.
        if (value == null) {
            return null;
        }
        if (value instanceof Entity) {
            Serializable entityId = ((Entity<?>) value).getEntityId();
            // An entity without an id gives null. The id itself is rendered by these same rules.
            return entityId != null ? getEntityStringPropertyValue(entityId) : null;
        }
        // Elements are rendered recursively, so entities inside a collection appear as their ids.
        // A null element shows as null inside the list, e.g. "[1, null]".
        if (value instanceof Collection) {
            List<String> elementValues = new ArrayList<String>();
            for (Object element : (Collection<?>) value) {
                elementValues.add(getEntityStringPropertyValue(element));
            }
            return elementValues.toString();
        }
        // Arrays go through reflection because primitive arrays such as int[] are not Object[]. An
        // empty array gives "[]".
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            List<String> elementValues = new ArrayList<String>(length);
            for (int i = 0; i != length; i++) {
                elementValues.add(getEntityStringPropertyValue(Array.get(value, i)));
            }
            return elementValues.toString();
        }
        // name() is used rather than toString(), so an enum that overrides toString() is still
        // recorded by its constant name.
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value.toString();
    }
}
