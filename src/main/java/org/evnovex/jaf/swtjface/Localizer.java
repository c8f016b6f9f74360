package org.evnovex.jaf.swtjface;

import org.apache.commons.lang.Validate;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.evnovex.jaf.lang.StringResources;

/**
 * Localizes the texts of named widgets from string resources.
 * <p>
 * A widget is named by its <code>setName</code> (stored as widget data under {@link #NAME_DATA_KEY});
 * a composite gives its descendants a resource key prefix by <code>CompositeEx.setResPrefixName</code>
 * (stored under {@link #RES_PREFIX_NAME_DATA_KEY}); the nearest prefix applies. A named widget takes
 * its text from the key <code>&lt;prefix&gt;.text.&lt;name&gt;</code> and its tool tip from
 * <code>&lt;prefix&gt;.toolTipText.&lt;name&gt;</code>; a missing key keeps the design-time text.
 * Named widgets with no prefix above them keep their texts.
 */
public final class Localizer {

	/**
	 * The widget data key of a widget's name.
	 */
	public static final String NAME_DATA_KEY = "org.evnovex.jaf.swtjface.name";

	/**
	 * The widget data key of a composite's resource key prefix.
	 */
	public static final String RES_PREFIX_NAME_DATA_KEY = "org.evnovex.jaf.swtjface.resPrefixName";

	private Localizer() {
	}

	/**
	 * Localizes the control and all its descendants, including their items and menus.
	 * @param stringResources the string resources
	 * @param control the control
	 */
	public static void localizeControl(StringResources stringResources, Control control) {
		Validate.notNull(stringResources);
		Validate.notNull(control);
		
		// The nearest prefix above the control applies until the control or a descendant sets its own.
		String resPrefixName = null;
		// The search stops at the first ancestor with a prefix, so a nearer prefix hides farther
		// ones. When none is found the prefix stays null, and only a prefix set on the control or
		// below it can apply.
		for (Composite parent = control.getParent(); parent != null && resPrefixName == null; parent = parent.getParent())
			resPrefixName = (String) parent.getData(RES_PREFIX_NAME_DATA_KEY);
		
		localize(stringResources, control, resPrefixName);
	}

	private static void localize(StringResources stringResources, Control control, String resPrefixName) {
		// A prefix on the control itself applies to the control, its items and menus, and all its
		// descendants.
		String ownResPrefixName = (String) control.getData(RES_PREFIX_NAME_DATA_KEY);
		if (ownResPrefixName != null)
			resPrefixName = ownResPrefixName;
		
		localizeWidget(stringResources, control, resPrefixName);
		
		// The pop-up menu and all its submenus use the control's prefix.
		if (control.getMenu() != null)
			localizeMenu(stringResources, control.getMenu(), resPrefixName);
		
		if (control instanceof ToolBar) {
			for (ToolItem toolItem : ((ToolBar) control).getItems())
				localizeWidget(stringResources, toolItem, resPrefixName);
		}
		if (control instanceof Table) {
			for (TableColumn tableColumn : ((Table) control).getColumns())
				localizeWidget(stringResources, tableColumn, resPrefixName);
		}
		if (control instanceof TabFolder) {
			for (TabItem tabItem : ((TabFolder) control).getItems())
				localizeWidget(stringResources, tabItem, resPrefixName);
		}
		// Children get the prefix resolved for this control and may replace it with their own.
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren())
				localize(stringResources, child, resPrefixName);
		}
	}

	private static void localizeMenu(StringResources stringResources, Menu menu, String resPrefixName) {
		for (MenuItem menuItem : menu.getItems()) {
			localizeWidget(stringResources, menuItem, resPrefixName);
			
			if (menuItem.getMenu() != null)
				localizeMenu(stringResources, menuItem.getMenu(), resPrefixName);
		}
	}

	private static void localizeWidget(StringResources stringResources, Widget widget, String resPrefixName) {
		String name = (String) widget.getData(NAME_DATA_KEY);
		// A widget without a name, or with no prefix in reach, keeps its texts.
		if (name == null || resPrefixName == null)
			return;
		
		// Example: prefix "main" and name "save" read the keys "main.text.save" and
		// "main.toolTipText.save". Widgets other than the four types below ignore the text.
		String text = stringResources.getString(resPrefixName + ".text." + name, null);
		if (text != null) {
			if (widget instanceof Item)
				((Item) widget).setText(text);
			else if (widget instanceof Label)
				((Label) widget).setText(text);
			else if (widget instanceof Button)
				((Button) widget).setText(text);
			else if (widget instanceof Link)
				((Link) widget).setText(text);
		}
		
		String toolTipText = stringResources.getString(resPrefixName + ".toolTipText." + name, null);
		if (toolTipText != null) {
			// Controls are checked first. Items are not controls, so they fall through to their
			// own types, and menu items get no tool tip.
			if (widget instanceof Control)
				((Control) widget).setToolTipText(toolTipText);
			else if (widget instanceof ToolItem)
				((ToolItem) widget).setToolTipText(toolTipText);
			else if (widget instanceof TableColumn)
				((TableColumn) widget).setToolTipText(toolTipText);
			else if (widget instanceof TabItem)
				((TabItem) widget).setToolTipText(toolTipText);
		}
	}
}
