package org.evnovex.jaf.swtjface.dialogs;

import java.io.Serializable;

import org.apache.commons.lang.Validate;
import org.eclipse.core.databinding.observable.ChangeEvent;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.evnovex.jaf.lang.StringResources;
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.persistence.PersistenceUtils;
import org.evnovex.jaf.persistence.annotation.AuditedEntity;
import org.evnovex.jaf.swtjface.binding.ModelBinder;
import org.evnovex.jaf.swtjface.binding.ModelObservables;
import org.evnovex.jaf.swtjface.binding.ValueConverter;

/**
 * Dialog showing one entity in a {@link Mode}: created, edited or viewed. The widgets the subclass
 * creates in {@link #createDialogArea(Composite)} with a property name are bound to the entity
 * ({@link #getModel()}); validations such as <code>"required"</code> are checked on OK, which then
 * inserts or updates the entity. A dialog whose entity is not editable, or opened to view, shows
 * all bound widgets read-only.
 */
public abstract class AbstractEntityDlg<ID extends Serializable, E extends Entity<ID>> extends Dialog {

	/**
	 * What the dialog does with its entity.
	 */
	public enum Mode {
		/**
		 * A new entity is filled in and inserted.
		 */
		CREATE,
		/**
		 * A loaded entity is changed and updated, if it is editable.
		 */
		EDIT,
		/**
		 * A loaded entity is shown read-only.
		 */
		VIEW
	}

	/**
	 * CLIENT_ID + 1 keeps the audit button's id clear of JFace's standard button ids.
	 */
	private static final int AUDIT_ID = IDialogConstants.CLIENT_ID + 1;

	/**
	 * Held only in memory and never saved, so bounds last while the application runs. There is one
	 * section per dialog class.
	 */
	private static final IDialogSettings DIALOG_SETTINGS = new DialogSettings("entityDialogs");

	/**
	 * Static: one viewer serves every entity dialog.
	 */
	private static EntityAuditViewer entityAuditViewer;

	private final Class<E> entityType;

	private Mode mode;

	private E bean;

	private ID createdEntityId;

	private ModelBinder binder;

	private Label lblValidation;

	protected AbstractEntityDlg(Shell parentShell, Class<E> entityType) {
		super(parentShell);
		Validate.notNull(entityType);
		this.entityType = entityType;
	}

	/**
	 * The viewer behind the "Audit" button of dialogs of audited entities, <code>null</code> for
	 * no such button.
	 */
	public static EntityAuditViewer getEntityAuditViewer() {
		return entityAuditViewer;
	}

	public static void setEntityAuditViewer(EntityAuditViewer entityAuditViewer) {
		AbstractEntityDlg.entityAuditViewer = entityAuditViewer;
	}

	public Class<E> getEntityType() {
		return entityType;
	}

	/**
	 * The mode the dialog was opened in.
	 */
	protected Mode getMode() {
		return mode;
	}

	/**
	 * The entity being created, edited or viewed.
	 */
	protected E getBean() {
		return bean;
	}

	/**
	 * The object the widgets are bound to: the entity itself.
	 */
	protected E getModel() {
		return bean;
	}

	public StringResources getStringResources() {
		return ValueConverter.getStringResources();
	}

	/**
	 * Tells if the entity may be changed: not in {@link Mode#VIEW} and only if the entity is
	 * {@link #isEditableEntity(Entity) editable}.
	 */
	protected boolean isEditable() {
		// In CREATE mode the new entity is also asked whether it is editable.
		return mode != Mode.VIEW && isEditableEntity(bean);
	}

	/**
	 * Opens the dialog on a new entity and inserts it on OK.
	 * 
	 * @return the id of the inserted entity, or <code>null</code> if none was inserted.
	 */
	public ID createEntity() {
		mode = Mode.CREATE;
		bean = newEntity();
		// Reset so that a dialog opened again, then cancelled, does not return an earlier id.
		createdEntityId = null;
		return open() == OK ? createdEntityId : null;
	}

	/**
	 * Opens the dialog on the loaded entity and updates it on OK.
	 * 
	 * @return <code>true</code> if the entity was updated; <code>false</code> too when it is not
	 *         editable.
	 */
	public boolean editEntity(ID entityId) {
		return openEntity(Mode.EDIT, entityId);
	}

	/**
	 * Opens the dialog on the loaded entity, read-only.
	 * 
	 * @return <code>false</code>, the dialog being closed without OK.
	 */
	public boolean viewEntity(ID entityId) {
		return openEntity(Mode.VIEW, entityId);
	}

	private boolean openEntity(Mode mode, ID entityId) {
		Validate.notNull(entityId);
		this.mode = mode;
		bean = loadEntity(entityId);
		// A missing entity gets an error message, and the dialog is never opened.
		if (bean == null) {
			MessageDialog.openError(getParentShell(), PersistenceUtils.getEntityTitle(entityType),
					String.format("There is no %s with ID %s.", PersistenceUtils.getEntityTitle(entityType), entityId));
			return false;
		}
		return open() == OK;
	}

	/**
	 * Returns a new entity to create.
	 */
	protected abstract E newEntity();

