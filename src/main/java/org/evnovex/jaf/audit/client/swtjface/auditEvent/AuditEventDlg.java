/*
 * Shows one audit event in a details dialog. Two side-by-side label/field panels show its context,
 * entity type, entity ref, type, creation time and user identity, and a details tab holds the
 * changes grid. Fields bind to the event through dotted property paths, so the nested manager
 * builds new events with empty entity type, context and revision objects already attached. When
 * the base dialog sets up the tab's control, initializeDetailsTabItemControl passes the grid the
 * context and entity type names plus a copied list of the event's changes.
 */
package org.evnovex.jaf.audit.client.swtjface.auditEvent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.evnovex.jaf.audit.shared.data.auditChange.AuditChangeT;
import org.evnovex.jaf.audit.shared.data.auditContext.AuditContextT;
import org.evnovex.jaf.audit.shared.data.auditEntityType.AuditEntityType;
import org.evnovex.jaf.audit.shared.data.auditEntityType.AuditEntityTypeT;
import org.evnovex.jaf.audit.shared.data.auditEvent.AuditEventT;
import org.evnovex.jaf.audit.shared.data.auditRevision.AuditRevisionT;
import org.evnovex.jaf.swtjface.dialogs.AbstractBaseEntityDetailsDlg;
import org.evnovex.jaf.swtjface.dialogs.BaseEntityManager;
import org.evnovex.jaf.swtjface.widgets.CompositeEx;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.TextEx;
import org.evnovex.jaf.swtjface.widgets.dateTimeText.DateTimeText;

public class AuditEventDlg extends AbstractBaseEntityDetailsDlg<Long, AuditEventT> {
	/**
	 * Entity manager for the dialog; it returns false from isEditableEntity for every event.
	 */
	private static class AuditEventManager extends BaseEntityManager<Long, AuditEventT> {
		public AuditEventManager() {
			super(AuditEventT.class);
		}

		@Override
		public AuditEventT newEntity() {
			// Filling in the nested objects lets paths such as "entityType.context.name" and
			// "revision.createdTimepoint" resolve on a new event rather than hitting a null link.
			AuditEventT newEntity = super.newEntity();
			AuditEntityTypeT entityType = new AuditEntityTypeT();
			entityType.setContext(new AuditContextT());
			newEntity.setEntityType(entityType);
			newEntity.setRevision(new AuditRevisionT());
			return newEntity;
		}

		@Override
		public boolean isEditableEntity(AuditEventT entity) {
			// Returns false for any event, so no event counts as editable through this manager.
			return false;
		}
	}

	public AuditEventDlg(Shell parentShell) {
		super(parentShell, AuditEventT.class, new AuditEventManager());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridData gd_container = new GridData(SWT.FILL, SWT.TOP, true, false);
		container.setLayoutData(gd_container);
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginBottom = 5;
		gridLayout.marginTop = 5;
		// Two columns hold the two inner panels side by side. marginHeight is zeroed so only the
		// explicit top and bottom margins of 5 apply.
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 0;
		container.setLayout(gridLayout);

		CompositeEx cmpComposite1 = new CompositeEx(container, SWT.NONE);
		cmpComposite1.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout gridLayout1 = new GridLayout();
		gridLayout1.marginWidth = 0;
		gridLayout1.marginHeight = 0;
		gridLayout1.horizontalSpacing = 10;
		// Each inner panel lays out label/field pairs, one pair per row.
		gridLayout1.numColumns = 2;
		cmpComposite1.setLayout(gridLayout1);

		LabelEx lblContext = new LabelEx(cmpComposite1, SWT.NONE);
		lblContext.setName("lblEntityType$context");
		lblContext.setText("Audit context");

		TextEx txtContext = new TextEx(cmpComposite1, SWT.BORDER);
		txtContext.setPropertyName("entityType.context.name");
		txtContext.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		LabelEx lblEntityType = new LabelEx(cmpComposite1, SWT.NONE);
		lblEntityType.setName("lblEntityType");
		lblEntityType.setText("Audit entity type");

		TextEx txtEntityType = new TextEx(cmpComposite1, SWT.BORDER);
		txtEntityType.setPropertyName("entityType.name");
		txtEntityType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		LabelEx lblEntityRef = new LabelEx(cmpComposite1, SWT.NONE);
		lblEntityRef.setName("lblEntityRef");
		lblEntityRef.setText("Entity ref");

		TextEx txtEntityRef = new TextEx(cmpComposite1, SWT.BORDER);
		txtEntityRef.setPropertyName("entityRef");
		txtEntityRef.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		CompositeEx cmpComposite2 = new CompositeEx(container, SWT.NONE);
		cmpComposite2.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.marginWidth = 0;
		gridLayout2.marginHeight = 0;
		gridLayout2.horizontalSpacing = 10;
		gridLayout2.numColumns = 2;
		cmpComposite2.setLayout(gridLayout2);

		LabelEx lblType = new LabelEx(cmpComposite2, SWT.NONE);
		lblType.setName("lblType");
		lblType.setText("Type");

		TextEx txtType = new TextEx(cmpComposite2, SWT.BORDER);
		txtType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtType.setPropertyName("type");

		LabelEx lblCreatedTimepoint = new LabelEx(cmpComposite2, SWT.NONE);
		lblCreatedTimepoint.setName("lblRevision$createdTimepoint");
		lblCreatedTimepoint.setText("Created timepoint");

		// Read-only date-time field bound to the revision's creation time.
		DateTimeText dttCreatedTimepoint = new DateTimeText(cmpComposite2, SWT.BORDER | SWT.READ_ONLY);
		dttCreatedTimepoint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		dttCreatedTimepoint.setPropertyName("revision.createdTimepoint");

		LabelEx lblAppUserIdentity = new LabelEx(cmpComposite2, SWT.NONE);
		lblAppUserIdentity.setName("lblRevision$appUserIdentity");
		lblAppUserIdentity.setText("AppUser identity");

		TextEx txtAppUserIdentity = new TextEx(cmpComposite2, SWT.BORDER);
		txtAppUserIdentity.setPropertyName("revision.appUserIdentity");
		txtAppUserIdentity.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		return container;
	}

	@Override
	protected void createDetailsTabItems() {
		// Registers the changes grid as the one details tab. Its control is later configured in
		// initializeDetailsTabItemControl.
		createDetailsEntitiesGridTabItem(AuditEventAuditChangesGrid.class);
	}

	@Override
	protected void initializeDetailsTabItemControl(Control control) {
		// Controls other than the changes grid are left as they are.
		if (control instanceof AuditEventAuditChangesGrid) {
			AuditEventT auditEvent = getBean();
			AuditEntityType auditEntityType = auditEvent.getEntityType();

			// Copies the event's changes into a new list, so the grid model works on its own list
			// and not the event's collection. It then passes the entity type's context name and
			// type name, which the grid needs non-null, to load the property choices for the
			// filter combo.
			List<AuditChangeT> auditChanges = new ArrayList<AuditChangeT>(auditEvent.getChanges());

			((AuditEventAuditChangesGrid) control).initialize(
					auditEntityType.getContext().getName(),
					auditEntityType.getName(),
					new AuditEventAuditChangesGrid.AuditChangesGridModel(auditChanges)
			);
		}
	}
}
