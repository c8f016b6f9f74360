/*
 * Builds the product list table: the constructor titles the grid, turns off removal, then adds an
 * index column and four columns bound by property name to ProductT, three of them sortable.
 * Outside design time it finally passes the ProductT type and the ProductDlg dialog class to the
 * base grid's initialize.
 */
package org.evnovex.jaf.example.product;

import java.beans.Beans;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseEntitiesGrid;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.BindableEntitiesGridColumn;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.IndexEntitiesGridColumn;

/**
 * List of the example's products, created, viewed and edited in {@link ProductDlg}; products are
 * not removed here.
 */
public class ProductsGrid extends BaseEntitiesGrid<Long, ProductT> {

    public ProductsGrid(Composite parent, int style) {
        super(parent, ProductT.class, style);
        setTitle("Products");
        // Turned off before any column is added, so the grid offers no remove action for products.
        setRemoveAvailable(false);

        IndexEntitiesGridColumn tbcIndex = new IndexEntitiesGridColumn(getTable(), SWT.NONE);
        tbcIndex.setWidth(50);
        tbcIndex.setText("#");

        BindableEntitiesGridColumn tbcId = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
        tbcId.setName("tbcId");
        // The column reads ProductT's "id" bean property; the name set just above identifies the
        // column widget itself, not the property.
        tbcId.setPropertyName("id");
        tbcId.setSortable(true);
        tbcId.setWidth(80);
        tbcId.setText("ID");

        BindableEntitiesGridColumn tbcName = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
        tbcName.setName("tbcName");
        tbcName.setPropertyName("name");
        tbcName.setSortable(true);
        tbcName.setWidth(200);
        tbcName.setText("Name");

        BindableEntitiesGridColumn tbcPrice = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
        tbcPrice.setName("tbcPrice");
        tbcPrice.setPropertyName("price");
        tbcPrice.setSortable(true);
        tbcPrice.setWidth(100);
        tbcPrice.setText("Price");

        // Unlike the other bound columns, the note column is never made sortable.
        BindableEntitiesGridColumn tbcNote = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
        tbcNote.setName("tbcNote");
        tbcNote.setPropertyName("note");
        tbcNote.setWidth(300);
        tbcNote.setText("Note");

        // Beans.isDesignTime() is true inside a visual GUI designer, where the grid is only laid
        // out, so the entity and dialog setup is skipped there.
        if (!Beans.isDesignTime()) {
            initialize(ProductT.class, ProductDlg.class);
        }
    }
}
