/*
 * Edit dialog for AuthRoleT entities, optionally tied to one AuthContextT given at construction.
 * The private AuthRoleManager keeps that context, uses it to preset new roles and limits editing
 * to roles of type SERVICE. createDialogArea builds two label/control columns and picks widgets by
 * mode: in CREATE mode (outside design mode) type and context are editable combos; otherwise they
 * are read-only text, and the context gets a details action that opens AuthContextDlg.
 * configureShell sets the window title.
 */
package org.evnovex.jaf.security.client.swtjface;

import java.beans.Beans;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.SWTEventObject;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.evnovex.jaf.app.BaseClientAppContext;
import org.evnovex.jaf.security.domain.AuthContextT;
import org.evnovex.jaf.security.domain.AuthRole;
import org.evnovex.jaf.security.domain.AuthRoleT;
import org.evnovex.jaf.security.service.AuthService;
import org.evnovex.jaf.swtjface.dialogs.AbstractBaseEntityDlg;
import org.evnovex.jaf.swtjface.dialogs.AbstractEntityDlg;
import org.evnovex.jaf.swtjface.dialogs.BaseEntityManager;
import org.evnovex.jaf.swtjface.widgets.ComboEx;
import org.evnovex.jaf.swtjface.widgets.CompositeEx;
import org.evnovex.jaf.swtjface.widgets.DetailsListener;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.TextDetails;
import org.evnovex.jaf.swtjface.widgets.TextEx;

public class AuthRoleDlg extends AbstractBaseEntityDlg<Integer, AuthRoleT> {

	private static class AuthRoleManager extends
			BaseEntityManager<Integer, AuthRoleT> {

		/**
		 * Context fixed for new roles; it is null when the no-argument constructor is used, and
		 * then any context may be chosen.
		 */
		private AuthContextT context;

		public AuthRoleManager() {
			super(AuthRoleT.class);
		}

		public AuthRoleManager(AuthContextT context) {
			this();
			this.context = context;
		}

		public AuthContextT getContext() {
			return context;
		}

		@Override
		public AuthRoleT newEntity() {
			// A new role with a given context gets both the object and its id, so the contextId
			// combo starts on it; without one it gets an empty AuthContextT. Either way the type
			// starts as SERVICE, the only type the dialog lets a user pick.
			AuthRoleT newEntity = super.newEntity();

			if (context != null) {
				newEntity.setContext(context);
				newEntity.setContextId(context.getId());
			} else {
				newEntity.setContext(new AuthContextT());
			}

			newEntity.setType(AuthRole.TypeEnum.SERVICE);

			return newEntity;
		}

		@Override
		public boolean isEditableEntity(AuthRoleT entity) {
			// Adds to the base check: a role whose type is anything other than SERVICE is never
			// editable here, even if the base manager allows it.
			return super.isEditableEntity(entity)
					&& entity.getType() == AuthRole.TypeEnum.SERVICE;
		}
	}

	/**
	 * Create the dialog.
	 */
	public AuthRoleDlg(Shell parentShell) {
		super(parentShell, AuthRoleT.class,
				new AuthRoleManager());
	}

