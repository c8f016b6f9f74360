package org.evnovex.jaf.swtjface.dialogs;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.EntitiesGrid;

/**
 * Entity dialog with details tabs below its form: the container returned by
 * {@link #createDialogArea(Composite)} holds the form, and the tabs created by
 * {@link #createDetailsTabItems()} take the remaining height. Each tab's control is handed to
 * {@link #initializeDetailsTabItemControl(Control)} once the dialog's entity is there.
 */
public abstract class AbstractBaseEntityDetailsDlg<ID extends Serializable, E extends Entity<ID>> extends AbstractBaseEntityDlg<ID, E> {

	private TabFolder tbfDetails;

	private final List<Control> detailsTabItemControls = new ArrayList<Control>();

	protected AbstractBaseEntityDetailsDlg(Shell parentShell, Class<E> entityType, BaseEntityManager<ID, E> entityManager) {
		super(parentShell, entityType, entityManager);
	}

	/**
	 * Creates the form container above the details tabs.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// JFace's area is a GridLayout composite. Both the form container and the tab folder grab
		// vertical space, so extra height on resize is shared between them.
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(new GridLayout());
		tbfDetails = new TabFolder(area, SWT.NONE);
		GridData gd_tbfDetails = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Preferred size of the tabs: 640 by 320 pixels.
		gd_tbfDetails.widthHint = 640;
		gd_tbfDetails.heightHint = 320;
		tbfDetails.setLayoutData(gd_tbfDetails);
		// JFace keeps this return value as dialogArea. The subclass's form and the binding in
		// AbstractEntityDlg therefore cover the container only, not the tabs.
		return container;
	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		// Tabs are created after super.createContents has built and bound the form, so the grids
		// are never bound to the entity. The entity is loaded before open(), so initializers can
		// use it.
		createDetailsTabItems();
		for (Control control : detailsTabItemControls) {
			initializeDetailsTabItemControl(control);
		}
		return contents;
	}

	/**
	 * Creates the details tabs, by {@link #createDetailsEntitiesGridTabItem(Class)}.
	 */
	protected abstract void createDetailsTabItems();

	/**
	 * Adds a tab holding a grid of the type, created through its constructor taking the parent
	 * composite and style; the tab is titled by the grid's title.
	 */
	protected TabItem createDetailsEntitiesGridTabItem(Class<? extends EntitiesGrid<?, ?>> entitiesGridType) {
		Validate.notNull(entitiesGridType);
		EntitiesGrid<?, ?> entitiesGrid;
		try {
			// Needs a public constructor taking (Composite, int). An exception from the
			// constructor itself is rethrown wrapping its own cause.
			entitiesGrid = entitiesGridType.getConstructor(Composite.class, int.class).newInstance(tbfDetails, SWT.NONE);
		} catch (InvocationTargetException exception) {
			throw new RuntimeException(exception.getCause());
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
		TabItem tabItem = new TabItem(tbfDetails, SWT.NONE);
		// A grid without a title gives a tab with empty text.
		tabItem.setText(entitiesGrid.getTitle() != null ? entitiesGrid.getTitle() : "");
		tabItem.setControl(entitiesGrid);
		// Controls are initialized in the order their tabs were created.
		detailsTabItemControls.add(entitiesGrid);
		return tabItem;
	}

	/**
	 * Initializes the control of a details tab with the dialog's entity; does nothing by default.
	 */
	protected void initializeDetailsTabItemControl(Control control) {
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
}
