/*
 * Shows an audit event's changes in a view-only grid, with a filter row above it. The nested model
 * keeps the changes in an in-memory list and filters them through a predicate read from an
 * AuditChangePattern search pattern. Each filter widget is bound by property name to the pattern
 * field of the same name: a property combo, two "empty value" checkboxes and two prefix text
 * fields. postInitialize disables each text field while its matching checkbox is set. Callers must
 * use initialize(context, type, model), which fills the combo from the audit service before
 * handing the model to the base grid.
 */
package org.evnovex.jaf.audit.client.swtjface.auditEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.eclipse.core.databinding.observable.ChangeEvent;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.evnovex.jaf.app.BaseClientAppContext;
import org.evnovex.jaf.audit.shared.AuditService;
import org.evnovex.jaf.audit.shared.data.auditChange.AuditChangePattern;
import org.evnovex.jaf.audit.shared.data.auditChange.AuditChangeT;
import org.evnovex.jaf.audit.shared.data.auditEntityProperty.AuditEntityPropertyT;
import org.evnovex.jaf.lang.StringUtilsEx;
import org.evnovex.jaf.swtjface.widgets.CheckBox;
import org.evnovex.jaf.swtjface.widgets.ComboEx;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.TextEx;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseEntitiesGrid;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.EntitiesList;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.EntitiesListGridModel;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.BindableEntitiesGridColumn;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.IndexEntitiesGridColumn;

public class AuditEventAuditChangesGrid extends BaseEntitiesGrid<Long, AuditChangeT> {
    /**
     * Grid model over a plain list of changes, so filtering happens on the client against the
     * loaded rows rather than through a service query.
     */
    public static class AuditChangesGridModel extends EntitiesListGridModel<Long, AuditChangeT> {
        public AuditChangesGridModel() {
            this(new ArrayList<AuditChangeT>());
        }

        public AuditChangesGridModel(List<AuditChangeT> auditChanges) {
            // The initial search pattern is an AuditChangePattern whose entity property is a new
            // AuditEntityPropertyT instead of null, and the predicate casts the pattern to that
            // type.
            super(new EntitiesList<Long, AuditChangeT>(AuditChangeT.class, auditChanges), createInitialPattern());
        }

        private static AuditChangeT createInitialPattern() {
            AuditChangePattern initialPattern = new AuditChangePattern();
            initialPattern.setEntityProperty(new AuditEntityPropertyT());
            return initialPattern;
        }

        @Override
        protected Predicate getPredicate() {
            return new Predicate() {
                public boolean evaluate(Object object) {
                    AuditChangeT auditChange = (AuditChangeT) object;
                    AuditChangePattern searchPattern = (AuditChangePattern) getPattern();
                    boolean searchResult = true;

                    Integer entityPropertyId = searchPattern.getEntityPropertyId();
                    // A null property id in the pattern means no property filter. Otherwise ids
                    // must be equal, and a row with a null id never matches a set id.
                    if (entityPropertyId != null && !entityPropertyId.equals(auditChange.getEntityPropertyId())) {
                        searchResult = false;
                    }

                    String oldValue = auditChange.getOldValue();
                    // When "empty old value" is off, the row fails only if the pattern text is
                    // non-empty and the row's old value does not start with it, ignoring case. For
                    // example, pattern "ab" keeps "ABC" and drops "xab". When the box is on, the
                    // typed text is ignored and only rows with a null or empty old value pass.
                    if (!searchPattern.isEmptyOldValue() ?
                            !StringUtils.isEmpty(searchPattern.getOldValue()) && !StringUtilsEx.startsWithIgnoreCase(oldValue, searchPattern.getOldValue()) :
                            !StringUtils.isEmpty(oldValue)) {
                        searchResult = false;
                    }

                    String newValue = auditChange.getNewValue();
                    // Same rule as for the old value, applied to the new value with its own
                    // checkbox and text.
                    if (!searchPattern.isEmptyNewValue() ?
                            !StringUtils.isEmpty(searchPattern.getNewValue()) && !StringUtilsEx.startsWithIgnoreCase(newValue, searchPattern.getNewValue()) :
                            !StringUtils.isEmpty(newValue)) {
                        searchResult = false;
                    }

                    return searchResult;
                }
            };
        }
    }

    /**
     * Kept as fields so the listeners in postInitialize can enable or disable them.
     */
    private final TextEx txtOldValue;
    private final TextEx txtNewValue;
    private final ComboEx cmbEntityProperty;

