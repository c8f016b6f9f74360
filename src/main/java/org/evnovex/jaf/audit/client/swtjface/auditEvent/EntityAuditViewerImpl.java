/*
 * Implements EntityAuditViewer by opening EntityAuditEventsGrid for the requested entity within
 * one fixed audit context.
 */
package org.evnovex.jaf.audit.client.swtjface.auditEvent;

import java.io.Serializable;

import org.apache.commons.lang.Validate;
import org.eclipse.swt.widgets.Shell;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.swtjface.dialogs.EntityAuditViewer;

public class EntityAuditViewerImpl implements EntityAuditViewer {

    /**
     * Shared viewer for the DEFAULT context, the same context name that AuditEventsGrid's
     * two-argument constructor uses.
     */
    public static final EntityAuditViewer DEFAULT_ENTITY_AUDIT_VIEWER =
            new EntityAuditViewerImpl("DEFAULT");

    private final String auditContextName;

    public EntityAuditViewerImpl(final String auditContextName) {
        this.auditContextName = auditContextName;
        // A null name throws IllegalArgumentException here, so no instance is returned with a null
        // context.
        Validate.notNull(auditContextName);
    }

    public String getAuditContextName() {
        return auditContextName;
    }

    @Override
    public void viewEntityAudit(
            Shell parentShell, Class<? extends Entity<? extends Serializable>> entityType, Serializable entityId) {
        EntityAuditEventsGrid.open(parentShell, auditContextName, entityType, entityId);
    }

}