	/**
	 * Loads the entity, <code>null</code> if there is none of that id.
	 */
	protected abstract E loadEntity(ID entityId);

	/**
	 * Tells if the loaded entity may be changed.
	 */
	protected abstract boolean isEditableEntity(E entity);

	/**
	 * Inserts the created entity.
	 * 
	 * @return the id of the inserted entity.
	 */
	protected abstract ID insertEntity(E entity);

	/**
	 * Saves the edited entity.
	 */
	protected abstract void updateEntity(E entity);

	/**
	 * Titles the shell by the entity title; subclasses may set their own title after this.
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(PersistenceUtils.getEntityTitle(entityType));
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite contents = (Composite) super.createContents(parent);

		// Added to the contents composite. It is excluded from layout while hidden, so it takes no
		// space until a message is shown.
		lblValidation = new Label(contents, SWT.WRAP);
		lblValidation.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
		GridData gd_lblValidation = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_lblValidation.horizontalIndent = 10;
		gd_lblValidation.exclude = true;
		lblValidation.setLayoutData(gd_lblValidation);
		lblValidation.setVisible(false);
		// Placed between the dialog area and the buttons. buttonBar is null when no button bar was
		// created.
		if (buttonBar != null) {
			lblValidation.moveAbove(buttonBar);
		}

		// createEntity and openEntity set mode and bean before open(), so the model and isEditable
		// are known here. dialogArea exists once super.createContents returns.
		ModelObservables observables = new ModelObservables(getModel());
		binder = new ModelBinder(observables);
		binder.setEditable(isEditable());
		binder.bindControls(dialogArea);
		observables.addChangeListener(new IChangeListener() {
			@Override
			public void handleChange(ChangeEvent event) {
				// Validation reruns on every change only once a message is showing, that is after
				// a failed OK. The message then goes away as soon as the input is valid.
				if (lblValidation.getVisible()) {
					showValidationMessage(binder.validate());
				}
			}
		});
		return contents;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The Audit button appears only for an existing entity of an audited type, and only when a
		// viewer is set. It is created first, so it comes first in the bar.
		if (entityAuditViewer != null && mode != Mode.CREATE && entityType.isAnnotationPresent(AuditedEntity.class)) {
			createButton(parent, AUDIT_ID, "Audit...", false);
		}
		if (isEditable()) {
			super.createButtonsForButtonBar(parent);
		} else {
			// Close uses CANCEL_ID, so a read-only dialog never returns OK, and it is the default
			// button.
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, true);
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == AUDIT_ID) {
			// The viewer is given the persistent entity type, which may differ from the dialog's
			// entity class.
			entityAuditViewer.viewEntityAudit(getShell(), PersistenceUtils.getEntityType(entityType), bean.getEntityId());
		} else {
			super.buttonPressed(buttonId);
		}
	}

	/**
	 * Checks the input and inserts or updates the entity; the dialog stays open when the input
	 * is invalid or saving fails.
	 */
	@Override
	protected void okPressed() {
		if (isEditable()) {
			// Shows the message, or hides it when the input is valid.
			String message = binder.validate();
			showValidationMessage(message);
			if (message != null) {
				return;
			}
			try {
				if (mode == Mode.CREATE) {
					// Set only by a successful insert, so a failure leaves createEntity returning
					// null.
					createdEntityId = insertEntity(bean);
				} else {
					updateEntity(bean);
				}
			} catch (RuntimeException exception) {
				ErrorMessages.show(getShell(), getShell().getText(), exception);
				return;
			}
		}
		// Sets the return code to OK and closes.
		super.okPressed();
	}

	/**
	 * The validation message shown above the buttons, <code>null</code> if none is shown.
	 */
	public String getValidationMessage() {
		return lblValidation != null && lblValidation.getVisible() ? lblValidation.getText() : null;
	}

	private void showValidationMessage(String message) {
		boolean visible = message != null;
		if (visible) {
			lblValidation.setText(message);
		}
		// Layout is redone only when the label appears or disappears, and exclude follows
		// visibility.
		if (lblValidation.getVisible() != visible) {
			lblValidation.setVisible(visible);
			((GridData) lblValidation.getLayoutData()).exclude = !visible;
			// Both flags flush cached sizes down the whole widget tree, so the dialog resizes to
			// the label.
			getShell().layout(true, true);
		}
	}

	@Override
	public boolean close() {
		// close may run more than once. The binder is disposed before its observables, and
		// clearing it makes a second close skip this.
		if (binder != null) {
			binder.dispose();
			binder.getObservables().dispose();
			binder = null;
		}
		return super.close();
	}

	/**
	 * Keeps the bounds of resizable dialogs, per dialog class, while the application runs.
	 */
	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		if (!isResizable()) {
			// A non-resizable dialog keeps no bounds.
			return null;
		}
		// Keyed by the concrete subclass, so each dialog class keeps its own bounds.
		String sectionName = getClass().getName();
		IDialogSettings section = DIALOG_SETTINGS.getSection(sectionName);
		return section != null ? section : DIALOG_SETTINGS.addNewSection(sectionName);
	}
}
