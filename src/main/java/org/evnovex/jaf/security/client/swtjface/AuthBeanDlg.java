/*
 * Edits one authority bean in a dialog: two upper panels show its ID, context, domain and name,
 * and a grid below lists each of the bean's methods with one check-box column per role of the
 * bean's context. createDialogArea builds a MethodAuthority row per method, copying the method's
 * role ids into a boolean array indexed like authRoleIds, and keeps the rows in
 * methodAuthoritiesMap keyed by method id. In edit mode a context menu turns one role on or off
 * for all selected rows. updateEntity then writes the flags back into each method's role id set,
 * so it relies on createDialogArea having filled both fields first.
 */
package org.evnovex.jaf.security.client.swtjface;

import java.beans.Beans;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.internal.SWTEventObject;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.evnovex.jaf.app.BaseClientAppContext;
import org.evnovex.jaf.beans.BeanModelUtils;
import org.evnovex.jaf.lang.comparator.PropertyComparator;
import org.evnovex.jaf.persistence.AbstractEntityInteger;
import org.evnovex.jaf.security.domain.AuthBeanT;
import org.evnovex.jaf.security.domain.AuthContextT;
import org.evnovex.jaf.security.domain.AuthMethod;
import org.evnovex.jaf.security.domain.AuthMethodT;
import org.evnovex.jaf.security.domain.AuthRoleT;
import org.evnovex.jaf.security.service.AuthService;
import org.evnovex.jaf.swtjface.dialogs.AbstractBaseEntityDlg;
import org.evnovex.jaf.swtjface.dialogs.AbstractEntityDlg;
import org.evnovex.jaf.swtjface.dialogs.BaseEntityManager;
import org.evnovex.jaf.swtjface.widgets.ComboEx;
import org.evnovex.jaf.swtjface.widgets.CompositeEx;
import org.evnovex.jaf.swtjface.widgets.DetailsListener;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.MenuItemEx;
import org.evnovex.jaf.swtjface.widgets.TextDetails;
import org.evnovex.jaf.swtjface.widgets.TextEx;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseEntitiesGrid;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.EntitiesGrid;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.EntitiesGridTable;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.EntitiesList;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.EntitiesListGridModel;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.BindableEntitiesGridColumn;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.CheckBoxEntitiesGridColumn;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.IndexEntitiesGridColumn;

/**
 * AuthBeanDlg dialog.
 */
public class AuthBeanDlg extends AbstractBaseEntityDlg<Integer, AuthBeanT> {

	/**
	 * Creates beans for the dialog; its one change to the base behaviour is that a new bean gets
	 * an empty AuthContextT rather than no context.
	 */
	private static class AuthBeanManager extends BaseEntityManager<Integer, AuthBeanT> {

		public AuthBeanManager() {
			super(AuthBeanT.class);
		}

		@Override
		public AuthBeanT newEntity() {
			AuthBeanT newAuthorityBean = super.newEntity();
			// The dialog reads the context through context.name and getContextId, so a new bean is
			// given a context object to read from.
			newAuthorityBean.setContext(new AuthContextT());
			return newAuthorityBean;
		}
	}

	/**
	 * One grid row: an AuthMethodT plus one flag per role, where flag i matches the role at
	 * position i of the dialog's authRoleIds. The row has no id of its own; getId and setId pass
	 * through to the method, so a row without a method has a null id and ignores setId.
	 */
	public static class MethodAuthority extends AbstractEntityInteger {
		private static final long serialVersionUID = -5694557396264311330L;

		private AuthMethodT method;
		/**
		 * The dialog sizes this to the number of roles; the indexed accessors below throw
		 * ArrayIndexOutOfBoundsException for an index outside it, and NullPointerException before
		 * the array is set.
		 */
		private boolean[] rolesAllowness;

		@Override
		public Integer getId() {
			return method != null ? method.getId() : null;
		}

		@Override
		public void setId(Integer id) {
			if (method != null) {
				method.setId(id);
			}
		}

		public AuthMethodT getMethod() {
			return method;
		}

		public void setMethod(AuthMethodT method) {
			this.method = method;
		}

