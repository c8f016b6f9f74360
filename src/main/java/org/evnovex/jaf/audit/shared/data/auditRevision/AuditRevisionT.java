package org.evnovex.jaf.audit.shared.data.auditRevision;

/**
 * Transient counterpart of AuditRevision with no added state.
 */
public class AuditRevisionT extends AuditRevision {
    /**
     * Construction still sets both created fields through the AuditRevision constructor.
     */
    private static final long serialVersionUID = 3981427565060418272L;
}
