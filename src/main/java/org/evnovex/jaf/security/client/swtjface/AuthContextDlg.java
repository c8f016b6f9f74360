/*
 * A dialog for a single AuthContextT that shows its id and name as two label and field rows under
 * the title "Authority context". The constructor hands the superclass a private manager whose
 * isEditableEntity answers false for every entity. The id field is set not editable, and the name
 * field has a 32-character limit and a "required" validation.
 */
package org.evnovex.jaf.security.client.swtjface;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.evnovex.jaf.security.domain.AuthContextT;
import org.evnovex.jaf.swtjface.dialogs.AbstractBaseEntityDlg;
import org.evnovex.jaf.swtjface.dialogs.BaseEntityManager;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.TextEx;

public class AuthContextDlg extends AbstractBaseEntityDlg<Integer, AuthContextT> {
  /**
   * The superclass works through this manager. Its only override makes isEditableEntity return
   * false whatever entity it is given, null included.
   */
  private static class AuthContextManager extends BaseEntityManager<Integer, AuthContextT> {
    public AuthContextManager() {
      super(AuthContextT.class);
    }

    @Override
    public boolean isEditableEntity(AuthContextT entity) {
      return false;
    }
  }

  public AuthContextDlg(Shell parentShell) {
    super(parentShell, AuthContextT.class, new AuthContextManager());
  }

  /**
   * Create contents of the dialog.
   * 
   * @param parent
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    // The superclass builds the area. The cast assumes it returns a Composite, and the layout
    // below replaces the one that area had.
    Composite container = (Composite)super.createDialogArea(parent);
    GridData gd_container = new GridData(SWT.FILL, SWT.CENTER, true, false);
    // The container fills the width but keeps its natural height, and it never shrinks below 192
    // pixels wide.
    gd_container.minimumWidth = 192;
    container.setLayoutData(gd_container);
    GridLayout gridLayout = new GridLayout();
    gridLayout.horizontalSpacing = 10;
    // With two columns, each label and the field created after it share one row, so reordering the
    // constructor calls would mispair them.
    gridLayout.numColumns = 2;
    container.setLayout(gridLayout);

    LabelEx lblId = new LabelEx(container, SWT.NONE);
    lblId.setName("lblId");
    lblId.setLayoutData(new GridData());
    lblId.setText("Id");

    TextEx txtId = new TextEx(container, SWT.BORDER);
    txtId.setPropertyName("id");
    txtId.setEditable(false);
    txtId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    LabelEx lblName = new LabelEx(container, SWT.NONE);
    lblName.setLayoutData(new GridData());
    lblName.setText("Name");
    lblName.setName("lblName");

    TextEx txtName = new TextEx(container, SWT.BORDER);
    // The name is capped at 32 characters and must not be left empty.
    txtName.setTextLimit(32);
    txtName.setValidations(new String[] { "required" });
    txtName.setPropertyName("name");
    txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    return container;
  }

  @Override
  protected void configureShell(Shell newShell) {
    // The superclass configures the shell first, so the title set next is the one that stays.
    super.configureShell(newShell);
    newShell.setText("Authority context");
  }
}
