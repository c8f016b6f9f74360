/*
 * Shows entities in a table with a check box per row and keeps the checks in step with a model
 * property holding a collection of entity ids. initialize supplies the entities, and showEntities
 * sorts a copy of them and fills the table. updateChecks sets each row's check from the id
 * collection; it runs after the table is filled, when binding, after each model change and on
 * updateTarget. A check by the user goes to checkItem, which either undoes it or adds the id to or
 * removes it from the collection. Sorting happens here, in memory, whenever a column header asks
 * for it.
 */
package org.evnovex.jaf.swtjface.widgets.entitiesChoice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;
import org.evnovex.jaf.lang.StringResources;
import org.evnovex.jaf.persistence.DataOrder;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.swtjface.Localizer;
import org.evnovex.jaf.swtjface.binding.BeanPropertyObservableValue;
import org.evnovex.jaf.swtjface.binding.BindableControl;
import org.evnovex.jaf.swtjface.binding.ModelBinder;
import org.evnovex.jaf.swtjface.binding.ModelBinding;
import org.evnovex.jaf.swtjface.widgets.Titled;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.EntitiesGridItemDecorator;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.EntitiesGridTable;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.BindableEntitiesGridColumn;

/**
 * Titled table of entities with a check box per row: the checked rows are the entities whose ids
 * are in the collection the model property holds. Only entities the acceptance predicate accepts
 * can be checked or unchecked, and none when the model is not editable.
 */
public class EntitiesChoice<ID extends Serializable, E extends Entity<ID>> extends Composite implements Titled, BindableControl {

	private final Class<E> entityType;

	private final Label lblTitle;

	private final EntitiesGridTable<ID, E> table;

	private String propertyName;

	private Predicate entityAcceptancePredicate;

	private List<E> entities = new ArrayList<E>();

	private StringResources stringResources;

	private BeanPropertyObservableValue value;

	private boolean editable = true;

	private BindableEntitiesGridColumn sortColumn;

	private boolean sortAscending;

