package org.evnovex.jaf.audit.shared.data.auditContext;

/**
 * Transient counterpart of AuditContext with no added state.
 */
public class AuditContextT extends AuditContext {
    private static final long serialVersionUID = 6046372893102758214L;
}
