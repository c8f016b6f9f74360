package org.evnovex.jaf.audit.shared.data.auditEvent;

import org.evnovex.jaf.persistence.annotation.RelationName;

/**
 * Transient counterpart of AuditEvent, carrying the entity type as an id too.
 */
public class AuditEventT extends AuditEvent {
    private static final long serialVersionUID = -4409283760173519742L;

    @RelationName("entityType")
    private Integer entityTypeId;

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(Integer entityTypeId) {
        this.entityTypeId = entityTypeId;
    }
}
