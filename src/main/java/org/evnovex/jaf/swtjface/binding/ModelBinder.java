package org.evnovex.jaf.swtjface.binding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.evnovex.jaf.swtjface.widgets.CheckBox;
import org.evnovex.jaf.swtjface.widgets.TextEx;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.EntitiesGrid;

/**
 * Binds the widgets of a control tree that have a property name to the properties of one model
 * object: {@link TextEx} texts, {@link CheckBox} selections and every {@link BindableControl}.
 * Entity grids inside the tree are left alone, they bind their own filters.
 */
public class ModelBinder {

	/**
	 * Validation name: the value must not be empty.
	 */
	public static final String REQUIRED_VALIDATION = "required";

	private final ModelObservables observables;

	/**
	 * Kept in binding order, and validate reports the first error in this order.
	 */
	private final List<ModelBinding> bindings = new ArrayList<ModelBinding>();

	private boolean editable = true;

	public ModelBinder(ModelObservables observables) {
		Validate.notNull(observables);
		this.observables = observables;
	}

	public ModelObservables getObservables() {
		return observables;
	}

	/**
	 * Returns the shared observable value of the model property path.
	 */
	public BeanPropertyObservableValue observeValue(String propertyPath) {
		return observables.observeValue(propertyPath);
	}

	/**
	 * Binds the control and its descendants.
	 */
	public void bindControls(Control control) {
		Validate.notNull(control);
		ModelBinding binding = null;
		// Tested in this order. A control that is bindable and also a composite binds itself, and
		// its children are not walked.
		if (control instanceof BindableControl) {
			binding = ((BindableControl) control).bindModel(this);
		} else if (control instanceof TextEx) {
			String propertyName = ((TextEx) control).getPropertyName();
			if (!StringUtils.isEmpty(propertyName)) {
				// TextEx bindings use no format pattern.
				binding = new TextBinding((TextEx) control, propertyName, null, ((TextEx) control).getValidations(), observeValue(propertyName));
			}
		} else if (control instanceof CheckBox) {
			String propertyName = ((CheckBox) control).getPropertyName();
			if (!StringUtils.isEmpty(propertyName)) {
				binding = new CheckBoxBinding((CheckBox) control, observeValue(propertyName));
			}
		} else if (control instanceof Composite && !(control instanceof EntitiesGrid)) {
			for (Control child : ((Composite) control).getChildren()) {
				bindControls(child);
			}
		}
		if (binding != null) {
			// Bindings made after the binder became read-only start read-only as well.
			if (!editable) {
				binding.setEditable(false);
			}
			bindings.add(binding);
		}
	}

	/**
	 * Shows the model values in all bound widgets.
	 */
	public void updateTargets() {
		for (ModelBinding binding : bindings) {
			binding.updateTarget();
		}
	}

	/**
	 * Checks all bound widgets.
	 * 
	 * @return the first error message, or <code>null</code> if all input is valid.
	 */
	public String validate() {
		for (ModelBinding binding : bindings) {
			String message = binding.validate();
			if (message != null) {
				return message;
			}
		}
		return null;
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * Makes all bound widgets, and those bound later, accept input or not.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		for (ModelBinding binding : bindings) {
			binding.setEditable(editable);
		}
	}

	public void dispose() {
		for (ModelBinding binding : bindings) {
			binding.dispose();
		}
		// After dispose, updateTargets, validate and setEditable act on no binding.
		bindings.clear();
	}

	/**
	 * Checks a value against the named validations.
	 * 
	 * @return an error message naming the field of the control, or <code>null</code>.
	 */
	public static String validateValue(Control control, String propertyName, Object value, String[] validations) {
		// Only the required validation is checked, and other names are ignored. Empty means null,
		// a blank string, for example "   ", or an empty collection.
		if (validations != null && ArrayUtils.contains(validations, REQUIRED_VALIDATION)
				&& (value == null || (value instanceof String && StringUtils.isBlank((String) value))
						|| (value instanceof Collection && ((Collection<?>) value).isEmpty()))) {
			return String.format("'%s' is required.", getFieldTitle(control, propertyName));
		}
		return null;
	}

	/**
	 * Returns the text of the label in front of the control (or in front of its parent), else the
	 * property name.
	 */
	public static String getFieldTitle(Control control, String propertyName) {
		Control fieldControl = control;
		// At most two levels are looked at: the control, then its parent, for example a text
		// inside a small composite that follows its label.
		for (int level = 0; level != 2 && fieldControl.getParent() != null; level++) {
			Control[] siblings = fieldControl.getParent().getChildren();
			int index = ArrayUtils.indexOf(siblings, fieldControl);
			if (index > 0 && siblings[index - 1] instanceof Label && !StringUtils.isBlank(((Label) siblings[index - 1]).getText())) {
				// A label " Name: " gives the title "Name". Spaces are trimmed before the trailing
				// colon is removed.
				return StringUtils.removeEnd(((Label) siblings[index - 1]).getText().trim(), ":");
			}
			fieldControl = fieldControl.getParent();
		}
		return propertyName;
	}

