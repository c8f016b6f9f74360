/*
 * Builds a header row (bold title and action tool bar), a filter panel, and a sash holding the
 * entities table and an optional right panel, then drives them from an attached EntitiesGridModel.
 * Tool items, table double-clicks, header clicks and search pattern changes all lead to
 * refreshEntities. It asks the model for rows in the order built from sortOrders, refills the
 * table, restores the selection and updates the tool items. The tool bar is rebuilt from scratch
 * when an availability flag changes or the model is attached. initialize may run once, after the
 * filter widgets exist, since binding and the filter item depend on them.
 */
package org.evnovex.jaf.swtjface.widgets.entitiesGrid;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.eclipse.core.databinding.observable.ChangeEvent;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.evnovex.jaf.persistence.DataOrder;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.ListSearchResult;
import org.evnovex.jaf.swtjface.Localizer;
import org.evnovex.jaf.swtjface.binding.ModelBinder;
import org.evnovex.jaf.swtjface.dialogs.AbstractEntityDlg;
import org.evnovex.jaf.swtjface.dialogs.ErrorMessages;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.BindableEntitiesGridColumn;

/**
 * Grid of entities: a title with a tool bar (create, view, edit, remove, refresh, filter), a filter
 * panel whose widgets are bound by property name to the model's search pattern, the table and an
 * optional right panel. Clicking a sortable column header orders the rows by it; a second click
 * reverses the order. Subclasses fill the filter panel and the columns in their constructor and
 * call {@link #initialize(EntitiesGridModel)}.
 */
public class BaseEntitiesGrid<ID extends Serializable, E extends Entity<ID>> extends EntitiesGrid<ID, E> {

	/**
	 * One order of the rows: a column and its direction.
	 */
	private static class SortOrder {
		private final BindableEntitiesGridColumn column;
		/**
		 * Starts true, so a newly clicked column always sorts ascending first.
		 */
		private boolean ascending = true;

		SortOrder(BindableEntitiesGridColumn column) {
			this.column = column;
		}
	}

	/**
	 * Used to cast the viewer's selection and to build the typed array returned by
	 * getSelectedEntities.
	 */
	private final Class<E> entityType;

	private final Label lblTitle;

	private final ToolBar tlbActions;

	private final Composite cmpFilterContent;

	private final SashForm sfrBody;

	private final EntitiesGridTable<ID, E> table;

	/**
	 * Created lazily, the first time the right panel is made available.
	 */
	private Composite cmpRightPanel;

	/**
	 * Each tool item field is null while its action is unavailable; rebuildToolBar reassigns all
	 * of them, so callers null-check before use.
	 */
	private ToolItem tliCreate;

	private ToolItem tliView;

	private ToolItem tliEdit;

	private ToolItem tliRemove;

	private ToolItem tliRefresh;

	private ToolItem tliFilter;

	/**
	 * Availability flags default to true; every setter rebuilds the tool bar so the change shows
	 * at once.
	 */
	private boolean createAvailable = true;

	private boolean viewAvailable = true;

	private boolean editAvailable = true;

	private boolean removeAvailable = true;

	private boolean refreshAvailable = true;

	private boolean filterAvailable = true;

	/**
	 * The user's choice from the filter check item, kept across tool bar rebuilds.
	 */
	private boolean filterShown = true;

	private boolean rightPanelAvailable;

	private boolean allowMultipleSorting;

	/**
	 * The first element is the primary order, the column clicked most recently; getDataOrder
	 * chains the rest after it.
	 */
	private final List<SortOrder> sortOrders = new ArrayList<SortOrder>();

	/**
	 * Null until initialize, which sets it exactly once; most actions return early or stay
	 * disabled while it is null.
	 */
	private EntitiesGridModel<ID, E> model;

	/**
	 * Exists only when the model has a search pattern, and is disposed together with the grid.
	 */
	private ModelBinder filterBinder;

	private boolean initialized;

	public BaseEntitiesGrid(Composite parent, Class<E> entityType, int style) {
		// A zero flag gives a single-selection table.
		this(parent, entityType, style, 0);
	}

