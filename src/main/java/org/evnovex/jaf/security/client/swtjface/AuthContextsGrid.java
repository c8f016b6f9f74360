/*
 * A read-only browse grid over AuthContextT entities: edit, create and remove are all switched off
 * in the constructor. It builds a filter row with ID and Name search fields, then a table with an
 * index column and sortable ID and Name columns. Last, it calls initialize with the entity class
 * and AuthContextDlg, unless it is running under a visual designer.
 */
package org.evnovex.jaf.security.client.swtjface;

import java.beans.Beans;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.evnovex.jaf.security.domain.AuthContextT;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.TextEx;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseEntitiesGrid;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.BindableEntitiesGridColumn;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.IndexEntitiesGridColumn;

public class AuthContextsGrid extends BaseEntitiesGrid<Integer, AuthContextT> {
	public AuthContextsGrid(Composite parent, int style) {
		super(parent, AuthContextT.class, style);

		// These three calls turn off editing, creating and removing, which matches the dialog's
		// manager refusing to edit any entity.
		setEditAvailable(false);
		setCreateAvailable(false);
		setRemoveAvailable(false);

		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 10;
		// Four columns put both label and field pairs (ID, then Name) on a single filter row.
		gridLayout.numColumns = 4;
		getFilterContentComposite().setLayout(gridLayout);
		setTitle("Authority contexts");

		LabelEx lblId = new LabelEx(getFilterContentComposite(), SWT.NONE);
		lblId.setName("lblId");
		lblId.setText("ID");

		TextEx txtId = new TextEx(getFilterContentComposite(), SWT.BORDER | SWT.SEARCH);
		txtId.setPropertyName("id");
		// Fixed 48-pixel width hint with no height hint (SWT.DEFAULT); the name filter below gets 128.
		txtId.setLayoutData(new GridData(48, SWT.DEFAULT));

		LabelEx lblName = new LabelEx(getFilterContentComposite(), SWT.NONE);
		lblName.setName("lblName");
		lblName.setText("Name");

		TextEx txtName = new TextEx(getFilterContentComposite(), SWT.BORDER | SWT.SEARCH);
		txtName.setPropertyName("name");
		txtName.setLayoutData(new GridData(128, SWT.DEFAULT));

		// This column is created before the bound columns, so it is the first table column.
		IndexEntitiesGridColumn tbcIndex = new IndexEntitiesGridColumn(getTable(), SWT.NONE);
		tbcIndex.setWidth(100);
		tbcIndex.setText("#");

		BindableEntitiesGridColumn tbcId = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
		tbcId.setSortable(true);
		tbcId.setName("tbcId");
		// The ID column is bound to the "id" property, the same name the ID filter field uses.
		tbcId.setPropertyName("id");
		tbcId.setWidth(100);
		tbcId.setText("ID");
		tbcId.setSortable(true);

		BindableEntitiesGridColumn tbcName = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
		tbcName.setSortable(true);
		tbcName.setName("tbcName");
		tbcName.setPropertyName("name");
		tbcName.setWidth(100);
		tbcName.setText("Name");
		tbcName.setSortable(true);

		// Beans.isDesignTime is true inside a GUI builder. The layout is still built there, but
		// initialize is skipped.
		if (!Beans.isDesignTime()) {
		  initialize(AuthContextT.class, AuthContextDlg.class);
		}
	}
}
