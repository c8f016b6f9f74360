/*
 * Shows the audit events of a single entity in a dialog, with the changes of the selected event
 * listed in a right-hand panel. The static open method builds a model whose pattern fixes the
 * context, the entity type name and the entity ref, and passes it, with this class, to another
 * open overload. After the grid initializes with that model, postInitialize reads the context and
 * type names back from it to set up the changes grid. Each later selection change refills that
 * grid's list from the selected event. The constructor only builds the filter row, columns and
 * right panel, so the grid needs a model of this exact type before it is usable.
 */
package org.evnovex.jaf.audit.client.swtjface.auditEvent;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.evnovex.jaf.audit.shared.AuditUtils;
import org.evnovex.jaf.audit.shared.data.auditChange.AuditChangeT;
import org.evnovex.jaf.audit.shared.data.auditContext.AuditContextT;
import org.evnovex.jaf.audit.shared.data.auditEntityType.AuditEntityTypeT;
import org.evnovex.jaf.audit.shared.data.auditEvent.AuditEntityTypeAuditEventPattern;
import org.evnovex.jaf.audit.shared.data.auditEvent.AuditEvent;
import org.evnovex.jaf.audit.shared.data.auditEvent.AuditEventT;
import org.evnovex.jaf.audit.shared.data.auditRevision.AuditRevisionPattern;
import org.evnovex.jaf.lang.ArrayUtilsEx;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.PersistenceUtils;
import org.evnovex.jaf.swtjface.widgets.ComboEx;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.TextEx;
import org.evnovex.jaf.swtjface.widgets.dateTimePeriod.DateTimePeriod;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseEntitiesGrid;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseEntitiesGridModel;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.EntitiesGridDlg;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.EntitiesListGridModel;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.BindableEntitiesGridColumn;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.IndexEntitiesGridColumn;

public class EntityAuditEventsGrid extends BaseEntitiesGrid<Long, AuditEventT> {

    /**
     * Child grid in the right panel; it is built in the constructor but only given a model in
     * postInitialize.
     */
    private final AuditEventAuditChangesGrid engAuditEventAuditChanges;

    /**
     * Non-manageable model holding the fixed entity key; it keeps the context and type names
     * because the changes grid needs them after initialization.
     */
    private static class AuditEntityTypeAuditEventsGridModel extends BaseEntitiesGridModel<Long, AuditEventT> {

        private final String auditContextName;
        private final String auditEntityTypeName;

        public AuditEntityTypeAuditEventsGridModel(
                final String auditContextName, final String auditEntityTypeName, final String entityRef) {
            super(AuditEventT.class, createInitialPattern(auditContextName, auditEntityTypeName, entityRef));
            this.auditContextName = auditContextName;
            this.auditEntityTypeName = auditEntityTypeName;
        }

        public String getAuditContextName() {
            return auditContextName;
        }

        public String getAuditEntityTypeName() {
            return auditEntityTypeName;
        }

        /**
         * Each of the three values is required: Validate.notNull throws IllegalArgumentException
         * on null before any pattern is built. Unlike the context-wide grid, the pattern is an
         * AuditEntityTypeAuditEventPattern and fixes the type name and entity ref as well as the
         * context, so only one entity's events match.
         */
        private static AuditEventT createInitialPattern(
                final String auditContextName, final String auditEntityTypeName, final String entityRef) {
            Validate.notNull(auditContextName);
            Validate.notNull(auditEntityTypeName);
            Validate.notNull(entityRef);
            AuditEventT initialPattern = new AuditEntityTypeAuditEventPattern();
            AuditContextT auditContext = new AuditContextT();
            auditContext.setName(auditContextName);
            AuditEntityTypeT auditEntityType = new AuditEntityTypeT();
            auditEntityType.setContext(auditContext);
            auditEntityType.setName(auditEntityTypeName);
            initialPattern.setEntityType(auditEntityType);
            initialPattern.setEntityRef(entityRef);
            // The empty revision pattern gives the revision.* filter bindings a non-null target.
            initialPattern.setRevision(new AuditRevisionPattern());
            return initialPattern;
        }

        @Override
        protected String getListEntitiesMethodName() {
            // Must match the name of the service listing method exactly; the string is not checked
            // when compiling.
            return "listEntityAuditEvents";
        }

    }

