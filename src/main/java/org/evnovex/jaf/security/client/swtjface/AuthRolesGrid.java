/*
 * Shows AuthRoleT entities in a filterable table with ID, name and context filters and index, ID,
 * name, type and context columns. The nested AuthRolesGridModel ties rows to AuthRoleDlg and
 * narrows which rows may be edited or removed to roles of type SERVICE, looking each role up
 * through AuthService by id. The constructor builds filters and columns first and calls initialize
 * with the model last, outside design mode only.
 */
package org.evnovex.jaf.security.client.swtjface;

import java.beans.Beans;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.evnovex.jaf.app.BaseClientAppContext;
import org.evnovex.jaf.security.domain.AuthContextT;
import org.evnovex.jaf.security.domain.AuthRole;
import org.evnovex.jaf.security.domain.AuthRoleT;
import org.evnovex.jaf.security.service.AuthService;
import org.evnovex.jaf.swtjface.widgets.ComboEx;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.TextEx;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseEntitiesGrid;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseManagebleEntitiesGridModel;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.BindableEntitiesGridColumn;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.IndexEntitiesGridColumn;

public class AuthRolesGrid extends
		BaseEntitiesGrid<Integer, AuthRoleT> {

	private static class AuthRolesGridModel extends
			BaseManagebleEntitiesGridModel<Integer, AuthRoleT> {

		public AuthRolesGridModel() {
			super(AuthRoleT.class, createInitialPattern(),
					AuthRoleDlg.class);
		}
		

		/**
		 * Both overrides combine the base answer with isServiceRole, so a non-service role stays
		 * locked even where the base model allows the action.
		 */
		@Override
		public boolean isEditableEntity(Integer entityId) {
			return super.isEditableEntity(entityId) && isServiceRole(entityId);
		}
		
		@Override
		public boolean isRemoveableEntity(Integer entityId) {
			return super.isRemoveableEntity(entityId) && isServiceRole(entityId);
		}

		/**
		 * The type is read from the role with that id (false if there is none).
		 */
		private static boolean isServiceRole(Integer entityId) {
			// Each check goes to the service anew, so asking about both edit and remove for one
			// row makes two lookups; an id with no role yields false.
			AuthRoleT authRole = ((AuthService) BaseClientAppContext.getCurrentAppService()).getAuthRoleById(entityId);
			return authRole != null && authRole.getType() == AuthRole.TypeEnum.SERVICE;
		}

		/**
		 * The starting pattern holds an empty AuthContextT, so its context is non-null before any
		 * filter value is set.
		 */
		private static AuthRoleT createInitialPattern() {
			AuthRoleT initialPattern = new AuthRoleT();
			initialPattern.setContext(new AuthContextT());
			return initialPattern;
		}		
	}

	/**
	 * Create the composite.
	 */
	public AuthRolesGrid(Composite parent, int style) {
		super(parent, AuthRoleT.class, style);

		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 10;
		// Six columns equal the three label/control pairs (ID, Name, context), keeping the filter
		// on one row.
		gridLayout.numColumns = 6;
		getFilterContentComposite().setLayout(gridLayout);
		setTitle("Authority roles");
		setAllowMultipleSorting(true);

		LabelEx lblId = new LabelEx(getFilterContentComposite(), SWT.NONE);
		lblId.setName("lblId");
		lblId.setText("ID");

		TextEx txtId = new TextEx(getFilterContentComposite(), SWT.BORDER | SWT.SEARCH);
		txtId.setPropertyName("id");
		// The ID filter box is 48 pixels wide, the name box 150 and the context combo 180; heights
		// stay at SWT.DEFAULT.
		txtId.setLayoutData(new GridData(48, SWT.DEFAULT));

		LabelEx lblName = new LabelEx(getFilterContentComposite(), SWT.NONE);
		lblName.setName("lblName");
		lblName.setText("Name");

		TextEx txtName = new TextEx(getFilterContentComposite(), SWT.BORDER | SWT.SEARCH);
		txtName.setPropertyName("name");
		txtName.setLayoutData(new GridData(150, SWT.DEFAULT));

		LabelEx lblContext = new LabelEx(getFilterContentComposite(), SWT.NONE);
		lblContext.setName("lblContext");
		lblContext.setPropertyName("");
		lblContext.setText("Authority context");

		ComboEx cmbContext = new ComboEx(getFilterContentComposite(), SWT.READ_ONLY);
		cmbContext.setLabelPropertyName("name");
		cmbContext.setPropertyName("contextId");
		cmbContext.setIdentityPropertyName("id");
		cmbContext.setLayoutData(new GridData(180, SWT.DEFAULT));

		// Outside design mode the context combo gets a null first entry, as an empty choice,
		// followed by all contexts; two contexts give three entries.
		if (!Beans.isDesignTime()) {
			IObservableList elementsList = cmbContext.getElementsList();
			elementsList.add(null);
			elementsList.addAll(((AuthService) BaseClientAppContext
					.getCurrentAppService()).findAllAuthContexts());
		}

		IndexEntitiesGridColumn tbcIndex = new IndexEntitiesGridColumn(
				getTable(), SWT.NONE);
		tbcIndex.setWidth(100);
		tbcIndex.setText("#");

		BindableEntitiesGridColumn tbcId = new BindableEntitiesGridColumn(
				getTable(), SWT.NONE);
		tbcId.setSortable(true);
		tbcId.setName("tbcId");
		tbcId.setPropertyName("id");
		tbcId.setWidth(100);
		tbcId.setText("ID");
		tbcId.setSortable(true);

		BindableEntitiesGridColumn tbcName = new BindableEntitiesGridColumn(
				getTable(), SWT.NONE);
		tbcName.setSortable(true);
		tbcName.setName("tbcName");
		tbcName.setPropertyName("name");
		tbcName.setWidth(100);
		tbcName.setText("Name");
		tbcName.setSortable(true);

		BindableEntitiesGridColumn tbcType = new BindableEntitiesGridColumn(
				getTable(), SWT.NONE);
		tbcType.setSortable(true);
		tbcType.setName("tbcType");
		tbcType.setPropertyName("type");
		tbcType.setWidth(100);
		tbcType.setText("Type");
		tbcType.setSortable(true);

		BindableEntitiesGridColumn tbcContext = new BindableEntitiesGridColumn(
				getTable(), SWT.NONE);
		tbcContext.setName("tbcContext");
		// The context column shows and sorts on the nested context.name of each role.
		tbcContext.setPropertyName("context.name");
		tbcContext.setWidth(100);
		tbcContext.setText("Authority context");
		tbcContext.setSortable(true);

		// Skipped in design mode, where no model is attached.
		if (!Beans.isDesignTime()) {
			initialize(new AuthRolesGridModel());
		}
	}
}
