/*
 * Lets an enum constant expose a serializable value, which EnumUtilsEx.enumOf matches with equals
 * to find the constant.
 */
package org.evnovex.jaf.lang;

import java.io.Serializable;

public interface EnumValue<T extends Serializable>
{
    public T getValue();
}
