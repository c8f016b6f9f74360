/*
 * Persistent audited property, linked to the entity type it belongs to and named by its bean
 * property. AuditEntityPropertyT is declared as its transient form and adds the entity type id.
 */
package org.evnovex.jaf.audit.shared.data.auditEntityProperty;

import org.evnovex.jaf.audit.shared.data.auditEntityType.AuditEntityType;
import org.evnovex.jaf.persistence.AbstractEntityInteger;
import org.evnovex.jaf.persistence.annotation.TransientType;

/**
 * Audited property of an entity type; the name is the bean property name.
 */
@TransientType(AuditEntityPropertyT.class)
public class AuditEntityProperty extends AbstractEntityInteger {
    private static final long serialVersionUID = 2306718359872418804L;

    /**
     * Integer key, as AbstractEntityInteger requires, while events and changes use Long keys.
     */
    private Integer id;
    /**
     * Owning type; AuditService lists properties by context name plus type name.
     */
    private AuditEntityType entityType;
    private String name;

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public AuditEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(AuditEntityType entityType) {
        this.entityType = entityType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
