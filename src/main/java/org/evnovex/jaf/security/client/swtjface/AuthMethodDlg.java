/*
 * A resizable dialog for AuthMethodT whose size is persisted. A two-column container holds two
 * inner composites side by side: the first has the ID and the bean (read-only, with a details
 * button opening AuthBeanDlg), and the second has the domain combo and the read-only name. Below
 * them, a roles chooser spans both columns. Outside design time, the domain list and the role list
 * are both fetched from AuthService by the context id of the AuthBeanT reached through
 * getBean().getBean(). Roles of type BUSINESS are rejected and decorated by one shared predicate.
 */
package org.evnovex.jaf.security.client.swtjface;

import java.beans.Beans;

import org.apache.commons.collections.Predicate;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.SWTEventObject;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.evnovex.jaf.app.BaseClientAppContext;
import org.evnovex.jaf.security.domain.AuthBeanT;
import org.evnovex.jaf.security.domain.AuthMethodT;
import org.evnovex.jaf.security.domain.AuthRole;
import org.evnovex.jaf.security.domain.AuthRoleT;
import org.evnovex.jaf.security.service.AuthService;
import org.evnovex.jaf.swtjface.dialogs.AbstractBaseEntityDlg;
import org.evnovex.jaf.swtjface.dialogs.BaseEntityManager;
import org.evnovex.jaf.swtjface.widgets.ComboEx;
import org.evnovex.jaf.swtjface.widgets.CompositeEx;
import org.evnovex.jaf.swtjface.widgets.DetailsListener;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.TextDetails;
import org.evnovex.jaf.swtjface.widgets.TextEx;
import org.evnovex.jaf.swtjface.widgets.entitiesChoice.EntitiesChoice;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.AcceptanceEntitiesGridItemDecorator;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.BindableEntitiesGridColumn;

public class AuthMethodDlg extends AbstractBaseEntityDlg<Integer, AuthMethodT> {
  private static class AuthMethodManager extends BaseEntityManager<Integer, AuthMethodT> {
    public AuthMethodManager() {
      super(AuthMethodT.class);
    }

    @Override
    public AuthMethodT newEntity() {
      // Each new method gets an empty AuthBeanT, so getBean() on a fresh entity is not null.
      AuthMethodT newAuthMethod = super.newEntity();
      newAuthMethod.setBean(new AuthBeanT());
      return newAuthMethod;
    }
  }

