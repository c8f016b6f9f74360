package org.evnovex.jaf.swtjface.dialogs;

import java.io.Serializable;

import org.eclipse.swt.widgets.Shell;
import org.evnovex.jaf.persistence.Entity;

/**
 * Shows the audit history of one entity. Entity dialogs offer it through an "Audit" button once
 * one is set by {@link AbstractEntityDlg#setEntityAuditViewer(EntityAuditViewer)}.
 */
public interface EntityAuditViewer {

	/**
	 * Shows the audit history of the entity of the type (the persistent entity type) and id.
	 */
	void viewEntityAudit(Shell parentShell, Class<? extends Entity<? extends Serializable>> entityType, Serializable entityId);
}
