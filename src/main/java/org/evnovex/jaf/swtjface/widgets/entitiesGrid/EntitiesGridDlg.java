/*
 * Opens a modeless, resizable dialog whose only content is an entities grid. The grid is built by
 * reflection from the given grid class when the dialog area is created, then sized, given the
 * model and used for the shell title. The grid reference stays null until open() builds the
 * contents. Only a Close button is shown, and it closes the dialog.
 */
package org.evnovex.jaf.swtjface.widgets.entitiesGrid;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang.Validate;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.evnovex.jaf.lang.StringResources;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.swtjface.binding.ValueConverter;

/**
 * Non-blocking dialog holding one entities grid, closed by its Close button.
 */
public class EntitiesGridDlg<ID extends Serializable, E extends Entity<ID>> extends Dialog {

	private final Class<? extends BaseEntitiesGrid<ID, E>> entitiesGridType;

	private final EntitiesGridModel<ID, E> model;

	private BaseEntitiesGrid<ID, E> entitiesGrid;

	public EntitiesGridDlg(Shell parentShell, Class<? extends BaseEntitiesGrid<ID, E>> entitiesGridType, EntitiesGridModel<ID, E> model) {
		super(parentShell);
		Validate.notNull(entitiesGridType);
		Validate.notNull(model);
		this.entitiesGridType = entitiesGridType;
		this.model = model;
		// Trim, resizing, maximizing and modeless style, so the parent shell stays usable; with
		// blocking off, open() returns at once.
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MODELESS);
		setBlockOnOpen(false);
	}

	/**
	 * The grid, <code>null</code> until the dialog is open.
	 */
	public BaseEntitiesGrid<ID, E> getEntitiesGrid() {
		return entitiesGrid;
	}

	public StringResources getStringResources() {
		return ValueConverter.getStringResources();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		try {
			// The grid class needs a public (Composite, int) constructor, because getConstructor
			// finds only public ones.
			entitiesGrid = entitiesGridType.getConstructor(Composite.class, int.class).newInstance(container, SWT.NONE);
		} catch (InvocationTargetException exception) {
			// Rethrows the constructor's own exception as the cause instead of the reflection
			// wrapper, so the real failure is reported.
			throw new RuntimeException(exception.getCause());
		} catch (Exception exception) {
			// Covers the other reflective failures, such as a missing constructor or an abstract
			// class, wrapped as they are.
			throw new RuntimeException(exception);
		}
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// An initial preferred size of 800 by 480 pixels; the fill and grab flags let the grid
		// grow when the dialog is resized.
		gridData.widthHint = 800;
		gridData.heightHint = 480;
		entitiesGrid.setLayoutData(gridData);
		entitiesGrid.initialize(model);
		// The title is read from the grid only after it has its model.
		getShell().setText(entitiesGrid.getTitle());
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.CLOSE_ID) {
			close();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
}
