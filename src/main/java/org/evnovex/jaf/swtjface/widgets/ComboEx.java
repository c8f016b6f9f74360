/*
 * Keeps a combo's items in step with an observable list of elements and, once bound, with one
 * model property. Any change to the elements list rebuilds every item text through refreshItems.
 * After the rebuild, the binding reselects the model's value if there is one; otherwise the
 * previous selection is restored by value. The binding works in both directions: a user selection
 * writes the chosen element's value to the model, and a model change selects the matching element.
 * Elements are matched by getElementValue, so when two elements have equal values the first one in
 * the list wins.
 */
package org.evnovex.jaf.swtjface.widgets;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.eclipse.core.databinding.observable.list.IListChangeListener;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.ListChangeEvent;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.evnovex.jaf.lang.LogicUtils;
import org.evnovex.jaf.swtjface.binding.BeanPropertyObservableValue;
import org.evnovex.jaf.swtjface.binding.BindableControl;
import org.evnovex.jaf.swtjface.binding.ModelBinder;
import org.evnovex.jaf.swtjface.binding.ModelBinding;
import org.evnovex.jaf.swtjface.binding.PropertyPaths;
import org.evnovex.jaf.swtjface.binding.Realms;
import org.evnovex.jaf.swtjface.binding.ValueConverter;

/**
 * Combo choosing one of its elements, which may include <code>null</code> (shown empty). An element
 * is shown by its label property, or formatted itself. The chosen element's identity property, or
 * the element itself, is bound to the model property; the list of elements may change at any
 * time.
 */
public class ComboEx extends Combo implements BindableControl {

	private final IObservableList elementsList;

	private String propertyName;

	private String identityPropertyName;

	private String labelPropertyName;

	private String[] validations;

	private ComboBinding binding;

	public ComboEx(Composite parent, int style) {
		super(parent, style);
		// The list lives in the binding realm, so its elements must be changed from that realm;
		// each change fires the listener below.
		elementsList = new WritableList(Realms.getRealm(), new ArrayList<Object>(), null);
		elementsList.addListChangeListener(new IListChangeListener() {
			@Override
			public void handleListChange(ListChangeEvent event) {
				// Every change, however small, rebuilds all the item texts and the selection.
				refreshItems();
			}
		});
	}