	/**
	 * @param multipleSelection non-zero to let several rows be selected.
	 */
	public BaseEntitiesGrid(Composite parent, Class<E> entityType, int style, int multipleSelection) {
		super(parent, style);
		Validate.notNull(entityType);
		this.entityType = entityType;

		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 2;
		setLayout(gridLayout);

		Composite cmpHeader = new Composite(this, SWT.NONE);
		cmpHeader.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Two columns: the title grabs the spare width and pushes the tool bar to the right end.
		GridLayout headerLayout = new GridLayout(2, false);
		headerLayout.marginWidth = 0;
		headerLayout.marginHeight = 0;
		cmpHeader.setLayout(headerLayout);

		lblTitle = new Label(cmpHeader, SWT.NONE);
		lblTitle.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		tlbActions = new ToolBar(cmpHeader, SWT.FLAT | SWT.RIGHT);
		tlbActions.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

		cmpFilterContent = new Composite(this, SWT.NONE);
		cmpFilterContent.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		sfrBody = new SashForm(this, SWT.HORIZONTAL);
		sfrBody.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		table = new EntitiesGridTable<ID, E>(sfrBody, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL
				| (multipleSelection != 0 ? SWT.MULTI : SWT.SINGLE));
		// Maximizing the table hides the right panel until setRightPanelAvailable(true) clears it.
		sfrBody.setMaximizedControl(table);
		table.setSortHandler(new EntitiesGridTable.SortHandler() {
			@Override
			public void sortColumn(BindableEntitiesGridColumn column) {
				BaseEntitiesGrid.this.sortColumn(column);
			}
		});
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				selectionChanged();
			}

