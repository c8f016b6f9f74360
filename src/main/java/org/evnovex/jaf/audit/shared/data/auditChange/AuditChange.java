/*
 * Persistent record of one property change inside an audit event: it links back to its event and
 * to the audited property, and keeps the old and new values as strings. AuditChangeT is named as
 * its transient form, which also carries the property id.
 */
package org.evnovex.jaf.audit.shared.data.auditChange;

import org.evnovex.jaf.audit.shared.data.auditEntityProperty.AuditEntityProperty;
import org.evnovex.jaf.audit.shared.data.auditEvent.AuditEvent;
import org.evnovex.jaf.persistence.AbstractEntityLong;
import org.evnovex.jaf.persistence.annotation.TransientType;

/**
 * Audit change: the old and new value (as strings) of one property in one audit event.
 */
@TransientType(AuditChangeT.class)
public class AuditChange extends AbstractEntityLong {
    private static final long serialVersionUID = -7357829416207160305L;

    private Long id;
    private AuditEvent event;
    private AuditEntityProperty entityProperty;
    /**
     * Values are stored in the string form that AuditUtils.getEntityStringPropertyValue gives, so
     * a null property value is kept as null rather than as text.
     */
    private String oldValue;
    /**
     * An entity-valued property is stored as its id's string, and a collection as a list such as
     * "[1, 2]".
     */
    private String newValue;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public AuditEvent getEvent() {
        return event;
    }

    public void setEvent(AuditEvent event) {
        this.event = event;
    }

    public AuditEntityProperty getEntityProperty() {
        return entityProperty;
    }

    public void setEntityProperty(AuditEntityProperty entityProperty) {
        this.entityProperty = entityProperty;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }
}