	@Override
	protected void checkSubclass() {
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getIdentityPropertyName() {
		return identityPropertyName;
	}

	public void setIdentityPropertyName(String identityPropertyName) {
		this.identityPropertyName = identityPropertyName;
	}

	public String getLabelPropertyName() {
		return labelPropertyName;
	}

	public void setLabelPropertyName(String labelPropertyName) {
		this.labelPropertyName = labelPropertyName;
		// Rebuilds at once so the items show the new label property.
		refreshItems();
	}

	public String[] getValidations() {
		return validations;
	}

	public void setValidations(String[] validations) {
		this.validations = validations;
	}

	/**
	 * The elements to choose from; changes show at once.
	 */
	public IObservableList getElementsList() {
		return elementsList;
	}

	/**
	 * Replaces the elements.
	 */
	@SuppressWarnings("unchecked")
	public void setElements(Object[] elements) {
		// Clearing and then adding fires two list changes, so the items are rebuilt twice, and the
		// list is empty in between.
		Validate.notNull(elements);
		elementsList.clear();
		elementsList.addAll(Arrays.asList(elements));
	}

	/**
	 * The chosen element, <code>null</code> also when none is chosen.
	 */
	public Object getSelectedElement() {
		// Item indices equal list indices because refreshItems builds the items in list order.
		int selectionIndex = getSelectionIndex();
		return selectionIndex != -1 ? elementsList.get(selectionIndex) : null;
	}

	/**
	 * The value an element stands for in the model: its identity property, or itself.
	 */
	protected Object getElementValue(Object element) {
		// With identity property "id", an element whose id is 7 stands for 7; a null element
		// stands for a null model value.
		return element != null && !StringUtils.isEmpty(identityPropertyName) ? PropertyPaths.getValue(element, identityPropertyName) : element;
	}

	/**
	 * The text an element is shown by.
	 */
	protected String getElementText(Object element) {
		if (element == null) {
			return "";
		}
		// A null element shows as an empty item; otherwise the label property's value, or the
		// element itself, is formatted.
		return ValueConverter.format(!StringUtils.isEmpty(labelPropertyName) ? PropertyPaths.getValue(element, labelPropertyName) : element, null);
	}

	private void refreshItems() {
		// List changes can still arrive after the widget is disposed, and SWT calls on a disposed
		// widget throw.
		if (isDisposed()) {
			return;
		}
		int selectionIndex = getSelectionIndex();
		// The selected value is read before setItems replaces the items and loses the selection.
		// The size check covers an index left over from the old items, e.g. index 3 after the list
		// was cleared to size 0, which gives null.
		Object selectedValue = selectionIndex != -1 && selectionIndex < elementsList.size() ? getElementValue(elementsList.get(selectionIndex)) : null;
		String[] items = new String[elementsList.size()];
		for (int i = 0; i != items.length; i++) {
			items[i] = getElementText(elementsList.get(i));
		}
		setItems(items);
		// When bound, the model value decides the selection. Unbound, the old selection is
		// restored by value: an element that moved from index 2 to 0 stays selected, and one that
		// is gone gives -1.
		if (binding != null) {
			binding.updateTarget();
		} else if (selectionIndex != -1) {
			select(indexOfValue(selectedValue));
		}
	}

	private int indexOfValue(Object value) {
		for (int i = 0; i != elementsList.size(); i++) {
			// A linear scan that returns the first element with an equal value.
			if (LogicUtils.areEqual(getElementValue(elementsList.get(i)), value)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public ModelBinding bindModel(ModelBinder binder) {
		// Without a property name nothing is bound and null is returned.
		if (StringUtils.isEmpty(propertyName)) {
			return null;
		}
		// Once this field is set, refreshItems hands the selection to the binding.
		binding = new ComboBinding(binder.observeValue(propertyName));
		return binding;
	}

	/**
	 * Binds the chosen element to the model property.
	 */
	private class ComboBinding extends SelectionAdapter implements ModelBinding, IValueChangeListener {

		private final BeanPropertyObservableValue value;

		private boolean updating;

		public ComboBinding(BeanPropertyObservableValue value) {
			this.value = value;
			value.addValueChangeListener(this);
			addSelectionListener(this);
			// Shows the model's current value as soon as the binding exists.
			updateTarget();
		}

		@Override
		public void updateTarget() {
			if (isDisposed()) {
				return;
			}
			// A model value that no element stands for, such as one not yet in the list, leaves
			// the combo with nothing selected.
			int index = indexOfValue(value.getValue());
			if (index != -1) {
				select(index);
			} else {
				deselectAll();
			}
		}

		@Override
		public void widgetSelected(SelectionEvent event) {
			// The flag keeps handleValueChange from reselecting while the model is written from
			// the combo; finally clears the flag even if setValue throws.
			updating = true;
			try {
				value.setValue(getElementValue(getSelectedElement()));
			} finally {
				updating = false;
			}
		}

		@Override
		public void handleValueChange(ValueChangeEvent event) {
			if (!updating) {
				updateTarget();
			}
		}

		@Override
		public String validate() {
			// Checks the model's value, not the text shown in the combo.
			return ModelBinder.validateValue(ComboEx.this, propertyName, value.getValue(), validations);
		}

		@Override
		public void setEditable(boolean editable) {
			// Only ever disables the combo; passing true leaves it as it is.
			if (!editable && !isDisposed()) {
				setEnabled(false);
			}
		}

		@Override
		public void dispose() {
			value.removeValueChangeListener(this);
			// The selection listener can only be removed while the widget lives.
			if (!isDisposed()) {
				removeSelectionListener(this);
			}
			// Without a binding, refreshItems goes back to restoring the selection by value.
			binding = null;
		}
	}
}
