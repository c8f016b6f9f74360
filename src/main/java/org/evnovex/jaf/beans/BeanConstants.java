/*
 * Shared delimiter characters: a dot separating property names and brackets enclosing an index.
 */
package org.evnovex.jaf.beans;

public interface BeanConstants {
    public static final char PROPERTY_NAME_DELIMITER = '.';

    public static final char INDEXED_PROPERTY_LEFT_BRACKET = '[';
    public static final char INDEXED_PROPERTY_RIGHT_BRACKET = ']';
}
