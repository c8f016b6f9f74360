/*
 * Shows the authority domains of the client's current auth context in a filterable, sortable grid.
 * A nested model seeds the grid with a pattern whose context id is the current auth context's id.
 * That model sends creation to a dialog built for that context, and every other dialog mode falls
 * back to the inherited behaviour. The constructor lays out the ID and name filter fields and the
 * index, ID and name columns, then attaches the model only outside design time.
 */
package org.evnovex.jaf.security.client.swtjface;

import java.beans.Beans;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.evnovex.jaf.app.BaseClientAppContext;
import org.evnovex.jaf.security.domain.AuthDomainT;
import org.evnovex.jaf.security.service.AuthService;
import org.evnovex.jaf.swtjface.dialogs.AbstractEntityDlg;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.TextEx;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseEntitiesGrid;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseManagebleEntitiesGridModel;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.BindableEntitiesGridColumn;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.IndexEntitiesGridColumn;

public class CurrentAuthContextAuthDomainsGrid extends BaseEntitiesGrid<Integer, AuthDomainT> {
   
   /**
    * Both the pattern and the create dialog ask the app service for the current auth context when
    * they run. The pattern is read once, when the model is built; the context passed to the dialog
    * is read on each CREATE request.
    */
   private static class CurrentAuthContextAuthDomainsGridModel extends BaseManagebleEntitiesGridModel<Integer, AuthDomainT> {
      
      public CurrentAuthContextAuthDomainsGridModel() {
         super(AuthDomainT.class, createInitialPattern(), AuthDomainDlg.class);
      }

      @Override
      protected AbstractEntityDlg<Integer, ? extends AuthDomainT> createEntityDlg(
            Class<? extends AbstractEntityDlg<Integer, ? extends AuthDomainT>> entityDlgType,
            Shell parentShell, Integer entityId, AbstractEntityDlg.Mode mode, Object createParam) {
         
         // Only CREATE is overridden, and its new dialog receives the current auth context object.
         // Edit and other modes keep the superclass's construction from entityDlgType and
         // entityId.
         return mode==AbstractEntityDlg.Mode.CREATE ? new AuthDomainDlg(parentShell, ((AuthService)BaseClientAppContext.getCurrentAppService()).getCurrentAuthContext()) : super.createEntityDlg(entityDlgType, parentShell, entityId, mode, createParam);
      }
      
      /**
       * It is static because it runs inside the super(...) argument list. The cast throws
       * ClassCastException if the current app service is not an AuthService.
       */
      private static AuthDomainT createInitialPattern() {
         AuthDomainT initialPattern = new AuthDomainT();
         initialPattern.setContextId(((AuthService)BaseClientAppContext.getCurrentAppService()).getCurrentAuthContext().getId());
         return initialPattern;
      }
   }
   
   /**
    * Create the composite.
    * @param parent
    * @param style
    */
   public CurrentAuthContextAuthDomainsGrid(Composite parent, int style) {
      super(parent, AuthDomainT.class, style);
      
      GridLayout gridLayout = new GridLayout();
      gridLayout.horizontalSpacing = 10;
      // Four columns put the two label and field pairs, ID and Name, on one row.
      gridLayout.numColumns = 4;
      getFilterContentComposite().setLayout(gridLayout);
      setTitle("Authority domains");
      
      LabelEx lblId = new LabelEx(getFilterContentComposite(), SWT.NONE);
      lblId.setName("lblId");
      lblId.setText("ID");
      
      TextEx txtId = new TextEx(getFilterContentComposite(), SWT.BORDER | SWT.SEARCH);
      txtId.setPropertyName("id");
      // Width hint is 48 pixels with default height. The property name matches the ID column's
      // property.
      txtId.setLayoutData(new GridData(48, SWT.DEFAULT));
      
      LabelEx lblName = new LabelEx(getFilterContentComposite(), SWT.NONE);
      lblName.setName("lblName");
      lblName.setText("Name");
      
      TextEx txtName = new TextEx(getFilterContentComposite(), SWT.BORDER | SWT.SEARCH);
      txtName.setPropertyName("name");
      txtName.setLayoutData(new GridData(150, SWT.DEFAULT));

      IndexEntitiesGridColumn tbcIndex = new IndexEntitiesGridColumn(getTable(), SWT.NONE);
      tbcIndex.setWidth(100);
      tbcIndex.setText("#");

      BindableEntitiesGridColumn tbcId = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
      tbcId.setSortable(true);
      tbcId.setName("tbcId");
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
      
      // A visual designer can instantiate the composite without a running app service. The model's
      // constructor queries that service, so the model is attached only at run time.
      if (!Beans.isDesignTime()) {
         initialize(new CurrentAuthContextAuthDomainsGridModel());
      }
   }
}
