/*
 * Lists the authority methods of the current auth context and lets the user move selected methods
 * between that context's domains. A nested model seeds the grid with a method whose bean carries
 * the current context id, and the grid allows editing but not creating or removing. At run time
 * the bean and domain filter combos are filled from the auth service, and the same domain list
 * drives a context menu: an "Assign domain" submenu with one item per domain, plus an "Unassign
 * domain" item. Both actions send the affected method ids to the service and then reload the
 * model. A menu listener enables the items from the current selection just before the menu is
 * shown.
 */
package org.evnovex.jaf.security.client.swtjface;

import java.beans.Beans;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.evnovex.jaf.app.BaseClientAppContext;
import org.evnovex.jaf.lang.CollectionUtilsEx;
import org.evnovex.jaf.security.domain.AuthBeanT;
import org.evnovex.jaf.security.domain.AuthDomainT;
import org.evnovex.jaf.security.domain.AuthMethodT;
import org.evnovex.jaf.security.service.AuthService;
import org.evnovex.jaf.swtjface.widgets.ComboEx;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.MenuItemEx;
import org.evnovex.jaf.swtjface.widgets.TextEx;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseEntitiesGrid;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseManagebleEntitiesGridModel;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.BindableEntitiesGridColumn;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.IndexEntitiesGridColumn;

public class CurrentAuthContextAuthMethodsGrid extends BaseEntitiesGrid<Integer, AuthMethodT> {
   
   private static class CurrentAuthContextAuthMethodsGridModel extends BaseManagebleEntitiesGridModel<Integer, AuthMethodT> {
      
      public CurrentAuthContextAuthMethodsGridModel() {
         super(AuthMethodT.class, createInitialPattern(), AuthMethodDlg.class);
      }

      private static AuthMethodT createInitialPattern() {
         AuthMethodT initialPattern = new AuthMethodT();
         AuthBeanT bean = new AuthBeanT();
         bean.setContextId(((AuthService)BaseClientAppContext.getCurrentAppService()).getCurrentAuthContext().getId());
         initialPattern.setBean(bean);
         return initialPattern;
      }
   }
   
