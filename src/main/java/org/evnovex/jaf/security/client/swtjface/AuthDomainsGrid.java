/*
 * A browse grid of AuthDomainT that allows sorting on several columns at once. Its filter row
 * holds ID, Name and Authority context controls in six columns. The context combo is filled from
 * AuthService with a leading null entry. The table shows an index and sortable ID, Name and
 * context-name columns. At runtime the grid is initialized with AuthDomainsGridModel, which
 * supplies AuthDomainDlg and a starting pattern that holds an empty AuthContextT.
 */
package org.evnovex.jaf.security.client.swtjface;

import java.beans.Beans;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.evnovex.jaf.app.BaseClientAppContext;
import org.evnovex.jaf.security.domain.AuthContextT;
import org.evnovex.jaf.security.domain.AuthDomainT;
import org.evnovex.jaf.security.service.AuthService;
import org.evnovex.jaf.swtjface.widgets.ComboEx;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.TextEx;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseEntitiesGrid;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseManagebleEntitiesGridModel;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.BindableEntitiesGridColumn;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.column.IndexEntitiesGridColumn;

public class AuthDomainsGrid extends BaseEntitiesGrid<Integer, AuthDomainT> {
  /**
   * The model ties the grid to AuthDomainDlg and gives it the pattern from createInitialPattern.
   */
  private static class AuthDomainsGridModel extends BaseManagebleEntitiesGridModel<Integer, AuthDomainT> {
    public AuthDomainsGridModel() {
      super(AuthDomainT.class, createInitialPattern(), AuthDomainDlg.class);
    }

    /**
     * This must be static: it is evaluated inside the super(...) argument list, before the
     * instance exists, where Java forbids instance methods.
     */
    private static AuthDomainT createInitialPattern() {
      AuthDomainT initialPattern = new AuthDomainT();
      // The pattern carries an empty context object, so its context is not null even when no
      // context is chosen.
      initialPattern.setContext(new AuthContextT());
      return initialPattern;
    }
  }

  public AuthDomainsGrid(Composite parent, int style) {
    super(parent, AuthDomainT.class, style);
    GridLayout gridLayout = new GridLayout();
    gridLayout.horizontalSpacing = 10;
    // Six columns place the three label and control pairs (ID, Name, context) on one filter row.
    gridLayout.numColumns = 6;
    getFilterContentComposite().setLayout(gridLayout);
    setTitle("Authority domains");
    // This grid allows sorting on several columns at once.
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

    LabelEx lblContext = new LabelEx(getFilterContentComposite(), SWT.NONE);
    lblContext.setName("lblContext");
    lblContext.setPropertyName("");
    lblContext.setText("Authority context");

    // The combo is bound to "contextId", lists contexts by "name" and matches them by "id", the
    // same settings AuthDomainDlg uses.
    ComboEx cmbContext = new ComboEx(getFilterContentComposite(), SWT.READ_ONLY);
    cmbContext.setLabelPropertyName("name");
    cmbContext.setPropertyName("contextId");
    cmbContext.setIdentityPropertyName("id");
    cmbContext.setLayoutData(new GridData(180, SWT.DEFAULT));

    if (!Beans.isDesignTime()) {
      IObservableList elementsList = cmbContext.getElementsList();
      // The leading null entry comes first in the list, before every context loaded below.
      elementsList.add(null);
      // The contexts are fetched once, while the grid is being constructed.
      elementsList.addAll(((AuthService)BaseClientAppContext.getCurrentAppService()).findAllAuthContexts());
    }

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

    BindableEntitiesGridColumn tbcContext = new BindableEntitiesGridColumn(getTable(), SWT.NONE);
    tbcContext.setName("tbcContext");
    // This column shows the nested path "context.name" and is sortable like the others.
    tbcContext.setPropertyName("context.name");
    tbcContext.setWidth(100);
    tbcContext.setText("Authority context");
    tbcContext.setSortable(true);

    // At design time the grid is left without a model, just as the service call above is skipped.
    if (!Beans.isDesignTime()) {
      initialize(new AuthDomainsGridModel());
    }
  }
}
