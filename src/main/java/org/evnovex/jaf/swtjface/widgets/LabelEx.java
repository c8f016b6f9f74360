package org.evnovex.jaf.swtjface.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.evnovex.jaf.swtjface.Localizer;

/**
 * A label with a name, which finds its localized text (see {@link Localizer}), and the name of the
 * model property it captions.
 */
public class LabelEx extends Label {

	private String propertyName;

	public LabelEx(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * SWT rejects subclasses of Label unless this check is overridden; left empty, it allows this
	 * class.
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
	 * @return the name of the model property this label captions; null or empty for none
	 */
	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}
}
