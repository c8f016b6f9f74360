/*
 * Builds an SWT grid of audit events for one audit context, with a filter row above the table and
 * the create, edit and remove actions switched off. The constructor first lays out filter widgets
 * bound by property path to the model's pattern object, then adds the table columns. Only outside
 * design time does it load the entity type choices from the audit service and initialize the grid
 * with the private model. That model seeds the pattern with the context name and names the service
 * listing method that the base model uses.
 */
package org.evnovex.jaf.audit.client.swtjface.auditEvent;

import java.beans.Beans;
import java.util.List;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.evnovex.jaf.app.BaseClientAppContext;
import org.evnovex.jaf.audit.shared.AuditService;
import org.evnovex.jaf.audit.shared.data.auditContext.AuditContextT;
import org.evnovex.jaf.audit.shared.data.auditEntityType.AuditEntityTypeT;
import org.evnovex.jaf.audit.shared.data.auditEvent.AuditEvent;
import org.evnovex.jaf.audit.shared.data.auditEvent.AuditEventT;
import org.evnovex.jaf.audit.shared.data.auditRevision.AuditRevisionPattern;
import org.evnovex.jaf.lang.ArrayUtilsEx;
import org.evnovex.jaf.swtjface.widgets.ComboEx;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.TextEx;
import org.evnovex.jaf.swtjface.widgets.dateTimePeriod.DateTimePeriod;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseEntitiesGrid;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseManagebleEntitiesGridModel;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.BindableEntitiesGridColumn;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.IndexEntitiesGridColumn;

public class AuditEventsGrid extends BaseEntitiesGrid<Long, AuditEventT> {

    /**
     * Model behind the grid; besides the entity class and seed pattern it passes AuditEventDlg to
     * the manageable base model.
     */
    private static class AuditEventsGridModel extends BaseManagebleEntitiesGridModel<Long, AuditEventT> {

        public AuditEventsGridModel(final String auditContextName) {
            super(AuditEventT.class, createInitialPattern(auditContextName), AuditEventDlg.class);
        }

        /**
         * Builds the filter pattern the grid starts from. Only the context name is set, nested as
         * entityType.context.name, so the entity type itself is left open. The empty
         * AuditRevisionPattern gives the revision.* filter bindings (created date period, app user
         * identity) a non-null object to bind to.
         */
        private static AuditEventT createInitialPattern(final String auditContextName) {
            AuditEventT initialPattern = new AuditEventT();
            AuditEntityTypeT auditEntityType = new AuditEntityTypeT();
            AuditContextT auditContext = new AuditContextT();
            auditContext.setName(auditContextName);
            auditEntityType.setContext(auditContext);
            initialPattern.setEntityType(auditEntityType);
            initialPattern.setRevision(new AuditRevisionPattern());
            return initialPattern;
        }

        @Override
        protected String getListEntitiesMethodName() {
            // The returned string must match the listing method's name exactly; because it is a
            // plain string, a rename of that method is not caught when compiling.
            return "listContextAuditEvents";
        }

    }

    /**
     * Uses the context named DEFAULT, the same name EntityAuditViewerImpl uses for its shared
     * instance.
     */
    public AuditEventsGrid(final Composite parent, final int style) {
        this(parent, style, "DEFAULT");
    }

