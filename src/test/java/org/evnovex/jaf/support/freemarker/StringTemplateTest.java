/*
 * Checks StringTemplate, built from an inline string and a FreeMarker configuration: it renders a
 * map as the data model, and it reports both parse errors and runtime errors as a RuntimeException
 * that wraps FreeMarker's own exception.
 */
package org.evnovex.jaf.support.freemarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

import freemarker.template.Configuration;

public class StringTemplateTest {

    private final Configuration cfg = new Configuration(Configuration.VERSION_2_3_32);

    @Test
    public void processesRootMap() {
        // The list runs over 1..2, so two "!" follow the name.
        StringTemplate template = StringTemplate.create("t", "Hello ${name}<#list 1..2 as i>!</#list>", cfg);
        assertEquals("Hello Ann!!", template.process(Collections.singletonMap("name", "Ann")));
    }

    @Test
    public void badTemplatesFailWithPositionOrInstructionStack() {
        try {
            // The unclosed ${x on the second line fails as early as create. The cause's message
            // must end with that position.
            StringTemplate.create("t", "a\n  ${x", cfg);
            fail();
        } catch (RuntimeException exception) {
            assertTrue(exception.getCause().getMessage(), exception.getCause().getMessage().endsWith(" [2, 5]"));
        }
        try {
            // This template parses, and fails only when process finds no "missing" in the empty
            // model.
            StringTemplate.create("t", "a ${missing}", cfg).process(Collections.emptyMap());
            fail();
        } catch (RuntimeException exception) {
            String message = exception.getCause().getMessage();
            assertTrue(message, message.contains("missing") && message.contains("\n") && message.contains("${missing}"));
        }
    }
}