		public boolean[] getRolesAllowness() {
			return rolesAllowness;
		}

		public void setRolesAllowness(boolean[] rolesAllowness) {
			this.rolesAllowness = rolesAllowness;
		}

		/**
		 * Indexed getter and setter pair; the role columns use property names of the form
		 * rolesAllowness[i], which address single entries through this pair.
		 */
		public boolean getRolesAllowness(int roleIndex) {
			return rolesAllowness[roleIndex];
		}

		public void setRolesAllowness(int roleIndex, boolean value) {
			rolesAllowness[roleIndex] = value;
		}
	}

	/**
	 * Ids of the context's roles in the order of the check-box columns and menu items; a role's
	 * position here is its index into every rolesAllowness array. Stays null until
	 * createDialogArea runs outside design time.
	 */
	private List<Integer> authRoleIds;
	/**
	 * Filled alongside the grid list and read by updateEntity to find each method's flags by
	 * method id.
	 */
	private Map<Integer, MethodAuthority> methodAuthoritiesMap;

	/**
	 * Creating dialog.
	 * @param parentShell a shell of parent window
	 */
	public AuthBeanDlg(Shell parentShell) {
		// Passes AuthBeanManager so that beans created through the base dialog get an empty
		// context.
		super(parentShell, AuthBeanT.class, new AuthBeanManager());
	}
	/**
	 * Creating dialog area.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite)super.createDialogArea(parent);

		GridData gd_container = new GridData(SWT.FILL, SWT.TOP, true, true);
		gd_container.minimumWidth = 400;
		container.setLayoutData(gd_container);
		// The container has two columns: the two field panels sit side by side and the method grid
		// below spans both.
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginBottom = 5;
		gridLayout.marginTop = 5;
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 0;
		container.setLayout(gridLayout);
		// Left panel: read-only ID and context name; the details action on the context field opens
		// that context in AuthContextDlg.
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
		lblId.setText("ID");
		TextEx txtId = new TextEx(cmpComposite1, SWT.BORDER | SWT.READ_ONLY);
		txtId.setPropertyName("id");
		txtId.setEditable(false);
		txtId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		LabelEx lblContext = new LabelEx(cmpComposite1, SWT.NONE);
		lblContext.setName("lblContext");
		lblContext.setText("Authority context");
		TextDetails txtAuthContext = new TextDetails(cmpComposite1, SWT.BORDER | SWT.READ_ONLY);
		txtAuthContext.getText().setPropertyName("context.name");
		txtAuthContext.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtAuthContext.addDetailsListener(new DetailsListener() {
			@Override
			public void details(SWTEventObject event) {
				// Opens a separate AuthContextDlg on the parent shell in view mode for the model's
				// context id.
				new AuthContextDlg(getParentShell()).viewEntity(getModel().getContextId());
			}
		});
		CompositeEx cmpComposite2 = new CompositeEx(container, SWT.NONE);
		cmpComposite2.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.marginWidth = 0;
		gridLayout2.marginHeight = 0;
		gridLayout2.horizontalSpacing = 10;
		gridLayout2.numColumns = 2;
		cmpComposite2.setLayout(gridLayout2);
		LabelEx lblDomain = new LabelEx(cmpComposite2, SWT.NONE);
		lblDomain.setName("lblDomain");
		lblDomain.setText("Authority domain");
		ComboEx cmbDomain = new ComboEx(cmpComposite2, SWT.READ_ONLY);
		cmbDomain.setLabelPropertyName("name");
		cmbDomain.setPropertyName("domainId");
		cmbDomain.setIdentityPropertyName("id");
		cmbDomain.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Beans.isDesignTime is true inside a GUI builder, so the service lookups run only at run
		// time. The null first entry gives the combo an empty choice, and only the domains of the
		// bean's own context are offered, so getBean must already return the bean when the area is
		// built.
		if (!Beans.isDesignTime()) {
			IObservableList elementsList = cmbDomain.getElementsList();
			elementsList.add(null);
			elementsList.addAll(((AuthService)BaseClientAppContext.getCurrentAppService()).findAuthDomainsByContextId(getBean().getContextId()));
		}

		LabelEx lblName = new LabelEx(cmpComposite2, SWT.NONE);
		lblName.setName("lblName");
		lblName.setText("Name");
		TextEx txtName = new TextEx(cmpComposite2, SWT.BORDER | SWT.READ_ONLY);
		txtName.setTextLimit(64);
		txtName.setValidations(new String[] { "required" });
		txtName.setPropertyName("name");
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Method grid with every built-in action turned off; in edit mode the role flags are
		// changed through the context menu below.
		EntitiesGrid<Integer, MethodAuthority> engMethodAuthorities = new BaseEntitiesGrid<Integer, MethodAuthority>(container, MethodAuthority.class, SWT.NONE, 1);
		engMethodAuthorities.setTitle("Method authorities");
		engMethodAuthorities.setName("engMethodAuthorities");
		engMethodAuthorities.setViewAvailable(false);
		engMethodAuthorities.setRemoveAvailable(false);
		engMethodAuthorities.setRefreshAvailable(false);
		engMethodAuthorities.setEditAvailable(false);
		engMethodAuthorities.setCreateAvailable(false);
		engMethodAuthorities.setFilterAvailable(false);
		engMethodAuthorities.setAllowMultipleSorting(true);
		// Spans both container columns and asks for 400 pixels of height.
		GridData gd_engMethodAuthorities = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd_engMethodAuthorities.heightHint = 400;
		engMethodAuthorities.setLayoutData(gd_engMethodAuthorities);
		EntitiesGridTable<Integer, MethodAuthority> engMethodAuthoritiesTable = engMethodAuthorities.getTable();
		{
			IndexEntitiesGridColumn tbcMethodAuthoritiesIndex = new IndexEntitiesGridColumn(engMethodAuthoritiesTable, SWT.NONE);
			tbcMethodAuthoritiesIndex.setResizable(false);
			tbcMethodAuthoritiesIndex.setWidth(32);
			tbcMethodAuthoritiesIndex.setText("#");
			tbcMethodAuthoritiesIndex.setName("tbcIndex");
		}
		{
			BindableEntitiesGridColumn tbcMethodAuthoritiesMethod = new BindableEntitiesGridColumn(engMethodAuthoritiesTable, SWT.NONE);
			tbcMethodAuthoritiesMethod.setName("tbcMethodAuthoritiesMethod");
			tbcMethodAuthoritiesMethod.setWidth(256);
			tbcMethodAuthoritiesMethod.setText("Authority method");
			tbcMethodAuthoritiesMethod.setPropertyName("method.name");
			tbcMethodAuthoritiesMethod.setSortable(true);
		}
		{
			BindableEntitiesGridColumn tbcMethodAuthoritiesDomain = new BindableEntitiesGridColumn(engMethodAuthoritiesTable, SWT.NONE);
			tbcMethodAuthoritiesDomain.setName("tbcMethodAuthoritiesDomain");
			tbcMethodAuthoritiesDomain.setWidth(128);
			tbcMethodAuthoritiesDomain.setText("Authority domain");
			tbcMethodAuthoritiesDomain.setPropertyName("method.domain.name");
			tbcMethodAuthoritiesDomain.setSortable(true);
		}
		if (!Beans.isDesignTime()) {
			AuthService authService = (AuthService)BaseClientAppContext.getCurrentAppService();
			// Roles come from the bean's own context, as its domains above (and a method's roles in
			// AuthMethodDlg) do.
			List<AuthRoleT> authRoles = authService.findAuthRolesByContextId(getBean().getContextId());
			// One check-box column per role, in the order the service returns them; column i binds
			// to rolesAllowness[i] and authRoleIds gets the role's id at the same position, e.g.
			// roles with ids 7, 9 and 12 give columns 0 to 2 and authRoleIds [7, 9, 12].
			authRoleIds = new ArrayList<Integer>();
			for (int roleIndex = 0; roleIndex != authRoles.size(); roleIndex++) {
				AuthRoleT authRole = authRoles.get(roleIndex);
				CheckBoxEntitiesGridColumn tbcMethodAuthoritiesRole = new CheckBoxEntitiesGridColumn(engMethodAuthoritiesTable, SWT.CENTER);
				tbcMethodAuthoritiesRole.setWidth(100);
				tbcMethodAuthoritiesRole.setText(authRole.getName());
				tbcMethodAuthoritiesRole.setPropertyName("rolesAllowness[" + roleIndex + "]");
				tbcMethodAuthoritiesRole.setFormatPattern("@format.boolean.allowedDisallowed.{0}");
				authRoleIds.add(authRole.getId());
			}
			List<MethodAuthority> methodAuthorities = new ArrayList<MethodAuthority>();
			methodAuthoritiesMap = new HashMap<Integer, MethodAuthority>();
			// Each method of the bean is cast to AuthMethodT, so getMethods must hold only that
			// type.
			for (AuthMethod authMethod : getBean().getMethods()) {
				AuthMethodT method = (AuthMethodT)authMethod;
				MethodAuthority methodAuthority = new MethodAuthority();
				methodAuthority.setMethod(method);
				// All flags start false and the method's role ids then set the matching positions,
				// so with authRoleIds [7, 9, 12] and role ids {12} the array becomes [false,
				// false, true].
				methodAuthority.setRolesAllowness(new boolean[authRoles.size()]);
				for (Integer roleId : method.getRolesIds()) {
					// A method's roles are roles of its bean's context, so indexOf finds each.
					methodAuthority.setRolesAllowness(authRoleIds.indexOf(roleId), true);
				}
				// The map keeps the plain row, while the grid list gets the row wrapped by
				// BeanModelUtils.createBeanModel.
				methodAuthoritiesMap.put(method.getId(), methodAuthority);
				methodAuthorities.add(BeanModelUtils.createBeanModel(MethodAuthority.class, methodAuthority));
			}
			// Rows are ordered by their entityId property before the grid model is built.
			Collections.sort(methodAuthorities, new PropertyComparator("entityId"));
			engMethodAuthorities.initialize(new EntitiesListGridModel<Integer, MethodAuthority>(new EntitiesList<Integer, MethodAuthority>(MethodAuthority.class, methodAuthorities)));
			// The Allow role and Disallow role cascades are built only in edit mode, each with a
			// submenu holding one item per role.
			if (getMode() == AbstractEntityDlg.Mode.EDIT) {
				Menu mnuMethodAuthority = new Menu(engMethodAuthoritiesTable);
				engMethodAuthoritiesTable.setMenu(mnuMethodAuthority);
				MenuItemEx mniMethodAuthorityAllow = new MenuItemEx(mnuMethodAuthority, SWT.CASCADE);
				mniMethodAuthorityAllow.setText("Allow role");
				mniMethodAuthorityAllow.setName("mniMethodAuthorityAllow");
				Menu mnuMethodAuthorityAllow = new Menu(mniMethodAuthorityAllow);
				mniMethodAuthorityAllow.setMenu(mnuMethodAuthorityAllow);
				MenuItemEx mniMethodAuthorityDisallow = new MenuItemEx(mnuMethodAuthority, SWT.CASCADE);
				mniMethodAuthorityDisallow.setText("Disallow role");
				mniMethodAuthorityDisallow.setName("mniMethodAuthorityDisallow");
				Menu mnuMethodAuthorityDisallow = new Menu(mniMethodAuthorityDisallow);
				mniMethodAuthorityDisallow.setMenu(mnuMethodAuthorityDisallow);
				// Item i of each submenu is created for role i, so an item's position in its
				// submenu equals the role index.
				for (int roleIndex = 0; roleIndex != authRoles.size(); roleIndex++) {
					AuthRoleT authRole = authRoles.get(roleIndex);
					String authRoleName = authRole.getName();
					MenuItemEx mniMethodAuthorityAllowRole = new MenuItemEx(mnuMethodAuthorityAllow, SWT.NONE);
					mniMethodAuthorityAllowRole.setText(authRoleName);
					mniMethodAuthorityAllowRole.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// The loop's roleIndex changes after this listener is made, so Java
							// won't let the listener capture it; the index is recovered from the
							// item's position instead. Every selected row gets the flag, and the
							// viewer refresh redraws the check boxes.
							int roleIndex = mnuMethodAuthorityAllow.indexOf(mniMethodAuthorityAllowRole);
							for (MethodAuthority methodAuthority : engMethodAuthorities.getSelectedEntities()) {
								methodAuthority.setRolesAllowness(roleIndex, true);
							}
							engMethodAuthorities.getTable().getViewer().refresh();
						}
					});
					MenuItemEx mniMethodAuthorityDisallowRole = new MenuItemEx(mnuMethodAuthorityDisallow, SWT.NONE);
					mniMethodAuthorityDisallowRole.setText(authRoleName);
					mniMethodAuthorityDisallowRole.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// Same as the allow listener, clearing the flag instead of setting it.
							int roleIndex = mnuMethodAuthorityDisallow.indexOf(mniMethodAuthorityDisallowRole);
							for (MethodAuthority methodAuthority : engMethodAuthorities.getSelectedEntities()) {
								methodAuthority.setRolesAllowness(roleIndex, false);
							}
							engMethodAuthorities.getTable().getViewer().refresh();
						}
					});
				}
				// Recomputed each time the menu opens: with nothing selected both cascades are
				// disabled; otherwise, per role, Allow is enabled unless every selected row
				// already allows it and Disallow unless none does. For two rows with flags true
				// and false both are enabled; with true and true only Disallow is.
				mnuMethodAuthority.addMenuListener(new MenuAdapter() {
					@Override
					public void menuShown(MenuEvent e) {
						MethodAuthority[] selectedMethodAuthorities = engMethodAuthorities.getSelectedEntities();
						if (selectedMethodAuthorities.length != 0) {
							mniMethodAuthorityAllow.setEnabled(true);
							mniMethodAuthorityDisallow.setEnabled(true);
							for (int roleIndex = 0; roleIndex != authRoles.size(); roleIndex++) {
								boolean allAllowed = true;
								boolean allDisallowed = true;
								for (MethodAuthority methodAuthority : selectedMethodAuthorities) {
									boolean roleAllowness = methodAuthority.getRolesAllowness(roleIndex);
									if (!roleAllowness) {
										allAllowed = false;
									} else {
										allDisallowed = false;
									}
									// Once a role is mixed across the selection neither outcome
									// can change, so the remaining rows are skipped.
									if (!allAllowed && !allDisallowed) {
										break;
									}
								}
								mnuMethodAuthorityAllow.getItem(roleIndex).setEnabled(!allAllowed);
								mnuMethodAuthorityDisallow.getItem(roleIndex).setEnabled(!allDisallowed);
							}
						} else {
							mniMethodAuthorityAllow.setEnabled(false);
							mniMethodAuthorityDisallow.setEnabled(false);
						}
					}
				});
			}
		}

		return container;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Authority bean");
	}

	@Override
	protected void updateEntity(AuthBeanT entity) {
		// Rebuilds each method's role id set from its row: the set is cleared, then the id at each
		// true position of authRoleIds is added, e.g. flags [true, false, true] with authRoleIds
		// [7, 9, 12] give {7, 12}. This runs ahead of the base update, so the methods already
		// carry the new sets when it is called.
		for (AuthMethod authMethod : entity.getMethods()) {
			Set<Integer> methodRolesIds = ((AuthMethodT)authMethod).getRolesIds();
			methodRolesIds.clear();
			// Relies on every method of the entity having a row under its id, as built in
			// createDialogArea.
			MethodAuthority methodAuthority = methodAuthoritiesMap.get(authMethod.getId());
			for (int roleIndex = 0; roleIndex != authRoleIds.size(); roleIndex++) {
				if (methodAuthority.getRolesAllowness(roleIndex)) {
					methodRolesIds.add(authRoleIds.get(roleIndex));
				}
			}
		}
		super.updateEntity(entity);
	}

	@Override
	protected boolean isResizable() {
		// Lets the user resize the dialog; the method grid fills and grows with the container.
		return true;
	}
}