	public EntitiesChoice(Composite parent, Class<E> entityType, int style) {
		super(parent, style);
		Validate.notNull(entityType);
		this.entityType = entityType;
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		lblTitle = new Label(this, SWT.NONE);
		lblTitle.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// SWT.CHECK gives each row a check box; toggling it arrives as a selection event whose
		// detail is SWT.CHECK.
		table = new EntitiesGridTable<ID, E>(this, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Plain row selections have no CHECK detail and are ignored.
				if (event.detail == SWT.CHECK) {
					checkItem((TableItem) event.item);
				}
			}
		});
		table.setSortHandler(new EntitiesGridTable.SortHandler() {
			@Override
			public void sortColumn(BindableEntitiesGridColumn column) {
				// A new column starts ascending, and another click on the same column flips the
				// direction: on the first click on column A the column differs, so ascending is
				// true; on the next click the column is the same, so it becomes false.
				sortAscending = column != sortColumn || !sortAscending;
				sortColumn = column;
				table.setSortColumn(column);
				table.setSortDirection(sortAscending ? SWT.UP : SWT.DOWN);
				showEntities();
			}
		});
	}

	public Class<E> getEntityType() {
		return entityType;
	}

	public String getName() {
		return (String) getData(Localizer.NAME_DATA_KEY);
	}

	public void setName(String name) {
		setData(Localizer.NAME_DATA_KEY, name);
	}

	@Override
	public String getTitle() {
		return lblTitle.getText();
	}

	@Override
	public void setTitle(String title) {
		// SWT's Label refuses a null text, so null shows as empty.
		lblTitle.setText(title != null ? title : "");
	}

	public String getPropertyName() {
		return propertyName;
	}

	/**
	 * Names the model property holding the collection of the chosen entities' ids.
	 */
	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public Predicate getEntityAcceptancePredicate() {
		return entityAcceptancePredicate;
	}

	/**
	 * Sets the predicate an entity must match to be checked or unchecked; <code>null</code>
	 * accepts all.
	 */
	public void setEntityAcceptancePredicate(Predicate entityAcceptancePredicate) {
		this.entityAcceptancePredicate = entityAcceptancePredicate;
	}

	public void setItemDecorator(EntitiesGridItemDecorator itemDecorator) {
		table.setItemDecorator(itemDecorator);
		// The checks are set again after the decorator changes.
		updateChecks();
	}

	public EntitiesGridTable<ID, E> getTable() {
		return table;
	}

	public StringResources getStringResources() {
		return stringResources;
	}

	/**
	 * Shows the entities to choose from.
	 */
	public void initialize(Class<E> entityType, List<E> entities, StringResources stringResources) {
		// The type must equal the one given to the constructor.
		Validate.isTrue(this.entityType.equals(entityType));
		Validate.notNull(entities);
		// A copy, so later changes to the caller's list do not change the rows.
		this.entities = new ArrayList<E>(entities);
		this.stringResources = stringResources;
		showEntities();
	}

	/**
	 * The entities whose ids the model holds.
	 */
	@SuppressWarnings("unchecked")
	public List<E> getChosenEntities() {
		List<E> chosenEntities = new ArrayList<E>();
		// Gives the entities in initialize order, not in table order. The list is empty when
		// nothing is bound or the model's collection is null.
		Collection<ID> ids = value != null ? (Collection<ID>) value.getValue() : null;
		for (E entity : entities) {
			if (ids != null && ids.contains(entity.getEntityId())) {
				chosenEntities.add(entity);
			}
		}
		return chosenEntities;
	}

	private void showEntities() {
		List<E> shownEntities = new ArrayList<E>(entities);
		if (sortColumn != null) {
			// Sorts a copy so that entities keeps its initialize order; each sort starts from that
			// order.
			Collections.sort(shownEntities, new DataOrder(sortColumn.getDataOrderPropertyName(), sortAscending).<E> toComparator());
		}
		table.setEntities(shownEntities, 0);
		// The rows were rebuilt, so their checks are set again from the model.
		updateChecks();
	}

	@SuppressWarnings("unchecked")
	private void updateChecks() {
		Collection<ID> ids = value != null ? (Collection<ID>) value.getValue() : null;
		for (TableItem tableItem : table.getItems()) {
			E entity = (E) tableItem.getData();
			// A row without entity data stays unchecked.
			tableItem.setChecked(entity != null && ids != null && ids.contains(entity.getEntityId()));
		}
	}

	@SuppressWarnings("unchecked")
	private void checkItem(TableItem tableItem) {
		E entity = (E) tableItem.getData();
		boolean checked = tableItem.getChecked();
		// SWT has already toggled the check when the event arrives, so a refused change is undone
		// by setting the opposite. A change is refused when nothing is bound, the model is not
		// editable, the row has no entity or the predicate rejects the entity.
		if (value == null || !editable || entity == null || (entityAcceptancePredicate != null && !entityAcceptancePredicate.evaluate(entity))) {
			tableItem.setChecked(!checked);
			return;
		}
		Collection<ID> ids = (Collection<ID>) value.getValue();
		if (ids == null) {
			// With no collection yet, an insertion-ordered set is created and set through the
			// property, so ids keep the order in which they were checked. Unchecking at this point
			// stores an empty set.
			ids = new LinkedHashSet<ID>();
			if (checked) {
				ids.add(entity.getEntityId());
			}
			value.setValue(ids);
		} else {
			// The collection is changed in place: such properties often have no setter.
			if (checked) {
				ids.add(entity.getEntityId());
			} else {
				ids.remove(entity.getEntityId());
			}
			// The property still holds the same collection, so listeners are told of the change
			// explicitly; the value listener then runs updateChecks.
			value.fireChange();
		}
	}

	@Override
	public ModelBinding bindModel(ModelBinder binder) {
		if (StringUtils.isEmpty(propertyName)) {
			return null;
		}
		value = binder.observeValue(propertyName);
		final IValueChangeListener valueChangeListener = new IValueChangeListener() {
			@Override
			public void handleValueChange(ValueChangeEvent event) {
				// Model changes can arrive after the widget is disposed, when its items can no
				// longer be touched.
				if (!isDisposed()) {
					updateChecks();
				}
			}
		};
		value.addValueChangeListener(valueChangeListener);
		updateChecks();
		return new ModelBinding() {
			@Override
			public void updateTarget() {
				updateChecks();
			}

			@Override
			public String validate() {
				// No validation is made for the chosen ids.
				return null;
			}

			@Override
			public void setEditable(boolean editable) {
				// Only checkItem reads this flag; the table stays enabled, so a check while not
				// editable is undone.
				EntitiesChoice.this.editable = editable;
			}

			@Override
			public void dispose() {
				// Only the listener is removed; updateChecks and getChosenEntities still read the
				// observed value.
				value.removeValueChangeListener(valueChangeListener);
			}
		};
	}
}
