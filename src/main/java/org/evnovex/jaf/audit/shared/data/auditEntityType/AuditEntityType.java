/*
 * Persistent audited entity type, tied to one audit context and named by the entity class's fully
 * qualified name. AuditEntityTypeT is its transient form and adds the context id.
 */
package org.evnovex.jaf.audit.shared.data.auditEntityType;

import org.evnovex.jaf.audit.shared.data.auditContext.AuditContext;
import org.evnovex.jaf.persistence.AbstractEntityInteger;
import org.evnovex.jaf.persistence.annotation.TransientType;

/**
 * Audited entity type of a context; the name holds the entity class's fully qualified name.
 */
@TransientType(AuditEntityTypeT.class)
public class AuditEntityType extends AbstractEntityInteger {
    private static final long serialVersionUID = 4787460398321652035L;

    private Integer id;
    /**
     * AuditService finds types by context name, so a type is always reached through this context.
     */
    private AuditContext context;
    /**
     * Holds a class name such as org.evnovex.jaf.example.product.ProductT.
     */
    private String name;

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public AuditContext getContext() {
        return context;
    }

    public void setContext(AuditContext context) {
        this.context = context;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
