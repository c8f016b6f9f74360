package org.evnovex.jaf.audit.shared.data.auditEvent;

/**
 * Search pattern for the audit events of one entity (entity type and entity ref set).
 */
public class AuditEntityTypeAuditEventPattern extends AuditEventT {
    /**
     * Adds no fields. listEntityAuditEvents reads the inherited entity type and entityRef.
     */
    private static final long serialVersionUID = 8872690152214723064L;
}
