/*
 * Lets XStream store any EnumValue as its plain value text and rebuild it by looking that text up
 * in the target enum type through EnumUtilsEx.enumOf.
 */
package org.evnovex.jaf.support.xstream.converter;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.evnovex.jaf.lang.EnumUtilsEx;
import org.evnovex.jaf.lang.EnumValue;

public class EnumValueConverter implements Converter {

    @Override
    public boolean canConvert(Class clazz) {
        return EnumValue.class.isAssignableFrom(clazz);
    }

    @Override
    public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
        // getValue must return a String here, otherwise the cast throws ClassCastException.
        writer.setValue((String) ((EnumValue) value).getValue());

    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // The required type from the context decides which enum class the text is resolved
        // against.
        return EnumUtilsEx.enumOf(context.getRequiredType(), reader.getValue());
    }
}
