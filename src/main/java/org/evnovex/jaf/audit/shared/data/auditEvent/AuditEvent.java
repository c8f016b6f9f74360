package org.evnovex.jaf.audit.shared.data.auditEvent;

import java.util.ArrayList;
import java.util.List;

import org.evnovex.jaf.audit.shared.data.auditChange.AuditChange;
import org.evnovex.jaf.audit.shared.data.auditEntityType.AuditEntityType;
import org.evnovex.jaf.audit.shared.data.auditRevision.AuditRevision;
import org.evnovex.jaf.persistence.AbstractEntityLong;
import org.evnovex.jaf.persistence.annotation.TransientType;

/**
 * Audit event: one insert, update or delete of one entity (entityRef is its id as a string) in a
 * revision, with the changes of its audited properties.
 */
@TransientType(AuditEventT.class)
public class AuditEvent extends AbstractEntityLong {
    private static final long serialVersionUID = 1190263470523516843L;

    /**
     * The listings restrict on this type only when the pattern sets one.
     */
    public static enum TypeEnum {
        INSERTED,
        UPDATED,
        DELETED
    }

    private Long id;
    private AuditRevision revision;
    private AuditEntityType entityType;
    private TypeEnum type;
    /**
     * The entity listing matches this string exactly, so it must have the same form as when it was
     * recorded.
     */
    private String entityRef;
    /**
     * Final and live: changes are added through getChanges(), the list is never replaced.
     */
    private final List<AuditChange> changes = new ArrayList<AuditChange>();

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public AuditRevision getRevision() {
        return revision;
    }

    public void setRevision(AuditRevision revision) {
        this.revision = revision;
    }

    public AuditEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(AuditEntityType entityType) {
        this.entityType = entityType;
    }

    public TypeEnum getType() {
        return type;
    }

    public void setType(TypeEnum type) {
        this.type = type;
    }

    public String getEntityRef() {
        return entityRef;
    }

    public void setEntityRef(String entityRef) {
        this.entityRef = entityRef;
    }

    /**
     * Returns the mutable backing list itself, typed as the caller needs it (a transient event
     * holds AuditChangeT copies).
     */
    @SuppressWarnings("unchecked")
    public <C extends AuditChange> List<C> getChanges() {
        // The cast is unchecked. A plain AuditChange added through an AuditChangeT view goes in,
        // and the failure surfaces only when that element is read as AuditChangeT.
        return (List<C>) changes;
    }
}