    public EntityAuditEventsGrid(final Composite parent, final int style) {
        super(parent, AuditEventT.class, style);
        setTitle("Entity audit events");
        setCreateAvailable(false);
        // All four actions, view included, are switched off, and the right panel is turned on to
        // hold the changes grid.
        setViewAvailable(false);
        setEditAvailable(false);
        setRemoveAvailable(false);
        setRightPanelAvailable(true);

        // filter panel initialization
        GridLayout gl_auditEntityTypeAuditEventsFilter = new GridLayout();
        gl_auditEntityTypeAuditEventsFilter.horizontalSpacing = 10;
        // Six columns fit the three label and field pairs, keeping the filter on one row.
        gl_auditEntityTypeAuditEventsFilter.numColumns = 6;
        getFilterContentComposite().setLayout(gl_auditEntityTypeAuditEventsFilter);

        LabelEx lblType = new LabelEx(getFilterContentComposite(), SWT.NONE);
        lblType.setName("lblType");
        lblType.setText("Type");

        ComboEx cmbType = new ComboEx(getFilterContentComposite(), SWT.READ_ONLY | SWT.TOP);
        cmbType.setPropertyName("type");
        // Same type and created-date filters as the context-wide grid; entity type and entity ref
        // have no widgets here because the model's pattern already fixes them.
        cmbType.setElements(ArrayUtilsEx.expand(AuditEvent.TypeEnum.values(), null, 0));

        LabelEx lblCreatedDate = new LabelEx(getFilterContentComposite(), SWT.NONE);
        lblCreatedDate.setText("Created date");
        lblCreatedDate.setName("lblRevision$createdDate");

        DateTimePeriod dtpCreatedDate = new DateTimePeriod(getFilterContentComposite(), SWT.BORDER | SWT.SEARCH);
        dtpCreatedDate.setFromPropertyName("revision.fromCreatedDate");
        dtpCreatedDate.setTillPropertyName("revision.tillCreatedDate");
        dtpCreatedDate.setFormatPattern("dd/MM/yyyy");

        LabelEx lblAppUserIdentity = new LabelEx(getFilterContentComposite(), SWT.NONE);
        lblAppUserIdentity.setText("App user identity");
        lblAppUserIdentity.setName("lblRevision$appUserIdentity");

        TextEx txtAppUserIdentity = new TextEx(getFilterContentComposite(), SWT.BORDER | SWT.SEARCH);
        txtAppUserIdentity.setPropertyName("revision.appUserIdentity");
        GridData gd_txtAppUserIdentity = new GridData(SWT.FILL, SWT.DEFAULT, false, false);
        txtAppUserIdentity.setLayoutData(gd_txtAppUserIdentity);

        // grid initialization
        IndexEntitiesGridColumn tbcIndex = new IndexEntitiesGridColumn(getTable(), SWT.NONE);
        tbcIndex.setResizable(false);
        tbcIndex.setWidth(100);
        tbcIndex.setText("#");
        tbcIndex.setName("tbcIndex");

        BindableEntitiesGridColumn tbcType = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
        tbcType.setName("tbcType");
        tbcType.setWidth(100);
        tbcType.setText("Type");
        tbcType.setPropertyName("type");

        BindableEntitiesGridColumn tbcOccuredTimepoint = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
        tbcOccuredTimepoint.setName("tbcRevision$createdTimepoint");
        tbcOccuredTimepoint.setWidth(200);
        tbcOccuredTimepoint.setText("Created");
        tbcOccuredTimepoint.setPropertyName("revision.createdTimepoint");
        tbcOccuredTimepoint.setFormatPattern("dd/MM/yyyy HH:mm");

        BindableEntitiesGridColumn tbcAppUserIdentity = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
        tbcAppUserIdentity.setName("tbcRevision$appUserIdentity");
        tbcAppUserIdentity.setWidth(100);
        tbcAppUserIdentity.setText("App user identity");
        tbcAppUserIdentity.setPropertyName("revision.appUserIdentity");

        // right panel initialization
        Composite rightPanelComposite = getRightPanelComposite();
        // Zero margins and spacing let the changes grid fill the panel edge to edge.
        GridLayout gl_rightPanelComposite = new GridLayout();
        gl_rightPanelComposite.verticalSpacing = 0;
        gl_rightPanelComposite.marginWidth = 0;
        gl_rightPanelComposite.marginHeight = 0;
        gl_rightPanelComposite.horizontalSpacing = 0;
        rightPanelComposite.setLayout(gl_rightPanelComposite);

        engAuditEventAuditChanges = new AuditEventAuditChangesGrid(rightPanelComposite, SWT.NONE);
        GridData gd_engAuditEventAuditChanges = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The changes grid grabs all spare space in both directions and asks for 400 pixels of
        // width.
        gd_engAuditEventAuditChanges.widthHint = 400;
        engAuditEventAuditChanges.setLayoutData(gd_engAuditEventAuditChanges);

    }

