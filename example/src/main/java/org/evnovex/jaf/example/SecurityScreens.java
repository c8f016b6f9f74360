package org.evnovex.jaf.example;

import org.apache.commons.lang.Validate;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.evnovex.jaf.security.client.swtjface.AuthBeansGrid;
import org.evnovex.jaf.security.client.swtjface.AuthContextsGrid;
import org.evnovex.jaf.security.client.swtjface.AuthDomainsGrid;
import org.evnovex.jaf.security.client.swtjface.AuthMethodsGrid;
import org.evnovex.jaf.security.client.swtjface.AuthRolesGrid;
import org.evnovex.jaf.security.client.swtjface.CurrentAuthContextAuthBeansGrid;
import org.evnovex.jaf.security.client.swtjface.CurrentAuthContextAuthDomainsGrid;
import org.evnovex.jaf.security.client.swtjface.CurrentAuthContextAuthMethodsGrid;
import org.evnovex.jaf.security.client.swtjface.CurrentAuthContextAuthRolesGrid;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseEntitiesGrid;

/**
 * The security administration screens (011_swtjface) in the example window: the Security menu has
 * an item per screen, which opens the screen's grid on a tab of its own, or shows its tab when it
 * is open already. The grids reach the server through the current client context's application
 * service (ExampleApp sets it).
 */
public final class SecurityScreens {

    public static final String MENU_TEXT = "&Security";

    private SecurityScreens() {
    }

    /**
     * Adds the Security menu to the window's menu bar.
     */
    public static void addTo(ExampleWindow window) {
        Validate.notNull(window);
        MenuManager securityMenuManager = new MenuManager(MENU_TEXT);
        securityMenuManager.add(new ScreenAction(window, "Authority Contexts", AuthContextsGrid.class));
        securityMenuManager.add(new Separator());
        securityMenuManager.add(new ScreenAction(window, "Authority Beans", AuthBeansGrid.class));
        securityMenuManager.add(new ScreenAction(window, "Authority Beans (Current Context)", CurrentAuthContextAuthBeansGrid.class));
        securityMenuManager.add(new ScreenAction(window, "Authority Methods", AuthMethodsGrid.class));
        securityMenuManager.add(new ScreenAction(window, "Authority Methods (Current Context)", CurrentAuthContextAuthMethodsGrid.class));
        securityMenuManager.add(new Separator());
        securityMenuManager.add(new ScreenAction(window, "Authority Roles", AuthRolesGrid.class));
        securityMenuManager.add(new ScreenAction(window, "Authority Roles (Current Context)", CurrentAuthContextAuthRolesGrid.class));
        securityMenuManager.add(new ScreenAction(window, "Authority Domains", AuthDomainsGrid.class));
        securityMenuManager.add(new ScreenAction(window, "Authority Domains (Current Context)", CurrentAuthContextAuthDomainsGrid.class));
        window.getMenuBarManager().add(securityMenuManager);
        window.getMenuBarManager().update(true);
    }

    /**
     * Opens one screen: a grid made through its constructor taking the parent and style.
     */
    private static class ScreenAction extends Action {

        private final ExampleWindow window;

        private final Class<? extends BaseEntitiesGrid<?, ?>> gridType;

        private Control control;

        ScreenAction(ExampleWindow window, String text, Class<? extends BaseEntitiesGrid<?, ?>> gridType) {
            super(text);
            this.window = window;
            this.gridType = gridType;
        }

        @Override
        public void run() {
            if (control == null || control.isDisposed()) {
                window.addScreen(getText(), new ExampleWindow.Screen() {
                    @Override
                    public Control createControl(Composite parent) {
                        try {
                            control = gridType.getConstructor(Composite.class, int.class).newInstance(parent, SWT.NONE);
                        } catch (ReflectiveOperationException exception) {
                            throw new IllegalStateException(exception);
                        }
                        return control;
                    }
                });
            }
            TabFolder tabFolder = (TabFolder) control.getParent();
            for (TabItem tabItem : tabFolder.getItems()) {
                if (tabItem.getControl() == control) {
                    tabFolder.setSelection(tabItem);
                }
            }
        }
    }
}