			// A double-click or Enter prefers editing over viewing. Either action runs only if its
			// item exists and is enabled, so the same selection and model rules as the tool bar
			// apply.
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				if (tliEdit != null && tliEdit.getEnabled()) {
					editEntity();
				} else if (tliView != null && tliView.getEnabled()) {
					viewEntity();
				}
			}
		});

		// Releases the filter bindings and detaches the model when the grid is disposed.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent event) {
				if (filterBinder != null) {
					filterBinder.dispose();
				}
				if (model != null) {
					model.detach();
				}
			}
		});

		// Built before any model exists: refresh, view, edit and remove are disabled, create is
		// disabled because there is no manageable model, and there is no filter item because the
		// panel has no children yet.
		rebuildToolBar();
	}

	public Class<E> getEntityType() {
		return entityType;
	}

	@Override
	public String getTitle() {
		return lblTitle.getText();
	}

	@Override
	public void setTitle(String title) {
		// SWT labels reject null text, so null is stored as an empty title.
		lblTitle.setText(title != null ? title : "");
	}

	@Override
	public void setCreateAvailable(boolean createAvailable) {
		this.createAvailable = createAvailable;
		rebuildToolBar();
	}

	@Override
	public void setViewAvailable(boolean viewAvailable) {
		this.viewAvailable = viewAvailable;
		rebuildToolBar();
	}

	@Override
	public void setEditAvailable(boolean editAvailable) {
		this.editAvailable = editAvailable;
		rebuildToolBar();
	}

	@Override
	public void setRemoveAvailable(boolean removeAvailable) {
		this.removeAvailable = removeAvailable;
		rebuildToolBar();
	}

	@Override
	public void setRefreshAvailable(boolean refreshAvailable) {
		this.refreshAvailable = refreshAvailable;
		rebuildToolBar();
	}

	@Override
	public void setFilterAvailable(boolean filterAvailable) {
		this.filterAvailable = filterAvailable;
		rebuildToolBar();
		// Hiding the filter item must also hide and exclude the panel itself.
		updateFilterVisibility();
	}

	@Override
	public void setAllowMultipleSorting(boolean allowMultipleSorting) {
		// Only affects later header clicks; the orders already collected stay.
		this.allowMultipleSorting = allowMultipleSorting;
	}

	/**
	 * Shows or hides the panel right of the table.
	 */
	public void setRightPanelAvailable(boolean rightPanelAvailable) {
		this.rightPanelAvailable = rightPanelAvailable;
		if (rightPanelAvailable && cmpRightPanel == null) {
			cmpRightPanel = new Composite(sfrBody, SWT.NONE);
			// Weights are set only on creation; 3:2 gives the table about 60% of the width.
			sfrBody.setWeights(new int[] { 3, 2 });
		}
		// A null maximized control shows both the table and the panel.
		sfrBody.setMaximizedControl(rightPanelAvailable ? null : table);
	}

	public boolean isRightPanelAvailable() {
		return rightPanelAvailable;
	}

	/**
	 * The composite holding the filter widgets; subclasses set its layout.
	 */
	public Composite getFilterContentComposite() {
		return cmpFilterContent;
	}

	/**
	 * The panel right of the table, <code>null</code> until {@link #setRightPanelAvailable(boolean)
	 * made available}.
	 */
	public Composite getRightPanelComposite() {
		return cmpRightPanel;
	}

	@Override
	public EntitiesGridTable<ID, E> getTable() {
		return table;
	}

	@Override
	public EntitiesGridModel<ID, E> getModel() {
		return model;
	}

	/**
	 * Tells if {@link #initialize(EntitiesGridModel)} has finished, {@link #postInitialize()}
	 * included.
	 */
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Initializes the grid with a model listing the entities through the application service and
	 * managing them in dialogs of the given type; the search pattern is a new entity.
	 */
	public void initialize(Class<E> entityType, Class<? extends AbstractEntityDlg<ID, ? extends E>> entityDlgType) {
		initialize(new BaseManagebleEntitiesGridModel<ID, E>(entityType, null, entityDlgType));
	}

	@Override
	public void initialize(EntitiesGridModel<ID, E> model) {
		Validate.notNull(model);
		// A second call fails here, before anything is rebound.
		Validate.isTrue(this.model == null, "The grid is initialized already");
		this.model = model;
		model.attach(this);
		// Without a search pattern there is nothing to bind the filter widgets to, and pattern
		// changes never trigger relisting.
		if (model.getSearchPattern() != null) {
			filterBinder = new ModelBinder(model.getSearchPatternObservables());
			filterBinder.bindControls(cmpFilterContent);
			model.getSearchPatternObservables().addChangeListener(new IChangeListener() {
				@Override
				public void handleChange(ChangeEvent event) {
					// Guards against relisting once the grid is disposed.
					if (!isDisposed()) {
						refreshEntities(null);
					}
				}
			});
		}
		// Rebuilt now that the model is attached and the filter widgets exist, so the filter item
		// can appear and create can be enabled.
		rebuildToolBar();
		updateFilterVisibility();
		refreshEntities(null);
		// postInitialize runs while isInitialized() still returns false.
		postInitialize();
		initialized = true;
	}

	/**
	 * Called once the model is attached and the entities are listed, before the grid reports
	 * itself {@link #isInitialized() initialized}.
	 */
	protected void postInitialize() {
	}

	/**
	 * Called when the selection has changed, by the user or by listing the entities again.
	 */
	protected void handleSelectionChange() {
	}

	/**
	 * Returns the observable value of a property of the model's search pattern, the one the
	 * filter widget of that property is bound to.
	 */
	public IObservableValue getModelSearchPatternObservableValue(String propertyName) {
		Validate.notNull(propertyName);
		Validate.notNull(model, "The grid is not initialized");
		// Fails for models without a search pattern, where no filter binding exists.
		Validate.notNull(model.getSearchPatternObservables(), "The model has no search pattern");
		return model.getSearchPatternObservables().observeValue(propertyName);
	}

	@Override
	public E getSelectedEntity() {
		// getFirstElement is null on an empty selection, and the cast passes null through.
		return entityType.cast(((IStructuredSelection) table.getViewer().getSelection()).getFirstElement());
	}

	@SuppressWarnings("unchecked")
	@Override
	public E[] getSelectedEntities() {
		List<?> selectedEntities = ((IStructuredSelection) table.getViewer().getSelection()).toList();
		// Array.newInstance builds a real E[] of the exact size, so the unchecked cast holds and
		// toArray fills this array.
		return selectedEntities.toArray((E[]) Array.newInstance(entityType, selectedEntities.size()));
	}

	/**
	 * Shows the error to the user.
	 */
	protected void error(Throwable throwable) {
		ErrorMessages.show(getShell(), getTitle(), throwable);
	}

	/**
	 * Lists the entities again through the model, keeping the order and selecting the entity of
	 * the given id, or else the entities selected before.
	 */
	void refreshEntities(ID currentEntityId) {
		// Nothing is listed before initialize or after disposal.
		if (model == null || isDisposed()) {
			return;
		}
		Set<ID> selectedIds = new HashSet<ID>();
		for (E selectedEntity : getSelectedEntities()) {
			selectedIds.add(selectedEntity.getEntityId());
		}
		// An explicit id replaces the earlier selection. With two rows selected and no id, both
		// are kept, but the model gets null as the current id because only a single id is passed
		// on.
		if (currentEntityId != null) {
			selectedIds.clear();
			selectedIds.add(currentEntityId);
		}
		ListSearchResult<E> listSearchResult;
		try {
			listSearchResult = model.listEntities(getDataOrder(), selectedIds.size() == 1 ? selectedIds.iterator().next() : null);
		} catch (RuntimeException exception) {
			// On failure the error is shown and the old rows and selection stay untouched.
			error(exception);
			return;
		}
		table.setEntities(listSearchResult.getItems(), listSearchResult.getFirstItemIndex());
		List<E> selectedEntities = new ArrayList<E>();
		for (E entity : listSearchResult.getItems()) {
			// Entities without an id are never reselected.
			if (entity.getEntityId() != null && selectedIds.contains(entity.getEntityId())) {
				selectedEntities.add(entity);
			}
		}
		// The true flag reveals the selection by scrolling to it.
		table.getViewer().setSelection(new StructuredSelection(selectedEntities), true);
		// Updates the tool items and notifies subclasses for the restored selection.
		selectionChanged();
	}

	/**
	 * The order of the rows after the clicked columns, the last clicked first.
	 */
	protected DataOrder getDataOrder() {
		DataOrder dataOrder = null;
		// Builds the chain from the back, so the first order ends up outermost. Example:
		// sortOrders [B desc, A asc] gives DataOrder(A, asc, null), then DataOrder(B, desc, that).
		// An empty list yields null.
		for (int i = sortOrders.size() - 1; i >= 0; i--) {
			SortOrder sortOrder = sortOrders.get(i);
			dataOrder = new DataOrder(sortOrder.column.getDataOrderPropertyName(), sortOrder.ascending, dataOrder);
		}
		return dataOrder;
	}

	private void sortColumn(BindableEntitiesGridColumn column) {
		SortOrder sortOrder = null;
		for (SortOrder order : sortOrders) {
			// Compares by identity, so only the same column object counts as the same column.
			if (order.column == column) {
				sortOrder = order;
			}
		}
		// Clicking the primary column only flips its direction.
		if (sortOrder != null && sortOrders.indexOf(sortOrder) == 0) {
			sortOrder.ascending = !sortOrder.ascending;
		} else {
			// Otherwise the column's old entry is dropped (remove(null) does nothing), and it is
			// reinserted in front as ascending. With multiple sorting, [A asc] then a click on B
			// gives [B asc, A asc], and a later click on A gives [A asc, B asc]. Without it, the
			// list holds just the clicked column.
			sortOrders.remove(sortOrder);
			if (!allowMultipleSorting) {
				sortOrders.clear();
			}
			sortOrder = new SortOrder(column);
			sortOrders.add(0, sortOrder);
		}
		// The header arrow shows only the primary order.
		table.setSortColumn(column);
		table.setSortDirection(sortOrder.ascending ? SWT.UP : SWT.DOWN);
		refreshEntities(null);
	}

	private void selectionChanged() {
		updateActions();
		handleSelectionChange();
	}

	@SuppressWarnings("unchecked")
	private BaseManagebleEntitiesGridModel<ID, E> getManagebleModel() {
		// Null for other models, which leaves create, view, edit and remove disabled.
		return model instanceof BaseManagebleEntitiesGridModel ? (BaseManagebleEntitiesGridModel<ID, E>) model : null;
	}

	private void rebuildToolBar() {
		// All items are disposed and recreated in a fixed order, so toggling one flag never
		// reorders the rest.
		for (ToolItem toolItem : tlbActions.getItems()) {
			toolItem.dispose();
		}
		tliCreate = createAvailable ? createToolItem(SWT.PUSH, "tliCreate", "Create", new Runnable() {
			@Override
			public void run() {
				createEntity();
			}
		}) : null;
		tliView = viewAvailable ? createToolItem(SWT.PUSH, "tliView", "View", new Runnable() {
			@Override
			public void run() {
				viewEntity();
			}
		}) : null;
		tliEdit = editAvailable ? createToolItem(SWT.PUSH, "tliEdit", "Edit", new Runnable() {
			@Override
			public void run() {
				editEntity();
			}
		}) : null;
		tliRemove = removeAvailable ? createToolItem(SWT.PUSH, "tliRemove", "Remove", new Runnable() {
			@Override
			public void run() {
				removeEntity();
			}
		}) : null;
		tliRefresh = refreshAvailable ? createToolItem(SWT.PUSH, "tliRefresh", "Refresh", new Runnable() {
			@Override
			public void run() {
				refreshEntities(null);
			}
		}) : null;
		// The filter item needs at least one filter widget, so before subclasses fill the panel it
		// never appears.
		tliFilter = filterAvailable && cmpFilterContent.getChildren().length != 0 ? createToolItem(SWT.CHECK, "tliFilter", "Filter", new Runnable() {
			@Override
			public void run() {
				// The check item's selection has already toggled when this runs.
				filterShown = tliFilter.getSelection();
				updateFilterVisibility();
			}
		}) : null;
		if (tliFilter != null) {
			tliFilter.setSelection(filterShown);
		}
		updateActions();
		// The header is laid out again because the tool bar's width changes with its items.
		tlbActions.getParent().layout(true);
	}

	private ToolItem createToolItem(int style, String name, String text, final Runnable action) {
		ToolItem toolItem = new ToolItem(tlbActions, style);
		// The name is stored under the same key EntitiesGrid uses for the grid's own name.
		toolItem.setData(Localizer.NAME_DATA_KEY, name);
		toolItem.setText(text);
		toolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				action.run();
			}
		});
		return toolItem;
	}

	private void updateActions() {
		BaseManagebleEntitiesGridModel<ID, E> managebleModel = getManagebleModel();
		// Exactly one selected row is needed: with none or several, or with a row lacking an id,
		// view, edit and remove are disabled.
		E selectedEntity = table.getSelectionCount() == 1 ? getSelectedEntity() : null;
		ID selectedId = selectedEntity != null ? selectedEntity.getEntityId() : null;
		if (tliCreate != null) {
			tliCreate.setEnabled(managebleModel != null);
		}
		if (tliView != null) {
			tliView.setEnabled(managebleModel != null && selectedId != null);
		}
		if (tliEdit != null) {
			tliEdit.setEnabled(managebleModel != null && selectedId != null && managebleModel.isEditableEntity(selectedId));
		}
		if (tliRemove != null) {
			tliRemove.setEnabled(managebleModel != null && selectedId != null && managebleModel.isRemoveableEntity(selectedId));
		}
		if (tliRefresh != null) {
			tliRefresh.setEnabled(model != null);
		}
	}

	private void updateFilterVisibility() {
		boolean visible = filterAvailable && filterShown && cmpFilterContent.getChildren().length != 0;
		((GridData) cmpFilterContent.getLayoutData()).exclude = !visible;
		cmpFilterContent.setVisible(visible);
		layout(true);
	}

	private void createEntity() {
		try {
			ID entityId = getManagebleModel().createEntity(getShell());
			// A null id means nothing was created, so nothing is relisted; otherwise the new
			// entity is listed and selected.
			if (entityId != null) {
				refreshEntities(entityId);
			}
		} catch (RuntimeException exception) {
			error(exception);
		}
	}

	private void viewEntity() {
		E selectedEntity = getSelectedEntity();
		if (selectedEntity != null) {
			try {
				// Viewing changes nothing, so no relisting follows.
				getManagebleModel().viewEntity(getShell(), selectedEntity.getEntityId());
			} catch (RuntimeException exception) {
				error(exception);
			}
		}
	}

	private void editEntity() {
		E selectedEntity = getSelectedEntity();
		if (selectedEntity != null) {
			try {
				// Rows are relisted only if the dialog reports the entity as saved.
				if (getManagebleModel().editEntity(getShell(), selectedEntity.getEntityId())) {
					refreshEntities(null);
				}
			} catch (RuntimeException exception) {
				error(exception);
			}
		}
	}

	private void removeEntity() {
		E selectedEntity = getSelectedEntity();
		// Nothing is removed unless the user confirms.
		if (selectedEntity != null && MessageDialog.openConfirm(getShell(), getTitle(),
				String.format("Remove '%s'?", selectedEntity.getEntityText()))) {
			try {
				if (!getManagebleModel().removeEntity(selectedEntity)) {
					MessageDialog.openWarning(getShell(), getTitle(),
							String.format("'%s' was not removed: it has been changed or removed meanwhile.", selectedEntity.getEntityText()));
				}
			} catch (RuntimeException exception) {
				error(exception);
			}
			// Relisted even after a warning or an error, so the rows show the current data.
			refreshEntities(null);
		}
	}

	/**
	 * Opens a dialog holding a grid of the given type, created through its constructor taking the
	 * parent composite and style, and initialized with the model. The dialog does not block.
	 */
	public static <ID extends Serializable, E extends Entity<ID>> EntitiesGridDlg<ID, E> open(Shell parentShell,
			Class<? extends BaseEntitiesGrid<ID, E>> entitiesGridType, EntitiesGridModel<ID, E> model) {
		// The dialog creates the grid of the given type and initializes it with the model.
		EntitiesGridDlg<ID, E> entitiesGridDlg = new EntitiesGridDlg<ID, E>(parentShell, entitiesGridType, model);
		entitiesGridDlg.open();
		return entitiesGridDlg;
	}
}