  public AuthMethodDlg(Shell parentShell) {
    super(parentShell, AuthMethodT.class, new AuthMethodManager());
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite container = (Composite)super.createDialogArea(parent);
    GridData gd_container = new GridData(SWT.FILL, SWT.TOP, true, true);
    gd_container.minimumWidth = 256;
    container.setLayoutData(gd_container);
    GridLayout gridLayout = new GridLayout();
    gridLayout.horizontalSpacing = 10;
    gridLayout.marginBottom = 5;
    gridLayout.marginTop = 5;
    // Two columns: each inner composite takes one cell of the first row, and the roles chooser
    // spans both cells of the second row.
    gridLayout.numColumns = 2;
    gridLayout.marginHeight = 0;
    container.setLayout(gridLayout);

    CompositeEx cmpComposite1 = new CompositeEx(container, SWT.NONE);
    cmpComposite1.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    GridLayout gridLayout_1 = new GridLayout();
    // Zero inner margins line up the nested labels and fields with the container's own edges.
    gridLayout_1.marginWidth = 0;
    gridLayout_1.marginHeight = 0;
    gridLayout_1.horizontalSpacing = 10;
    gridLayout_1.numColumns = 2;
    cmpComposite1.setLayout(gridLayout_1);

    LabelEx lblId = new LabelEx(cmpComposite1, SWT.NONE);
    lblId.setName("lblId");
    lblId.setText("ID");

    TextEx txtId = new TextEx(cmpComposite1, SWT.BORDER);
    txtId.setPropertyName("id");
    // The ID and the name are both shown but cannot be edited.
    txtId.setEditable(false);

    txtId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    LabelEx lblBean = new LabelEx(cmpComposite1, SWT.NONE);
    lblBean.setName("lblBean");
    lblBean.setText("Authority bean");

    TextDetails txtBean = new TextDetails(cmpComposite1, SWT.BORDER | SWT.READ_ONLY);
    // The text shows the nested "bean.name" path, and the details listener below opens that bean.
    txtBean.getText().setPropertyName("bean.name");
    txtBean.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    txtBean.addDetailsListener(new DetailsListener() {                
      @Override
      public void details(SWTEventObject event) {
        // The bean id is read from the model at click time and opened in AuthBeanDlg.
        new AuthBeanDlg(getParentShell()).viewEntity(getModel().getBeanId());
      }
    });

    CompositeEx cmpComposite2 = new CompositeEx(container, SWT.NONE);
    cmpComposite2.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    GridLayout gridLayout_2 = new GridLayout();
    gridLayout_2.marginWidth = 0;
    gridLayout_2.marginHeight = 0;
    gridLayout_2.horizontalSpacing = 10;
    gridLayout_2.numColumns = 2;
    cmpComposite2.setLayout(gridLayout_2);

    LabelEx lblDomain = new LabelEx(cmpComposite2, SWT.NONE);
    lblDomain.setName("lblDomain");
    lblDomain.setText("Authority domain");

    ComboEx cmbDomain = new ComboEx(cmpComposite2, SWT.READ_ONLY);
    cmbDomain.setLabelPropertyName("name");
    cmbDomain.setPropertyName("domainId");
    cmbDomain.setIdentityPropertyName("id");
    cmbDomain.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    if (!Beans.isDesignTime()) {
      IObservableList elementsList = cmbDomain.getElementsList();
      elementsList.add(null);
      // Only the domains of the bean's context are listed, after a leading null entry.
      elementsList.addAll(((AuthService)BaseClientAppContext.getCurrentAppService()).findAuthDomainsByContextId(((AuthBeanT)getBean().getBean()).getContextId()));
    }

    LabelEx lblName = new LabelEx(cmpComposite2, SWT.NONE);
    lblName.setName("lblName");
    lblName.setText("Name");

    TextEx txtName = new TextEx(cmpComposite2, SWT.BORDER);
    txtName.setPropertyName("name");
    txtName.setEditable(false);

    txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    EntitiesChoice<Integer, AuthRoleT> encAuthRoles = new EntitiesChoice<Integer, AuthRoleT>(container, AuthRoleT.class, SWT.NONE);
    encAuthRoles.setName("authRolesT");
    encAuthRoles.setPropertyName("rolesIds");
    encAuthRoles.setTitle("Authority roles");

    GridData gd_authRolesT = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
    // A fixed 160-pixel height keeps the roles table from growing with the number of roles.
    gd_authRolesT.heightHint = 160;
    encAuthRoles.setLayoutData(gd_authRolesT);

    Predicate authRoleAcceptancePredicate = new Predicate() {
      @Override
      public boolean evaluate(Object object) {
        // This returns false for null, for anything that is not an AuthRoleT, and for roles of
        // type BUSINESS. Any other role is accepted.
        return object != null && object instanceof AuthRoleT && ((AuthRoleT)object).getType() != AuthRole.TypeEnum.BUSINESS;
      }
    };

    // The same predicate instance drives both acceptance and the item decorator, so the roles
    // shown as acceptable are exactly those that can be chosen.
    encAuthRoles.setEntityAcceptancePredicate(authRoleAcceptancePredicate);
    encAuthRoles.setItemDecorator(new AcceptanceEntitiesGridItemDecorator(authRoleAcceptancePredicate));

    BindableEntitiesGridColumn tbcName = new BindableEntitiesGridColumn(encAuthRoles.getTable(), SWT.NONE);
    tbcName.setSortable(true);
    tbcName.setName("tbcName");
    tbcName.setPropertyName("name");
    tbcName.setWidth(100);
    // Unlike the other columns in these files, no second setSortable call follows, and the role
    // table has no index column.
    tbcName.setText("Name");

    if (!Beans.isDesignTime()) {
      // This is the same context id used for the domain combo, so both lists are limited to one
      // context.
      Integer contextId = ((AuthBeanT)getBean().getBean()).getContextId();
      // The chooser is given the role class, the context's roles and the dialog's string
      // resources.
      encAuthRoles.initialize(AuthRoleT.class, ((AuthService)BaseClientAppContext.getCurrentAppService()).findAuthRolesByContextId(contextId), getStringResources());
    }

    return container;
  }

  @Override
  protected boolean isResizable() {
    // Resizing is allowed, which is why the roles table fills the width and the size is persisted
    // below.
    return true;
  }

  @Override
  protected int getDialogBoundsStrategy() {
    // JFace's DIALOG_PERSISTSIZE restores the dialog's last size, but not its location.
    return DIALOG_PERSISTSIZE;
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    // The title is set after the superclass has configured the shell.
    newShell.setText("Authority method");
  }
}
