package org.evnovex.jaf.swtjface.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.evnovex.jaf.swtjface.Localizer;
import org.evnovex.jaf.swtjface.SwtJfaceUtils;

/**
 * A push button with a name, which finds its localized text and tool tip (see {@link Localizer}).
 * {@link SwtJfaceUtils#resizeButtons(Composite, int)} sizes the push buttons of a composite.
 */
public class PushButton extends Button {

	public PushButton(Composite parent, int style) {
		// SWT.PUSH is always added to the given style, so this is a push button whatever the
		// caller passes.
		super(parent, style | SWT.PUSH);
	}

	/**
	 * SWT rejects subclasses of Button unless this check is overridden; left empty, it allows this
	 * class.
	 */
	@Override
	protected void checkSubclass() {
	}

	public String getName() {
		return (String) getData(Localizer.NAME_DATA_KEY);
	}

	public void setName(String name) {
		setData(Localizer.NAME_DATA_KEY, name);
	}
}
