/*
 * Lists authority beans in a sortable grid with a one-row filter bar for id, name, context and
 * domain. The constructor lays out the filter controls, fills the context and domain combos from
 * AuthService, and adds the columns. Only then, at run time, does it initialize the grid with a
 * model that opens rows in AuthBeanDlg and starts from a pattern bean holding an empty context.
 * Creating and removing beans are turned off.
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
import org.evnovex.jaf.security.domain.AuthContextT;
import org.evnovex.jaf.security.service.AuthService;
import org.evnovex.jaf.swtjface.widgets.ComboEx;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.TextEx;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseEntitiesGrid;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseManagebleEntitiesGridModel;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.BindableEntitiesGridColumn;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.IndexEntitiesGridColumn;

public class AuthBeansGrid extends BaseEntitiesGrid<Integer, AuthBeanT> {

	/**
	 * Model built on a pattern bean; createInitialPattern is static because it runs inside the
	 * super constructor call, where no instance method may be called yet.
	 */
	private static class AuthBeansGridModel extends BaseManagebleEntitiesGridModel<Integer, AuthBeanT> {

		public AuthBeansGridModel() {
			super(AuthBeanT.class, createInitialPattern(), AuthBeanDlg.class);
		}

		private static AuthBeanT createInitialPattern() {
			AuthBeanT initialPattern = new AuthBeanT();
			// The pattern gets an empty context, as new beans do in AuthBeanDlg's manager.
			initialPattern.setContext(new AuthContextT());
			return initialPattern;
		}
	};
	
	public AuthBeansGrid(Composite parent, int style) {
		super(parent, AuthBeanT.class, style);
		setRemoveAvailable(false);
		setCreateAvailable(false);
		setAllowMultipleSorting(true);
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 10;
		// Eight columns fit the four label and control pairs on one filter row.
		gridLayout.numColumns = 8;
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
		txtName.setLayoutData(new GridData(128, SWT.DEFAULT));
		LabelEx lblContext = new LabelEx(getFilterContentComposite(), SWT.NONE);
		lblContext.setName("lblContext");
		lblContext.setText("Authority context");
		ComboEx cmbContext = new ComboEx(getFilterContentComposite(), SWT.READ_ONLY);
		cmbContext.setLabelPropertyName("name");
		cmbContext.setPropertyName("contextId");
		cmbContext.setIdentityPropertyName("id");
		cmbContext.setLayoutData(new GridData(180, SWT.DEFAULT));
		// Runs only outside a GUI builder; the null first entry gives the combo an empty choice.
		if (!Beans.isDesignTime()) {
			IObservableList elementsList = cmbContext.getElementsList();
			elementsList.add(null);
			elementsList.addAll(((AuthService)BaseClientAppContext.getCurrentAppService()).findAllAuthContexts());
		}
		LabelEx lblDomain = new LabelEx(getFilterContentComposite(), SWT.NONE);
		lblDomain.setName("lblDomain");
		lblDomain.setText("Authority domain");
		ComboEx cmbDomain = new ComboEx(getFilterContentComposite(), SWT.READ_ONLY);
		cmbDomain.setLabelPropertyName("name");
		cmbDomain.setPropertyName("domainId");
		cmbDomain.setIdentityPropertyName("id");
		cmbDomain.setLayoutData(new GridData(180, SWT.DEFAULT));
		// Unlike AuthBeanDlg, which lists only the domains of the bean's context, this combo
		// offers every domain the service returns.
		if (!Beans.isDesignTime()) {
			IObservableList elementsList = cmbDomain.getElementsList();
			elementsList.add(null);
			elementsList.addAll(((AuthService)BaseClientAppContext.getCurrentAppService()).findAllAuthDomains());
		}
		{
			// Row number column, not bound to any bean property.
			IndexEntitiesGridColumn tbcIndex = new IndexEntitiesGridColumn(getTable(), SWT.NONE);
			tbcIndex.setWidth(100);
			tbcIndex.setText("#");
		}
		{
			BindableEntitiesGridColumn tbcId = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
			tbcId.setSortable(true);
			tbcId.setName("tbcId");
			tbcId.setPropertyName("id");
			tbcId.setWidth(100);
			tbcId.setText("ID");
			tbcId.setSortable(true);
		}
		{
			BindableEntitiesGridColumn tbcName = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
			tbcName.setSortable(true);
			tbcName.setName("tbcName");
			tbcName.setPropertyName("name");
			tbcName.setWidth(100);
			tbcName.setText("Name");
			tbcName.setSortable(true);
		}
		{
			BindableEntitiesGridColumn tbcContext = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
			tbcContext.setName("tbcContext");
			tbcContext.setPropertyName("context.name");
			tbcContext.setWidth(100);
			tbcContext.setText("Authority context");
			tbcContext.setSortable(true);
		}
		{
			BindableEntitiesGridColumn tbcDomain = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
			tbcDomain.setName("tbcDomain");
			tbcDomain.setPropertyName("domain.name");
			tbcDomain.setWidth(100);
			tbcDomain.setText("Authority domain");
			tbcDomain.setSortable(true);
		}
		// The model is attached only at run time and only after every column has been added.
		if (!Beans.isDesignTime()) {
			initialize(new AuthBeansGridModel());
		}
	}
}
