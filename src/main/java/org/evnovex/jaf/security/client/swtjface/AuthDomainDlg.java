/*
 * An edit dialog for AuthDomainT that can be opened free-standing or tied to one AuthContextT. The
 * private manager keeps that optional context, and newEntity stamps it onto each new domain. In
 * createDialogArea the context field depends on the mode. Outside CREATE it is a read-only text of
 * "context.name" whose details button opens AuthContextDlg. In CREATE it is a combo over
 * "contextId", filled with the fixed context alone, or with a null entry followed by every context
 * from AuthService.
 */
package org.evnovex.jaf.security.client.swtjface;

import java.beans.Beans;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.SWTEventObject;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.evnovex.jaf.app.BaseClientAppContext;
import org.evnovex.jaf.security.domain.AuthContextT;
import org.evnovex.jaf.security.domain.AuthDomainT;
import org.evnovex.jaf.security.service.AuthService;
import org.evnovex.jaf.swtjface.dialogs.AbstractBaseEntityDlg;
import org.evnovex.jaf.swtjface.dialogs.AbstractEntityDlg;
import org.evnovex.jaf.swtjface.dialogs.BaseEntityManager;
import org.evnovex.jaf.swtjface.widgets.ComboEx;
import org.evnovex.jaf.swtjface.widgets.DetailsListener;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.TextDetails;
import org.evnovex.jaf.swtjface.widgets.TextEx;

public class AuthDomainDlg extends AbstractBaseEntityDlg<Integer, AuthDomainT> {
  private static class AuthDomainManager extends BaseEntityManager<Integer, AuthDomainT> {
    /**
     * This stays null when the no-argument constructor is used. It is assigned only in the
     * constructor, so it is fixed for the manager's lifetime.
     */
    private AuthContextT context;

    public AuthDomainManager() {
      super(AuthDomainT.class);
    }

    public AuthDomainManager(AuthContextT context) {
      // This chains to the no-argument constructor so the entity class is still passed to the
      // superclass.
      this();
      this.context = context;
    }

    public AuthContextT getContext() {
      return context;
    }

    @Override
    public AuthDomainT newEntity() {
      AuthDomainT newEntity = super.newEntity();
      // For example, a context with id 7 sets both the object and contextId 7 on the new domain,
      // so the combo bound to "contextId" starts on that context.
      if (context != null) {
        newEntity.setContext(context);
        newEntity.setContextId(context.getId());
      }
      else {
        // With no fixed context, the new domain still receives an empty AuthContextT, so its
        // getContext() is not null.
        newEntity.setContext(new AuthContextT());
      }
      return newEntity;
    }
  }

  public AuthDomainDlg(Shell parentShell) {
    super(parentShell, AuthDomainT.class, new AuthDomainManager());
  }

  public AuthDomainDlg(Shell parentShell, AuthContextT context) {
    super(parentShell, AuthDomainT.class, new AuthDomainManager(context));
  }

  /**
   * Create contents of the dialog.
   * 
   * @param parent
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite container = (Composite)super.createDialogArea(parent);
    GridData gd_container = new GridData(SWT.FILL, SWT.TOP, true, true);
    gd_container.minimumWidth = 256;
    container.setLayoutData(gd_container);
    // Four columns: the Id and Authority context pairs share the first row, and Name takes the
    // second.
    GridLayout gridLayout = new GridLayout();
    gridLayout.horizontalSpacing = 10;
    gridLayout.marginBottom = 5;
    gridLayout.marginTop = 5;
    gridLayout.numColumns = 4;
    // SWT adds marginHeight to marginTop and marginBottom. With it at 0, the vertical margins are
    // exactly 5 pixels each.
    gridLayout.marginHeight = 0;
    container.setLayout(gridLayout);

    LabelEx lblId = new LabelEx(container, SWT.NONE);
    lblId.setName("lblId");
    lblId.setText("Id");

    TextEx txtId = new TextEx(container, SWT.BORDER | SWT.READ_ONLY);
    txtId.setPropertyName("id");
    txtId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    LabelEx lblContext = new LabelEx(container, SWT.NONE);
    lblContext.setName("lblContext");
    lblContext.setText("Authority context");

    // The text variant is also used at design time, so a visual designer never reaches the service
    // lookup in the else branch.
    if (Beans.isDesignTime() || getMode() != AbstractEntityDlg.Mode.CREATE) {
      TextDetails txtAuthContext = new TextDetails(container, SWT.BORDER | SWT.READ_ONLY);
      txtAuthContext.getText().setPropertyName("context.name");
      txtAuthContext.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      txtAuthContext.addDetailsListener(new DetailsListener() {                
        @Override
        public void details(SWTEventObject event) {
          // The context id is read from the model when the button is clicked, not when the dialog
          // is built.
          new AuthContextDlg(getParentShell()).viewEntity(getModel().getContextId());
        }
      });
    }
    else {
      ComboEx cmbContext = new ComboEx(container, SWT.READ_ONLY);
      cmbContext.setLabelPropertyName("name");
      cmbContext.setPropertyName("contextId");
      cmbContext.setIdentityPropertyName("id");
      cmbContext.setValidations(new String[] { "required" });

      cmbContext.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      if (!Beans.isDesignTime()) {
        IObservableList elementsList = cmbContext.getElementsList();
        // The cast holds because both constructors pass an AuthDomainManager.
        AuthContextT context = ((AuthDomainManager)getEntityManager()).getContext();
        if (context == null) {
          // Without a fixed context, a leading null entry comes before every context the service
          // returns, giving the combo an empty choice.
          elementsList.add(null);
          elementsList.addAll(((AuthService)BaseClientAppContext.getCurrentAppService()).findAllAuthContexts());
        }
        else {
          // With a fixed context, it is the only option, so the user cannot pick another one.
          elementsList.add(context);
        }
      }
    }

    LabelEx lblName = new LabelEx(container, SWT.NONE);
    lblName.setText("Name");
    lblName.setName("lblName");

    TextEx txtName = new TextEx(container, SWT.BORDER);
    txtName.setTextLimit(64);
    txtName.setValidations(new String[] { "required" });
    txtName.setPropertyName("name");
    // The name spans three columns, so it fills the whole row after its label.
    txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

    return container;
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("Authority domain");
  }
}
