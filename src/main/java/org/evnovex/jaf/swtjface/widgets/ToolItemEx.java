package org.evnovex.jaf.swtjface.widgets;

import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.evnovex.jaf.swtjface.Localizer;

/**
 * A tool item with a name, which finds its localized text and tool tip (see {@link Localizer}).
 */
public class ToolItemEx extends ToolItem {

	public ToolItemEx(ToolBar parent, int style) {
		super(parent, style);
	}

	/**
	 * SWT rejects subclasses of ToolItem unless this check is overridden; left empty, it allows
	 * this class.
	 */
	@Override
	protected void checkSubclass() {
	}

	public String getName() {
		// The name lives in the widget data under Localizer.NAME_DATA_KEY.
		return (String) getData(Localizer.NAME_DATA_KEY);
	}

	public void setName(String name) {
		setData(Localizer.NAME_DATA_KEY, name);
	}
}