    public AuditEventsGrid(final Composite parent, final int style, final String auditContextName) {
        super(parent, AuditEventT.class, style);
        setTitle("Audit events");
        // View is the only one of the four actions not switched off in this constructor.
        setCreateAvailable(false);
        setEditAvailable(false);
        setRemoveAvailable(false);

        GridLayout gl_auditEntityTypeAuditEventsFilter = new GridLayout();
        gl_auditEntityTypeAuditEventsFilter.horizontalSpacing = 10;
        // Ten columns fit the five label and field pairs that follow, so the whole filter sits on
        // one row.
        gl_auditEntityTypeAuditEventsFilter.numColumns = 10;
        getFilterContentComposite().setLayout(gl_auditEntityTypeAuditEventsFilter);

        LabelEx lblEntityType = new LabelEx(getFilterContentComposite(), SWT.NONE);
        lblEntityType.setName("lblEntityType");
        lblEntityType.setText("Entity type");

        ComboEx cmbEntityType = new ComboEx(getFilterContentComposite(), SWT.READ_ONLY | SWT.TOP);
        // The combo writes the id property of the chosen AuditEntityTypeT into the pattern's
        // entityTypeId and shows each element's name.
        cmbEntityType.setPropertyName("entityTypeId");
        cmbEntityType.setIdentityPropertyName("id");
        cmbEntityType.setLabelPropertyName("name");

        // Beans.isDesignTime() is true inside a visual GUI builder; the service lookup is skipped
        // there so the widget can be drawn without a running application.
        if (!Beans.isDesignTime()) {
            final IObservableList elementsList = cmbEntityType.getElementsList();
            // A null first entry comes ahead of the service results, giving the combo a choice
            // other than a real entity type.
            elementsList.add(null);
            // The cast requires the current app service to implement AuditService; if it does not,
            // a ClassCastException stops construction. Only types of the given context are listed,
            // matching the context fixed in the model's pattern.
            final List<AuditEntityTypeT> auditEntityTypes =
                    ((AuditService) BaseClientAppContext.getCurrentAppService())
                            .findContextAuditEntityTypes(auditContextName);
            elementsList.addAll(auditEntityTypes);
        }

        LabelEx lblEntityRef = new LabelEx(getFilterContentComposite(), SWT.NONE);
        lblEntityRef.setText("Entity ref");
        lblEntityRef.setName("lblEntityRef");

        TextEx txtEntityRef = new TextEx(getFilterContentComposite(), SWT.BORDER | SWT.SEARCH);
        txtEntityRef.setPropertyName("entityRef");
        GridData gd_txtEntityRef = new GridData(SWT.FILL, SWT.DEFAULT, false, false);
        txtEntityRef.setLayoutData(gd_txtEntityRef);

        LabelEx lblType = new LabelEx(getFilterContentComposite(), SWT.NONE);
        lblType.setName("lblType");
        lblType.setText("Type");

        ComboEx cmbType = new ComboEx(getFilterContentComposite(), SWT.READ_ONLY | SWT.TOP);
        cmbType.setPropertyName("type");
        // Binds straight to the event's type property, so the chosen TypeEnum constant itself goes
        // into the pattern.
        cmbType.setElements(ArrayUtilsEx.expand(AuditEvent.TypeEnum.values(), null, 0));

        LabelEx lblCreatedDate = new LabelEx(getFilterContentComposite(), SWT.NONE);
        lblCreatedDate.setText("Created date");
        lblCreatedDate.setName("lblRevision$createdDate");

        DateTimePeriod dtpCreatedDate = new DateTimePeriod(getFilterContentComposite(), SWT.BORDER | SWT.SEARCH);
        // The period writes two bounds into the nested revision pattern rather than a single
        // value, and is shown in day/month/year form.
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

        // Columns bind by property path on each AuditEventT row; paths such as entityType.name and
        // revision.appUserIdentity walk the nested objects.
        IndexEntitiesGridColumn tbcIndex = new IndexEntitiesGridColumn(getTable(), SWT.NONE);
        tbcIndex.setResizable(false);
        tbcIndex.setWidth(100);
        tbcIndex.setText("#");
        tbcIndex.setName("tbcIndex");

        BindableEntitiesGridColumn tbcEntityType = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
        tbcEntityType.setName("tbcEntityType");
        tbcEntityType.setWidth(200);
        tbcEntityType.setText("Audit entity type");
        tbcEntityType.setPropertyName("entityType.name");

        BindableEntitiesGridColumn tbcEntityRef = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
        tbcEntityRef.setName("tbcEntityRef");
        tbcEntityRef.setWidth(100);
        tbcEntityRef.setText("Entity ref");
        tbcEntityRef.setPropertyName("entityRef");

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
        // Unlike the date-only filter, this column also shows hours and minutes.
        tbcOccuredTimepoint.setFormatPattern("dd/MM/yyyy HH:mm");

        BindableEntitiesGridColumn tbcAppUserIdentity = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
        tbcAppUserIdentity.setName("tbcRevision$appUserIdentity");
        tbcAppUserIdentity.setWidth(100);
        tbcAppUserIdentity.setText("App user identity");
        tbcAppUserIdentity.setPropertyName("revision.appUserIdentity");

        // Initialization comes last, after all filter widgets and columns exist, and is skipped at
        // design time like the service lookup above.
        if (!Beans.isDesignTime()) {
            initialize(new AuditEventsGridModel(auditContextName));
        }
    }

}
