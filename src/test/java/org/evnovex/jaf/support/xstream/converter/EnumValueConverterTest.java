/*
 * Round-trips FileType through XStream with EnumValueConverter. JPEG is written as its value "JPG"
 * rather than its constant name, is read back from that value, and the constant name is rejected
 * on reading.
 */
package org.evnovex.jaf.support.xstream.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.evnovex.jaf.io.FileType;
import org.junit.Test;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;

public class EnumValueConverterTest {

    @Test
    public void writesValueAndReadsItBack() {
        XStream xstream = new XStream();
        xstream.registerConverter(new EnumValueConverter());
        xstream.alias("type", FileType.class);

        assertEquals("<type>JPG</type>", xstream.toXML(FileType.JPEG));
        assertEquals(FileType.JPEG, xstream.fromXML("<type>JPG</type>"));
        try {
            // "JPEG" is the constant's name, not its value, so reading fails. XStream wraps the
            // converter's IllegalArgumentException in a ConversionException.
            xstream.fromXML("<type>JPEG</type>");
            fail();
        } catch (ConversionException expected) {
            assertEquals(IllegalArgumentException.class, expected.getCause().getClass());
        }
    }
}
