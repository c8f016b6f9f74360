/*
 * Builds the product dialog's form on the superclass's dialog area: a two-column grid of labels
 * and fields for name, price and note. The dialog works on ProductT, the transient type the
 * Product entity names, through a BaseEntityManager for that type.
 */
package org.evnovex.jaf.example.product;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.evnovex.jaf.swtjface.dialogs.AbstractBaseEntityDlg;
import org.evnovex.jaf.swtjface.dialogs.BaseEntityManager;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.TextEx;

/**
 * Dialog of one product: name, price and note. Products are audited, so the dialog of a stored
 * product has an Audit button once an entity audit viewer is set (AbstractEntityDlg).
 */
public class ProductDlg extends AbstractBaseEntityDlg<Long, ProductT> {

    public ProductDlg(Shell parentShell) {
        super(parentShell, ProductT.class, new BaseEntityManager<Long, ProductT>(ProductT.class));
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The superclass's dialog area is used as the container, so its layout and layout data are
        // replaced here.
        Composite container = (Composite) super.createDialogArea(parent);
        GridData gd_container = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // Fills the row horizontally but no narrower than 320 pixels.
        gd_container.minimumWidth = 320;
        container.setLayoutData(gd_container);
        GridLayout gridLayout = new GridLayout();
        gridLayout.horizontalSpacing = 10;
        // Two columns put each label beside its field: label, field, label, field.
        gridLayout.numColumns = 2;
        container.setLayout(gridLayout);

        LabelEx lblName = new LabelEx(container, SWT.NONE);
        lblName.setName("lblName");
        lblName.setText("Name");

        TextEx txtName = new TextEx(container, SWT.BORDER);
        txtName.setTextLimit(255);
        // The name is the only field given a validation, the "required" one.
        txtName.setValidations(new String[] { "required" });
        // Each field names the ProductT property it stands for: name, price and note.
        txtName.setPropertyName("name");
        txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        LabelEx lblPrice = new LabelEx(container, SWT.NONE);
        lblPrice.setName("lblPrice");
        lblPrice.setText("Price");

        TextEx txtPrice = new TextEx(container, SWT.BORDER);
        // Price has no text limit and no validation, unlike name and note.
        txtPrice.setPropertyName("price");
        txtPrice.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        LabelEx lblNote = new LabelEx(container, SWT.NONE);
        lblNote.setName("lblNote");
        lblNote.setText("Note");

        TextEx txtNote = new TextEx(container, SWT.BORDER);
        // The note takes up to 1000 characters, the name up to 255.
        txtNote.setTextLimit(1000);
        txtNote.setPropertyName("note");
        txtNote.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        return container;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // The shell's title is set after the superclass has configured the shell.
        newShell.setText("Product");
    }
}