	public AuthRoleDlg(Shell parentShell, AuthContextT context) {
		super(parentShell, AuthRoleT.class,
				new AuthRoleManager(context));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The container fills the width, stays at least 256 pixels wide and is aligned to the top.
		Composite container = (Composite) super.createDialogArea(parent);
		
		GridData gd_container = new GridData(SWT.FILL, SWT.TOP, true, true);
		gd_container.minimumWidth = 256;
		
		container.setLayoutData(gd_container);
		// Two columns hold the two inner composites side by side; each inner composite again uses
		// two columns for its label/control pairs.
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginBottom = 5;
		gridLayout.marginTop = 5;
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 0;
		container.setLayout(gridLayout);
		
		CompositeEx cmpComposite1 = new CompositeEx(container, SWT.NONE);
		cmpComposite1.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout gridLayout1 = new GridLayout();
		gridLayout1.marginWidth = 0;
		gridLayout1.marginHeight = 0;
		gridLayout1.horizontalSpacing = 10;
		gridLayout1.numColumns = 2;
		cmpComposite1.setLayout(gridLayout1);
		
		LabelEx lblId = new LabelEx(cmpComposite1, SWT.NONE);
		lblId.setName("lblId");
		lblId.setText("Id");

		TextEx txtId = new TextEx(cmpComposite1, SWT.BORDER | SWT.READ_ONLY);
		txtId.setPropertyName("id");
		txtId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		LabelEx lblType = new LabelEx(cmpComposite1, SWT.NONE);
		lblType.setText("Type");
		lblType.setName("lblType");

		// The editable combo offers only SERVICE and is required; in every other mode, and in
		// design mode, the type is shown as read-only text.
		if (!Beans.isDesignTime() && getMode() == AbstractEntityDlg.Mode.CREATE) {
			ComboEx cmbType = new ComboEx(cmpComposite1, SWT.READ_ONLY);
			cmbType.setValidations(new String[] { "required" });
			cmbType.setPropertyName("type");
			cmbType.setElements(new AuthRole.TypeEnum[] { AuthRole.TypeEnum.SERVICE });
			cmbType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		} else {
			TextEx txtType = new TextEx(cmpComposite1, SWT.BORDER | SWT.READ_ONLY);
			txtType.setPropertyName("type");
			txtType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}

		CompositeEx cmpComposite2 = new CompositeEx(container, SWT.NONE);
		cmpComposite2.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.marginWidth = 0;
		gridLayout2.marginHeight = 0;
		gridLayout2.horizontalSpacing = 10;
		gridLayout2.numColumns = 2;
		cmpComposite2.setLayout(gridLayout2);

		LabelEx lblContext = new LabelEx(cmpComposite2, SWT.NONE);
		lblContext.setName("lblContext");
		lblContext.setText("Authority context");

		if (!Beans.isDesignTime() && getMode() == AbstractEntityDlg.Mode.CREATE) {
			ComboEx cmbContext = new ComboEx(cmpComposite2, SWT.READ_ONLY);
			cmbContext.setLabelPropertyName("name");
			cmbContext.setPropertyName("contextId");
			cmbContext.setIdentityPropertyName("id");
			cmbContext.setValidations(new String[] { "required" });
			cmbContext.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			if (!Beans.isDesignTime()) {
				IObservableList elementsList = cmbContext.getElementsList();
				AuthContextT context = ((AuthRoleManager) getEntityManager())
						.getContext();

				// Without a fixed context the combo gets a null first entry plus every context
				// from findAllAuthContexts; with one, that single context is the only entry, so
				// the user cannot pick another.
				if (context == null) {
					elementsList.add(null);
					elementsList.addAll(((AuthService) BaseClientAppContext
							.getCurrentAppService()).findAllAuthContexts());
				} else {
					elementsList.add(context);
				}
			}
		} else {
			TextDetails txtAuthContext = new TextDetails(cmpComposite2, SWT.BORDER
					| SWT.READ_ONLY);
			txtAuthContext.getText().setPropertyName("context.name");
			txtAuthContext.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			// The details action opens a separate AuthContextDlg on the context id read from the
			// model at click time.
			txtAuthContext.addDetailsListener(new DetailsListener() {

				@Override
				public void details(SWTEventObject e) {
					new AuthContextDlg(getParentShell())
							.viewEntity(getModel()
									.getContextId());
				}
			});
		}

		LabelEx lblName = new LabelEx(cmpComposite2, SWT.NONE);
		lblName.setText("Name");
		lblName.setName("lblName");

		TextEx txtName = new TextEx(cmpComposite2, SWT.BORDER);
		// Names are required and capped at 32 characters as typed.
		txtName.setTextLimit(32);
		txtName.setValidations(new String[] { "required" });
		txtName.setPropertyName("name");
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		return container;
	}

	/**
	 * Configure the shell.
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Authority role");
	}
}