    @Override
    protected void postInitialize() {
        // The cast throws ClassCastException unless the grid was initialized with an
        // AuditEntityTypeAuditEventsGridModel, as open does.
        AuditEntityTypeAuditEventsGridModel model = (AuditEntityTypeAuditEventsGridModel) getModel();
        String auditContextName = model.getAuditContextName();
        String auditEntityTypeName = model.getAuditEntityTypeName();
        AuditEventAuditChangesGrid.AuditChangesGridModel auditChangesGridModel =
                new AuditEventAuditChangesGrid.AuditChangesGridModel();
        // The changes grid is initialized here rather than in the constructor because the context
        // and type names only arrive with the model; the refresh then fills it for whatever event
        // is already selected.
        engAuditEventAuditChanges.initialize(auditContextName, auditEntityTypeName, auditChangesGridModel);
        refreshAuditEventAuditChanges();
    }

    @Override
    protected void handleSelectionChange() {
        // Selection changes before initialization are ignored, since the changes grid has no model
        // until postInitialize.
        if (isInitialized()) {
            refreshAuditEventAuditChanges();
        }
    }

    private void refreshAuditEventAuditChanges() {
        // The list backing the changes grid's model is changed in place, so the displayed rows
        // follow it without a new model.
        List<AuditChangeT> auditEventAuditChanges =
                ((EntitiesListGridModel) engAuditEventAuditChanges.getModel())
                        .getEntitiesList().getList();
        // Clearing first makes each refresh a replacement rather than an addition: moving from an
        // event with 3 changes to one with 2 shows 2 rows, and with no selection the panel is
        // empty. A selected event whose getChanges returned null would make addAll throw.
        auditEventAuditChanges.clear();
        AuditEventT selectedEntity = getSelectedEntity();
        if (selectedEntity != null) {
            auditEventAuditChanges.addAll(selectedEntity.getChanges());
        }
        // Focus goes back to the events table after the panel is refilled.
        getTable().forceFocus();
    }

    /**
     * Opens the audit dialog for one entity. The entity type is matched by the fully qualified
     * name of its persistent class (a transient T class stands for it), and the id is turned to a
     * string with AuditUtils so it compares with the stored entity ref. All of the context, type
     * and id must be non-null.
     */
    public static void open(
            Shell parentShell,
            final String auditContextName,
            final Class<? extends Entity<? extends Serializable>> entityType,
            final Serializable entityId) {
        Validate.notNull(auditContextName);
        Validate.notNull(entityType);
        Validate.notNull(entityId);
        EntitiesGridDlg<Long, AuditEventT> entitiesGridDlg =
                open(
                        parentShell,
                        EntityAuditEventsGrid.class,
                        new AuditEntityTypeAuditEventsGridModel(
                                auditContextName,
                                PersistenceUtils.getEntityType(entityType).getName(),
                                AuditUtils.getEntityStringPropertyValue(entityId)));
        // parentShell is dereferenced here, so it must be non-null. The dialog's shell is checked
        // for null and disposal because the dialog may already be gone when the open call returns.
        if (!parentShell.isDisposed()) {
            Shell shell = entitiesGridDlg.getShell();
            if (shell != null && !shell.isDisposed()) {
                // The title message gets the parent shell's text as its first argument and, as its
                // second, the raw entity id rather than the AuditUtils string.
                shell.setText(entitiesGridDlg.getStringResources().formatMessage(
                        "@form.entityAuditEventsGrid.text.title",
                        new Object[] { parentShell.getText(), entityId }));
            }
        }
    }

}
