/*
 * Parses a FreeMarker template from an in-memory string, keeps that source text, and renders the
 * template straight to a String. The static create factories check their arguments and parse
 * through the Template constructor, rethrowing any failure unchecked, with parse errors carrying
 * their line and column. The process overloads fill in null for a missing wrapper or root node and
 * all reach the four-argument Template.process with a StringWriter, rethrowing template errors
 * unchecked with the FTL instruction stack appended.
 */
package org.evnovex.jaf.support.freemarker;

import freemarker.core.ParseException;
import freemarker.template.Configuration;
import freemarker.template.ObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateNodeModel;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.commons.lang.Validate;

public class StringTemplate extends Template {

    /**
     * Source text exactly as given to create, returned unchanged by getTemplate.
     */
    private final String template;

    /**
     * Private so instances come only from create; parsing happens in the super constructor, which
     * is where a ParseException would arise.
     */
    private StringTemplate(String name, String template, Configuration cfg, String encoding) throws IOException {
        super(name, new StringReader(template), cfg, encoding);
        this.template = template;
    }

    public String getTemplate() {
        return template;
    }

    public static StringTemplate create(String name, String template, Configuration cfg) {
        Validate.notNull(name);
        Validate.notNull(template);
        Validate.notNull(cfg);

        // Passes a null encoding; the four-argument overload repeats the same null checks.
        return create(name, template, cfg, null);
    }

    public static StringTemplate create(String name, String template, Configuration cfg, String encoding) {
        Validate.notNull(name);
        Validate.notNull(template);
        Validate.notNull(cfg);

        try {
            return new StringTemplate(name, template, cfg, encoding);
        } catch (Exception ex) {
            if (ex instanceof ParseException) {
                ParseException pex = (ParseException) ex;
                ex = new Exception(String.format("%s [%d, %d]", pex.getMessage(), pex.getLineNumber(), pex.getColumnNumber()));
            }
            throw new RuntimeException(ex);
        }
    }

    public String process(Object rootMap) {
        // The cast picks this class's three-argument overload; a bare null could also match
        // Template.process(Object, Writer, ObjectWrapper).
        return process(rootMap, (ObjectWrapper) null, null);
    }

    public String process(Object rootMap, ObjectWrapper wrapper) {
        return process(rootMap, wrapper, null);
    }

    public String process(Object rootMap, ObjectWrapper wrapper, TemplateNodeModel rootNode) {
        StringWriter stringWritter = new StringWriter();
        try {
            process(rootMap, stringWritter, wrapper, rootNode);
        } catch (Exception ex) {
            if (ex instanceof TemplateException) {
                TemplateException texc = (TemplateException) ex;
                // Puts the FreeMarker message first, then a newline, then the FTL instruction
                // stack showing where rendering failed.
                ex = new Exception(String.format("%s\n%s", texc.getMessage(), texc.getFTLInstructionStack()));
            }
            throw new RuntimeException(ex);
        }
        return stringWritter.toString();
    }
}
