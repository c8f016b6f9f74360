package org.evnovex.jaf.swtjface.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A text field with the name (path) of the model property its text is bound to, and the
 * validations (e.g. "required") the bound value must pass.
 */
public class TextEx extends Text {

	private String propertyName;

	private String[] validations;

	public TextEx(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * SWT rejects subclasses of Text unless this check is overridden; left empty, it allows this
	 * class.
	 */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * @return the name (path) of the model property bound to the text, or null
	 */
	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		// Only stored here; the field holds no binding of its own.
		this.propertyName = propertyName;
	}

	/**
	 * @return the validation names, e.g. {"required"}; null for none
	 */
	public String[] getValidations() {
		return validations;
	}

	public void setValidations(String[] validations) {
		this.validations = validations;
	}
}
