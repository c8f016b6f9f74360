package org.evnovex.jaf.audit.shared.data.auditEntityProperty;

import org.evnovex.jaf.persistence.annotation.RelationName;

/**
 * Transient counterpart of AuditEntityProperty, carrying the entity type as an id too.
 */
public class AuditEntityPropertyT extends AuditEntityProperty {
    private static final long serialVersionUID = 7519938711404271953L;

    @RelationName("entityType")
    private Integer entityTypeId;

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(Integer entityTypeId) {
        this.entityTypeId = entityTypeId;
    }
}