    public AuditEventAuditChangesGrid(Composite parent, int style) {
        super(parent, AuditChangeT.class, style);
        setName("engAuditEventAuditChanges");
        setTitle("Audit event audit changes");

        // Every row action is switched off, so the grid only displays and filters the changes it
        // is given.
        setCreateAvailable(false);
        setViewAvailable(false);
        setEditAvailable(false);
        setRemoveAvailable(false);
        setRefreshAvailable(false);

        GridLayout gl_engAuditEventAuditChangesFilter = new GridLayout();
        gl_engAuditEventAuditChangesFilter.horizontalSpacing = 10;
        // Eight columns match the eight filter widgets created below: label, combo, checkbox,
        // label, text, checkbox, label, text. With that count the whole filter sits on one row.
        gl_engAuditEventAuditChangesFilter.numColumns = 8;
        getFilterContentComposite().setLayout(gl_engAuditEventAuditChangesFilter);

        LabelEx lblEntityProperty = new LabelEx(getFilterContentComposite(), SWT.NONE);
        lblEntityProperty.setName("lblEntityProperty");
        lblEntityProperty.setText("Entity property");

        cmbEntityProperty = new ComboEx(getFilterContentComposite(), SWT.READ_ONLY | SWT.TOP);
        // The combo shows each element's "name" and writes the chosen element's "id" into the
        // pattern's entityPropertyId.
        cmbEntityProperty.setPropertyName("entityPropertyId");
        cmbEntityProperty.setIdentityPropertyName("id");
        cmbEntityProperty.setLabelPropertyName("name");
        // A null first entry lets the user pick no property, which leaves the id null so the
        // predicate skips the property check. The real properties are appended after it in
        // initialize.
        cmbEntityProperty.getElementsList().add(null);

        CheckBox chbEmptyOldValue = new CheckBox(getFilterContentComposite(), SWT.NONE);
        chbEmptyOldValue.setName("chbEmptyOldValue");
        chbEmptyOldValue.setText("Empty old value");
        chbEmptyOldValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        // Binds the checkbox to the pattern's emptyOldValue flag, which switches the predicate
        // from prefix matching to requiring an empty old value.
        chbEmptyOldValue.setPropertyName("emptyOldValue");

        LabelEx lblOldValue = new LabelEx(getFilterContentComposite(), SWT.NONE);
        lblOldValue.setText("Old value");
        lblOldValue.setName("lblOldValue");

        txtOldValue = new TextEx(getFilterContentComposite(), SWT.BORDER | SWT.SEARCH);
        txtOldValue.setPropertyName("oldValue");
        txtOldValue.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, false, false));

        CheckBox chbEmptyNewValue = new CheckBox(getFilterContentComposite(), SWT.NONE);
        chbEmptyNewValue.setName("chbEmptyNewValue");
        chbEmptyNewValue.setText("Empty new value");
        chbEmptyNewValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        chbEmptyNewValue.setPropertyName("emptyNewValue");

        LabelEx lblNewValue = new LabelEx(getFilterContentComposite(), SWT.NONE);
        lblNewValue.setText("New value");
        lblNewValue.setName("lblNewValue");

        txtNewValue = new TextEx(getFilterContentComposite(), SWT.BORDER | SWT.SEARCH);
        txtNewValue.setPropertyName("newValue");
        txtNewValue.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, false, false));

        // Row-number column, not bound to any property of the change.
        IndexEntitiesGridColumn tbcAuditEventAuditChangeIndex = new IndexEntitiesGridColumn(getTable(), SWT.NONE);
        tbcAuditEventAuditChangeIndex.setWidth(100);
        tbcAuditEventAuditChangeIndex.setText("#");

        BindableEntitiesGridColumn tbcAuditEventAuditChangeEntityProperty = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
        // Nested path, read through each change's entityProperty object.
        tbcAuditEventAuditChangeEntityProperty.setPropertyName("entityProperty.name");
        tbcAuditEventAuditChangeEntityProperty.setName("tbcEntityProperty");
        tbcAuditEventAuditChangeEntityProperty.setWidth(100);
        tbcAuditEventAuditChangeEntityProperty.setText("Entity property");

        BindableEntitiesGridColumn tbcAuditEventAuditChangeOldValue = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
        tbcAuditEventAuditChangeOldValue.setPropertyName("oldValue");
        tbcAuditEventAuditChangeOldValue.setName("tbcOldValue");
        tbcAuditEventAuditChangeOldValue.setWidth(100);
        tbcAuditEventAuditChangeOldValue.setText("Old value");

        BindableEntitiesGridColumn tbcAuditEventAuditChangeNewValue = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
        tbcAuditEventAuditChangeNewValue.setPropertyName("newValue");
        tbcAuditEventAuditChangeNewValue.setName("tbcNewValue");
        tbcAuditEventAuditChangeNewValue.setWidth(100);
        tbcAuditEventAuditChangeNewValue.setText("New value");
    }

    @Override
    protected void postInitialize() {
        getModelSearchPatternObservableValue("emptyOldValue").addChangeListener(new IChangeListener() {
            @Override
            public void handleChange(ChangeEvent changeEvent) {
                txtOldValue.setEnabled(!((AuditChangePattern) getModel().getSearchPattern()).isEmptyOldValue());
            }
        });
        getModelSearchPatternObservableValue("emptyNewValue").addChangeListener(new IChangeListener() {
            @Override
            public void handleChange(ChangeEvent changeEvent) {
                txtNewValue.setEnabled(!((AuditChangePattern) getModel().getSearchPattern()).isEmptyNewValue());
            }
        });
    }

    /**
     * Both names must be non-null; Validate throws IllegalArgumentException otherwise. The current
     * app service is cast to AuditService to fetch the properties of the given entity type. They
     * are appended after the null entry, and only then is the model passed to the base initialize.
     */
    public void initialize(String auditContextName, String auditEntityTypeName, AuditChangesGridModel model) {
        Validate.notNull(auditContextName);
        Validate.notNull(auditEntityTypeName);

        List<AuditEntityPropertyT> auditEntityProperties =
                ((AuditService) BaseClientAppContext.getCurrentAppService()).
                        findEntityTypeAuditEntityProperties(auditContextName, auditEntityTypeName);
        cmbEntityProperty.getElementsList().addAll(auditEntityProperties);

        initialize(model);
    }

    /**
     * Gives outside code access to the property combo.
     */
    public ComboEx getCmbEntityProperty() {
        return cmbEntityProperty;
    }
}
