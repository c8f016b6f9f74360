package org.evnovex.jaf.swtjface.binding;

/**
 * The binding of one widget to a model property.
 */
public interface ModelBinding {

	/**
	 * Shows the model value in the widget.
	 */
	void updateTarget();

	/**
	 * Checks the widget's input.
	 * 
	 * @return an error message, or <code>null</code> when the input is valid.
	 */
	String validate();

	/**
	 * Makes the widget accept input or not.
	 */
	void setEditable(boolean editable);

	/**
	 * Detaches the binding's listeners from the widget and the model.
	 */
	void dispose();
}