   /**
    * Create the composite.
    * @param parent
    * @param style
    */
   public CurrentAuthContextAuthMethodsGrid(Composite parent, int style) {
      super(parent, AuthMethodT.class, style, 1);
      
      // Creation and removal are switched off, leaving editing as the only entity action offered.
      setRemoveAvailable(false);
      setCreateAvailable(false);
      setEditAvailable(true);
      setAllowMultipleSorting(true);
      
      GridLayout gridLayout = new GridLayout();
      gridLayout.horizontalSpacing = 10;
      // Eight columns hold four label and control pairs (ID, Name, bean, domain) on one row.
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
      
      ComboEx cmbBean = new ComboEx(getFilterContentComposite(), SWT.READ_ONLY);
      cmbBean.setIdentityPropertyName("id");
      cmbBean.setLabelPropertyName("name");
      // The combo shows each bean's name, identifies entries by "id" and writes into the "beanId"
      // property.
      cmbBean.setPropertyName("beanId");
      cmbBean.setLayoutData(new GridData(180, SWT.DEFAULT));
      
      if (!Beans.isDesignTime()) {
         // The first entry is a bean on which only the context id is set, and it is added ahead of
         // the beans the service returns for that context.
         IObservableList elementsList = cmbBean.getElementsList();
         AuthBeanT bean = new AuthBeanT();
         Integer contextId = ((AuthService)BaseClientAppContext.getCurrentAppService()).getCurrentAuthContext().getId();
         bean.setContextId(contextId);
         elementsList.add(bean);
         elementsList.addAll(((AuthService)BaseClientAppContext.getCurrentAppService()).findAuthBeansByContextId(contextId));
      }

      LabelEx lblDomain = new LabelEx(getFilterContentComposite(), SWT.NONE);
      lblDomain.setName("lblDomain");
      lblDomain.setText("Authority domain");

      ComboEx cmbDomain = new ComboEx(getFilterContentComposite(), SWT.READ_ONLY);
      cmbDomain.setLabelPropertyName("name");
      cmbDomain.setPropertyName("domainId");
      cmbDomain.setIdentityPropertyName("id");
      cmbDomain.setLayoutData(new GridData(180, SWT.DEFAULT));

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
      
      BindableEntitiesGridColumn tbcBean = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
      tbcBean.setName("tbcBean");
      tbcBean.setPropertyName("bean.name");
      tbcBean.setWidth(100);
      tbcBean.setText("Authority bean");
      tbcBean.setSortable(true);

      BindableEntitiesGridColumn tbcDomain = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
      tbcDomain.setName("tbcDomain");
      tbcDomain.setPropertyName("domain.name");
      tbcDomain.setWidth(100);
      tbcDomain.setText("Authority domain");
      tbcDomain.setSortable(true);
      
      if (!Beans.isDesignTime()) {
         IObservableList domainElementsList = cmbDomain.getElementsList();
         // The domain combo starts with a null element, unlike the bean combo, whose first entry
         // is a bean object.
         domainElementsList.add(null);
         AuthService authService = ((AuthService)BaseClientAppContext.getCurrentAppService());
         // contextDomains is fetched once here and reused by the assign submenu and by menuShown,
         // both of which depend on its order.
         List<AuthDomainT> contextDomains = authService.findAuthDomainsByContextId(authService.getCurrentAuthContext().getId());
         domainElementsList.addAll(contextDomains);

         // The menu listeners created below reach this model through getModel() to reload after a
         // service call.
         initialize(new CurrentAuthContextAuthMethodsGridModel());

         Menu mnuAuthMethod = new Menu(getTable());
         getTable().setMenu(mnuAuthMethod);
         
         // This is a cascade item: its submenu gets one entry per domain, and the item itself has
         // no selection listener.
         MenuItemEx mniAuthMethodAssign = new MenuItemEx(mnuAuthMethod, SWT.CASCADE);
         mniAuthMethodAssign.setText("Assign domain");
         mniAuthMethodAssign.setName("mniAuthMethodAssign");
         mniAuthMethodAssign.setServiceMethodName("assignAuthMethodsDomain");
         Menu mnuAuthMethodAssign = new Menu(mniAuthMethodAssign);
         mniAuthMethodAssign.setMenu(mnuAuthMethodAssign);
         
         // Items are added in contextDomains order, and menuShown relies on that order: submenu
         // item i is enabled or disabled from contextDomains.get(i).
         for (AuthDomainT domain : contextDomains) {
            // Copied into a final local so each anonymous listener keeps its own domain id.
            final Integer domainId = domain.getId();
            MenuItemEx mniAuthMethodAssignDomain = new MenuItemEx(mnuAuthMethodAssign, SWT.NONE);
            mniAuthMethodAssignDomain.setText(domain.getName());
            mniAuthMethodAssignDomain.addSelectionListener(new SelectionAdapter() {
               @Override
               public void widgetSelected(SelectionEvent e) {
                  // Only methods not already in this domain are sent. A method with no domain is
                  // included, because equals(null) is false. For example, if the selected methods
                  // are in domains 3, none and 5, clicking domain 5 sends the first two ids.
                  List<Integer> methodIds = new ArrayList<Integer>();
                  for (AuthMethodT method : getSelectedEntities()) {
                     if (!domainId.equals(method.getDomainId())) {
                        methodIds.add(method.getId());
                     }
                  }
                  AuthService authService = (AuthService)BaseClientAppContext.getCurrentAppService();
                  try {
                     // The id list becomes an Integer array for the service. After success the
                     // model reloads so the table shows the new domains; any exception goes to
                     // error() and skips the reload.
                     authService.assignAuthMethodsDomain(CollectionUtilsEx.toArray(methodIds, Integer.class), domainId);
                     getModel().reload();
                  } catch (Exception exception) {
                     error(exception);
                  }
               }
            });
         }
         MenuItemEx mniAuthMethodUnassignDomain = new MenuItemEx(mnuAuthMethod, SWT.NONE);
         mniAuthMethodUnassignDomain.setText("Unassign domain");
         mniAuthMethodUnassignDomain.setName("mniAuthMethodUnassign");
         mniAuthMethodUnassignDomain.setServiceMethodName("unassignAuthMethodsDomain");
         mniAuthMethodUnassignDomain.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               // Only methods that currently have a domain are sent, so a selection where no
               // method has a domain yields an empty array.
               List<Integer> methodIds = new ArrayList<Integer>();
               for (AuthMethodT method : getSelectedEntities()) {
                  if (method.getDomainId()!=null) {
                     methodIds.add(method.getId());
                  }
               }
               AuthService authService = (AuthService)BaseClientAppContext.getCurrentAppService();
               try {
                  authService.unassignAuthMethodsDomain(CollectionUtilsEx.toArray(methodIds, Integer.class));
                  getModel().reload();
               } catch (Exception exception) {
                  error(exception);
               }
            }
         });
         
         // Runs each time the context menu opens, so the enabled state follows the selection at
         // that moment.
         mnuAuthMethod.addMenuListener(new MenuAdapter() {
            public void menuShown(MenuEvent e) {
               // enable each domain item unless every selected method already has that domain
               AuthMethodT[] selectedAuthMethods = getSelectedEntities();
               if (selectedAuthMethods.length!=0) {
                  mniAuthMethodAssign.setEnabled(true);
                  // Computed once, before the domain loop (which does not run when the context has
                  // no domains): false as soon as any selected method has a domain.
                  boolean allUnassigned = true;
                  for (AuthMethodT method : selectedAuthMethods) {
                     if (method.getDomainId()!=null) {
                        allUnassigned = false;
                     }
                  }
                  // Example: context domains are [7, 9] and both selected methods are in 7. Item 0
                  // is disabled, item 1 is enabled, and Unassign is enabled. Whenever a domain
                  // item is enabled, at least one selected method differs from that domain, so
                  // clicking it sends a non-empty id list.
                  for (int domainIndex=0; domainIndex!=contextDomains.size(); domainIndex++) {
                     AuthDomainT domain = contextDomains.get(domainIndex);
                     boolean allAssigned = true;
                     for (AuthMethodT method : selectedAuthMethods) {
                        // Stops at the first method not in this domain.
                        if (!domain.getId().equals(method.getDomainId())) {
                           allAssigned = false;
                           break;
                        }
                     }
                     mnuAuthMethodAssign.getItem(domainIndex).setEnabled(!allAssigned);
                  }
                  mniAuthMethodUnassignDomain.setEnabled(!allUnassigned);
               } else {
                  // With nothing selected both top-level entries are disabled; the submenu's
                  // domain items are not updated in this branch.
                  mniAuthMethodAssign.setEnabled(false);
                  mniAuthMethodUnassignDomain.setEnabled(false);
               }                  
            }
         });
      }
   }
}
