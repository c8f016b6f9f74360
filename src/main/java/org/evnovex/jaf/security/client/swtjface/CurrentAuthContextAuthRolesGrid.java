/*
 * Shows the authority roles of the current auth context in a grid with ID and name filters and
 * sortable ID, name and type columns. The nested model seeds the grid with a pattern carrying the
 * current context id and opens a dialog built for that context when creating. It also narrows the
 * inherited edit and remove checks to roles whose type is SERVICE, looking each role up through
 * the auth service by id on every check. The model is attached only outside design time.
 */
package org.evnovex.jaf.security.client.swtjface;

import java.beans.Beans;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.evnovex.jaf.app.BaseClientAppContext;
import org.evnovex.jaf.security.domain.AuthRole;
import org.evnovex.jaf.security.domain.AuthRoleT;
import org.evnovex.jaf.security.service.AuthService;
import org.evnovex.jaf.swtjface.dialogs.AbstractEntityDlg;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.TextEx;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseEntitiesGrid;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseManagebleEntitiesGridModel;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.BindableEntitiesGridColumn;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.IndexEntitiesGridColumn;

public class CurrentAuthContextAuthRolesGrid extends BaseEntitiesGrid<Integer, AuthRoleT> {
   
   private static class CurrentAuthContextAuthRolesGridModel extends BaseManagebleEntitiesGridModel<Integer, AuthRoleT> {
      
      public CurrentAuthContextAuthRolesGridModel() {
         super(AuthRoleT.class, createInitialPattern(), AuthRoleDlg.class);
      }

      @Override
      public boolean isEditableEntity(Integer entityId) {
         // The && short-circuits, so the service lookup runs only when the superclass already
         // allows editing. A role of any type other than SERVICE is refused even when the
         // superclass agrees.
         return super.isEditableEntity(entityId) && isServiceRole(entityId);
      }

      @Override
      public boolean isRemoveableEntity(Integer entityId) {
         // Same SERVICE-only rule as editing.
         return super.isRemoveableEntity(entityId) && isServiceRole(entityId);
      }

      /**
       * The type is read from the role with that id (false if there is none).
       */
      private static boolean isServiceRole(Integer entityId) {
         // Each call does a fresh lookup, so the answer follows what the service returns now
         // rather than the row object shown in the table.
         AuthRoleT authRole = ((AuthService)BaseClientAppContext.getCurrentAppService()).getAuthRoleById(entityId);
         return authRole!=null && authRole.getType()==AuthRole.TypeEnum.SERVICE;
      }

      @Override
      protected AbstractEntityDlg<Integer, ? extends AuthRoleT> createEntityDlg(
            Class<? extends AbstractEntityDlg<Integer, ? extends AuthRoleT>> entityDlgType,
            Shell shell, Integer entityId, AbstractEntityDlg.Mode mode, Object createParam) {
         
         // Only CREATE gets a dialog given the current auth context. Edit and other modes use the
         // superclass's construction from the dialog class and entity id.
         return mode==AbstractEntityDlg.Mode.CREATE ? new AuthRoleDlg(shell, ((AuthService)BaseClientAppContext.getCurrentAppService()).getCurrentAuthContext()) : super.createEntityDlg(entityDlgType, shell, entityId, mode, createParam);
      }
      
      /**
       * It is static because it is called inside the super(...) argument list. The pattern carries
       * only the current context id.
       */
      private static AuthRoleT createInitialPattern() {
         AuthRoleT initialPattern = new AuthRoleT();
         initialPattern.setContextId(((AuthService)BaseClientAppContext.getCurrentAppService()).getCurrentAuthContext().getId());
         return initialPattern;
      }
   }
   
   /**
    * Create the composite.
    * @param parent
    * @param style
    */
   public CurrentAuthContextAuthRolesGrid(Composite parent, int style) {
      super(parent, AuthRoleT.class, style);
      
      GridLayout gridLayout = new GridLayout();
      gridLayout.horizontalSpacing = 10;
      // Four columns put the two label and field pairs on one row.
      gridLayout.numColumns = 4;
      getFilterContentComposite().setLayout(gridLayout);
      setTitle("Authority roles");

      setAllowMultipleSorting(true);
      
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
      
      // This column shows the role type, the value that decides whether a row can be edited or
      // removed.
      BindableEntitiesGridColumn tbcType = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
      tbcType.setSortable(true);
      tbcType.setName("tbcType");
      tbcType.setPropertyName("type");
      tbcType.setWidth(100);
      tbcType.setText("Type");
      tbcType.setSortable(true);
      
      if (!Beans.isDesignTime()) {
         // Attached only outside design time, because the model's constructor reads the current
         // auth context from the app service.
         initialize(new CurrentAuthContextAuthRolesGridModel());
      }
   }
}
