/*
 * Builds a filterable, sortable table of AuthMethodT entities keyed by Integer, with edit enabled
 * but create and remove turned off. The constructor lays out one row of filter controls (ID, name,
 * bean combo, domain combo), fills the two combos from AuthService, adds the index and data
 * columns, and only then hands an AuthMethodsGridModel to initialize. The model supplies the
 * entity class, a starting pattern with an empty bean, and AuthMethodDlg as the dialog class.
 * Outside design mode the combo lists and the model come from the current app service; in design
 * mode only the widgets are built.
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
import org.evnovex.jaf.security.domain.AuthMethodT;
import org.evnovex.jaf.security.service.AuthService;
import org.evnovex.jaf.swtjface.widgets.ComboEx;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.TextEx;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseEntitiesGrid;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseManagebleEntitiesGridModel;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.BindableEntitiesGridColumn;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.IndexEntitiesGridColumn;

public class AuthMethodsGrid extends
		BaseEntitiesGrid<Integer, AuthMethodT> {

	private static class AuthMethodsGridModel extends
			BaseManagebleEntitiesGridModel<Integer, AuthMethodT> {

		public AuthMethodsGridModel() {
			super(AuthMethodT.class, createInitialPattern(),
					AuthMethodDlg.class);
		}

		/**
		 * Pattern handed to the base model: a fresh AuthMethodT whose bean is an empty AuthBeanT
		 * rather than null.
		 */
		private static AuthMethodT createInitialPattern() {
			AuthMethodT initialPattern = new AuthMethodT();
			initialPattern.setBean(new AuthBeanT());
			return initialPattern;
		}

	}

	/**
	 * Create the composite.
	 */
	public AuthMethodsGrid(Composite parent, int style) {
		super(parent, AuthMethodT.class, style);

		setRemoveAvailable(false);
		setCreateAvailable(false);
		setEditAvailable(true);
		setAllowMultipleSorting(true);

		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 10;
		// Eight columns fit the four label/control pairs added below (ID, Name, bean, domain) on
		// one row; adding another filter pair without raising this count wraps it onto a second
		// row.
		gridLayout.numColumns = 8;
		getFilterContentComposite().setLayout(gridLayout);
		setTitle("Authority method");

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
		txtName.setLayoutData(new GridData(128, SWT.DEFAULT));

		LabelEx lblBean = new LabelEx(getFilterContentComposite(), SWT.NONE);
		lblBean.setName("lblBean");
		lblBean.setText("Authority bean");

		// The bean filter is bound to the property beanId and matches each bean by its id, while
		// the text shown is its entityText.
		ComboEx cmbBean = new ComboEx(getFilterContentComposite(), SWT.READ_ONLY);
		cmbBean.setIdentityPropertyName("id");
		cmbBean.setLabelPropertyName("entityText");
		cmbBean.setPropertyName("beanId");
		cmbBean.setLayoutData(new GridData(180, SWT.DEFAULT));

		// The service is reached only outside design mode; the list gets a null first element as
		// an empty choice, then every bean from findAllAuthBeans, so with 3 beans the combo holds
		// 4 entries.
		if (!Beans.isDesignTime()) {
			IObservableList elementsList = cmbBean.getElementsList();
			elementsList.add(null);
			elementsList.addAll(((AuthService) BaseClientAppContext
					.getCurrentAppService()).findAllAuthBeans());
		}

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
			elementsList.addAll(((AuthService) BaseClientAppContext
					.getCurrentAppService()).findAllAuthDomains());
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

		BindableEntitiesGridColumn tbcBean = new BindableEntitiesGridColumn(
				getTable(), SWT.NONE);
		tbcBean.setName("tbcBean");
		tbcBean.setPropertyName("bean.entityText");
		tbcBean.setWidth(100);
		tbcBean.setText("Authority bean");
		tbcBean.setSortable(true);
		// Cells show bean.entityText but sorting goes by bean.name, so the sorted order can differ
		// from the order of the displayed text.
		tbcBean.setSortPropertyName("bean.name");

		BindableEntitiesGridColumn tbcDomain = new BindableEntitiesGridColumn(
				getTable(), SWT.NONE);
		tbcDomain.setName("tbcDomain");
		tbcDomain.setPropertyName("domain.name");
		tbcDomain.setWidth(100);
		tbcDomain.setText("Authority domain");
		tbcDomain.setSortable(true);

		// The model is set last, after all filter controls and columns exist, and is skipped in
		// design mode.
		if (!Beans.isDesignTime()) {
			initialize(new AuthMethodsGridModel());
		}
	}
}
