package org.evnovex.jaf.swtjface.widgets;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.evnovex.jaf.swtjface.Localizer;

/**
 * A menu item with a name, which finds its localized text (see {@link Localizer}), and the name of
 * the application service method its action calls.
 */
public class MenuItemEx extends MenuItem {

	private String serviceMethodName;

	public MenuItemEx(Menu parent, int style) {
		super(parent, style);
	}

	/**
	 * SWT rejects subclasses of MenuItem unless this check is overridden; left empty, it allows
	 * this class.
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
	 * @return the name of the application service method the action of this item calls, or null
	 */
	public String getServiceMethodName() {
		return serviceMethodName;
	}

	public void setServiceMethodName(String serviceMethodName) {
		this.serviceMethodName = serviceMethodName;
	}
}
