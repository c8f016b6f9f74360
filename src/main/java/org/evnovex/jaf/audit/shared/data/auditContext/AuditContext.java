package org.evnovex.jaf.audit.shared.data.auditContext;

import org.evnovex.jaf.persistence.AbstractEntityInteger;
import org.evnovex.jaf.persistence.annotation.TransientType;

/**
 * Audit context: a named space of audited entity types (e.g. "DEFAULT"). Contexts are not created
 * by the auditor; they must already exist.
 */
@TransientType(AuditContextT.class)
public class AuditContext extends AbstractEntityInteger {
    private static final long serialVersionUID = -3215870244931760618L;

    private Integer id;
    /**
     * The audit queries match this name exactly when they look up types, properties and events.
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