	/**
	 * Binds the bindings together, leaving out <code>null</code> ones.
	 * 
	 * @return the joint binding, or <code>null</code> if there is none.
	 */
	public static ModelBinding join(ModelBinding... bindings) {
		final List<ModelBinding> joinedBindings = new ArrayList<ModelBinding>();
		for (ModelBinding binding : bindings) {
			if (binding != null) {
				joinedBindings.add(binding);
			}
		}
		// Null when nothing was joined, so a BindableControl can return the result as it is.
		return joinedBindings.isEmpty() ? null : new ModelBinding() {
			@Override
			public void updateTarget() {
				for (ModelBinding binding : joinedBindings) {
					binding.updateTarget();
				}
			}

			@Override
			public String validate() {
				for (ModelBinding binding : joinedBindings) {
					String message = binding.validate();
					if (message != null) {
						return message;
					}
				}
				return null;
			}

			@Override
			public void setEditable(boolean editable) {
				for (ModelBinding binding : joinedBindings) {
					binding.setEditable(editable);
				}
			}

			@Override
			public void dispose() {
				for (ModelBinding binding : joinedBindings) {
					binding.dispose();
				}
			}
		};
	}

	/**
	 * Binds a text to a property: values are formatted for display and typed texts parsed back
	 * into the property type, both by the optional format pattern. Properties of types that cannot
	 * be parsed, or without setter, are only shown.
	 */
	public static class TextBinding implements ModelBinding, ModifyListener, IValueChangeListener {

		private final Text text;

		private final String propertyName;

		private final String formatPattern;

		private final String[] validations;

		private final BeanPropertyObservableValue value;

		private final Class<?> valueType;

		private final boolean writable;

		/**
		 * Set while either side is being written, so the modify or value-change event this causes
		 * is not echoed back.
		 */
		private boolean updating;

		private String conversionError;

		public TextBinding(Text text, String propertyName, String formatPattern, String[] validations, BeanPropertyObservableValue value) {
			Validate.notNull(text);
			Validate.notNull(value);
			this.text = text;
			this.propertyName = propertyName;
			this.formatPattern = formatPattern;
			this.validations = validations;
			this.value = value;
			this.valueType = (Class<?>) value.getValueType();
			// When the type cannot be parsed or there is no setter, typed text never reaches the
			// model.
			this.writable = ValueConverter.isParsable(valueType) && value.isWritable();
			value.addValueChangeListener(this);
			text.addModifyListener(this);
			updateTarget();
		}

		@Override
		public void updateTarget() {
			if (text.isDisposed()) {
				return;
			}
			updating = true;
			try {
				String targetText = ValueConverter.format(value.getValue(), formatPattern);
				// A BeanModel reports a typed change back later, outside the updating guard. An
				// equal text is then left alone instead of being set again.
				if (!targetText.equals(text.getText())) {
					text.setText(targetText);
				}
				// Showing the model value drops any pending parse error.
				conversionError = null;
			} finally {
				updating = false;
			}
		}

		@Override
		public void modifyText(ModifyEvent event) {
			if (updating || !writable) {
				return;
			}
			Object modelValue;
			try {
				modelValue = ValueConverter.parse(text.getText(), valueType, formatPattern);
			} catch (RuntimeException exception) {
				conversionError = String.format("'%s' has an invalid value.", getFieldTitle(text, propertyName));
				return;
			}
			conversionError = null;
			updating = true;
			try {
				value.setValue(modelValue);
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
			// A parse error comes first. The validations would otherwise check the model value
			// from before the bad input.
			return conversionError != null ? conversionError : validateValue(text, propertyName, value.getValue(), validations);
		}

		@Override
		public void setEditable(boolean editable) {
			// This only turns editing off. Passing true leaves the text as it is.
			if (!editable && !text.isDisposed()) {
				text.setEditable(false);
			}
		}

		@Override
		public void dispose() {
			value.removeValueChangeListener(this);
			// Removing a listener from a disposed widget throws.
			if (!text.isDisposed()) {
				text.removeModifyListener(this);
			}
		}
	}

	/**
	 * Binds a check box's selection to a boolean property.
	 */
	private static class CheckBoxBinding extends SelectionAdapter implements ModelBinding, IValueChangeListener {

		private final CheckBox checkBox;

		private final BeanPropertyObservableValue value;

		public CheckBoxBinding(CheckBox checkBox, BeanPropertyObservableValue value) {
			this.checkBox = checkBox;
			this.value = value;
			value.addValueChangeListener(this);
			checkBox.addSelectionListener(this);
			updateTarget();
		}

		@Override
		public void updateTarget() {
			if (!checkBox.isDisposed()) {
				// Null, or any value other than Boolean.TRUE, shows the box unchecked.
				checkBox.setSelection(Boolean.TRUE.equals(value.getValue()));
			}
		}

		@Override
		public void widgetSelected(SelectionEvent event) {
			// The value change this causes comes back through handleValueChange and sets the same
			// selection again.
			value.setValue(Boolean.valueOf(checkBox.getSelection()));
		}

		@Override
		public void handleValueChange(ValueChangeEvent event) {
			updateTarget();
		}

		@Override
		public String validate() {
			return null;
		}

		@Override
		public void setEditable(boolean editable) {
			// This only disables. Passing true leaves the check box as it is.
			if (!editable && !checkBox.isDisposed()) {
				checkBox.setEnabled(false);
			}
		}

		@Override
		public void dispose() {
			value.removeValueChangeListener(this);
			if (!checkBox.isDisposed()) {
				checkBox.removeSelectionListener(this);
			}
		}
	}
}
