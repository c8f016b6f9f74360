package org.evnovex.jaf.audit.shared.data.auditChange;

import org.evnovex.jaf.persistence.annotation.RelationName;

/**
 * Transient counterpart of AuditChange, carrying the entity property as an id too.
 */
public class AuditChangeT extends AuditChange {
    private static final long serialVersionUID = 5620851340917365279L;

    @RelationName("entityProperty")
    private Integer entityPropertyId;

    public Integer getEntityPropertyId() {
        return entityPropertyId;
    }

    public void setEntityPropertyId(Integer entityPropertyId) {
        this.entityPropertyId = entityPropertyId;
    }
}
