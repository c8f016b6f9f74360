package org.evnovex.jaf.swtjface.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.evnovex.jaf.swtjface.Localizer;

/**
 * A check box with a name, which finds its localized text (see {@link Localizer}), and the name of
 * the boolean model property its selection is bound to.
 */
public class CheckBox extends Button {

	private String propertyName;

	public CheckBox(Composite parent, int style) {
		// SWT.CHECK is always added to the given style, so this button is a check box whatever
		// style the caller passes.
		super(parent, style | SWT.CHECK);
	}

	/**
	 * SWT rejects subclasses of its widgets unless this check is overridden; left empty, it lets
	 * this class extend Button.
	 */
	@Override
	protected void checkSubclass() {
	}

	public String getName() {
		// The name lives in the widget data under Localizer.NAME_DATA_KEY rather than in a field.
		return (String) getData(Localizer.NAME_DATA_KEY);
	}

	public void setName(String name) {
		setData(Localizer.NAME_DATA_KEY, name);
	}

	/**
	 * @return the name (path) of the boolean model property bound to the selection, or null
	 */
	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}
}
