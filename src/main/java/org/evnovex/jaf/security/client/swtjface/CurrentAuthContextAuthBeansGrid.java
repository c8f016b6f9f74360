/*
 * Lists AuthBeanT entities for the current auth context in a filterable table, with create and
 * remove turned off. The model's starting pattern carries the current context's id, and the domain
 * filter lists only domains of that context; both are read from AuthService.getCurrentAuthContext.
 * The constructor builds the three filter pairs and four columns, then initializes the model, with
 * all service calls skipped in design mode.
 */
package org.evnovex.jaf.security.client.swtjface;

import java.beans.Beans;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.evnovex.jaf.app.BaseClientAppContext;
import org.evnovex.jaf.security.domain.AuthBeanT;
import org.evnovex.jaf.security.service.AuthService;
import org.evnovex.jaf.swtjface.widgets.ComboEx;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.TextEx;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseEntitiesGrid;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseManagebleEntitiesGridModel;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.BindableEntitiesGridColumn;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.IndexEntitiesGridColumn;

public class CurrentAuthContextAuthBeansGrid extends
		BaseEntitiesGrid<Integer, AuthBeanT> {

	private static class CurrentAuthContextAuthBeansGridModel extends
			BaseManagebleEntitiesGridModel<Integer, AuthBeanT> {

		public CurrentAuthContextAuthBeansGridModel() {
			super(AuthBeanT.class, createInitialPattern(),
					AuthBeanDlg.class);
		}

		private static AuthBeanT createInitialPattern() {
			AuthBeanT initialPattern = new AuthBeanT();
			// Runs when the model is built, so a current auth context must exist by then; its id
			// becomes the pattern's contextId, and getId is called on it without a null check.
			AuthService authService = (AuthService) BaseClientAppContext
					.getCurrentAppService();
			initialPattern.setContextId(authService.getCurrentAuthContext()
					.getId());
			return initialPattern;
		}

	}

	/**
	 * Create the composite.
	 */
	public CurrentAuthContextAuthBeansGrid(Composite parent, int style) {
		super(parent, AuthBeanT.class, style);

		// Create and remove are off; edit is left at whatever the base grid sets.
		setRemoveAvailable(false);
		setCreateAvailable(false);

		setAllowMultipleSorting(true);

		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 10;
		// Six columns fit the ID, Name and domain label/control pairs on one row.
		gridLayout.numColumns = 6;
		getFilterContentComposite().setLayout(gridLayout);
		setTitle("Authority beans");

		LabelEx lblId = new LabelEx(getFilterContentComposite(), SWT.NONE);
		lblId.setName("lblId");
		lblId.setText("ID");

		TextEx txtId = new TextEx(getFilterContentComposite(), SWT.BORDER | SWT.SEARCH);
		txtId.setPropertyName("id");
		txtId.setLayoutData(new GridData(48, SWT.DEFAULT));

		LabelEx lblName = new LabelEx(getFilterContentComposite(), SWT.NONE);
		lblName.setName("lblName");
		lblName.setText("Name");

		TextEx txtName = new TextEx(getFilterContentComposite(), SWT.BORDER | SWT.SEARCH);
		txtName.setPropertyName("name");
		// The name filter box is 128 pixels wide and the domain combo 180.
		txtName.setLayoutData(new GridData(128, SWT.DEFAULT));

		LabelEx lblDomain = new LabelEx(getFilterContentComposite(), SWT.NONE);
		lblDomain.setName("lblDomain");
		lblDomain.setText("Authority domain");

		ComboEx cmbDomain = new ComboEx(getFilterContentComposite(), SWT.READ_ONLY);
		cmbDomain.setLabelPropertyName("name");
		cmbDomain.setPropertyName("domainId");
		cmbDomain.setIdentityPropertyName("id");
		cmbDomain.setLayoutData(new GridData(180, SWT.DEFAULT));

		if (!Beans.isDesignTime()) {
			IObservableList elementsList = cmbDomain.getElementsList();
			elementsList.add(null);
			// The combo gets a null first entry, as an empty choice, then only the domains
			// returned for the current context id rather than all domains.
			AuthService authService = (AuthService) BaseClientAppContext
					.getCurrentAppService();
			elementsList.addAll(authService.findAuthDomainsByContextId(authService.getCurrentAuthContext().getId()));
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

		BindableEntitiesGridColumn tbcDomain = new BindableEntitiesGridColumn(
				getTable(), SWT.NONE);
		tbcDomain.setName("tbcDomain");
		// Cells show and sort on the nested domain.name of each bean.
		tbcDomain.setPropertyName("domain.name");
		tbcDomain.setWidth(100);
		tbcDomain.setText("Authority domain");
		tbcDomain.setSortable(true);

		// Runs outside design mode only; building the model is the step where createInitialPattern
		// reads the current context.
		if (!Beans.isDesignTime()) {
			initialize(new CurrentAuthContextAuthBeansGridModel());
		}
	}
}
