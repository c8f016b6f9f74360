package org.evnovex.jaf.audit.shared.data.auditEntityType;

import org.evnovex.jaf.persistence.annotation.RelationName;

/**
 * Transient counterpart of AuditEntityType, carrying the context as an id too.
 */
public class AuditEntityTypeT extends AuditEntityType {
    private static final long serialVersionUID = -1744316090958338247L;

    @RelationName("context")
    private Integer contextId;

    public Integer getContextId() {
        return contextId;
    }

    public void setContextId(Integer contextId) {
        this.contextId = contextId;
    }
}
