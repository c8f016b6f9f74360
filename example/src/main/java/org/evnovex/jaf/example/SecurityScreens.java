package org.evnovex.jaf.example;

import org.apache.commons.lang.Validate;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.evnovex.jaf.security.client.swtjface.AuthBeansGrid;
import org.evnovex.jaf.security.client.swtjface.AuthContextsGrid;
import org.evnovex.jaf.security.client.swtjface.AuthDomainsGrid;
import org.evnovex.jaf.security.client.swtjface.AuthMethodsGrid;
import org.evnovex.jaf.security.client.swtjface.AuthRolesGrid;
import org.evnovex.jaf.security.client.swtjface.CurrentAuthContextAuthBeansGrid;
import org.evnovex.jaf.security.client.swtjface.CurrentAuthContextAuthDomainsGrid;
import org.evnovex.jaf.security.client.swtjface.CurrentAuthContextAuthMethodsGrid;
import org.evnovex.jaf.security.client.swtjface.CurrentAuthContextAuthRolesGrid;

/**
 * The security administration screens (org.evnovex.jaf.security.client.swtjface) in the example
 * window: the Security menu has an item per screen, which opens the screen's grid on a tab of its
 * own, or shows its tab when it is open already. The grids reach the server through the current
 * client context's application service (ExampleApp sets it).
 */
public final class SecurityScreens {

    public static final String MENU_TEXT = "&Security";

    private SecurityScreens() {
    }

    /**
     * Adds the Security menu to the window's menu bar.
     */
    public static void addTo(ExampleWindow window) {
        // The window's menu bar must exist, as ExampleWindow's constructor adds it.
        Validate.notNull(window);
        MenuManager securityMenuManager = new MenuManager(MENU_TEXT);
        // Each item has its own ScreenAction, which remembers its grid, so choosing an item again
        // shows its open tab instead of adding one.
        securityMenuManager.add(new ScreenAction(window, "Authority Contexts", AuthContextsGrid.class));
        // Separators split the menu into contexts, then beans and methods, then roles and domains.
        securityMenuManager.add(new Separator());
        securityMenuManager.add(new ScreenAction(window, "Authority Beans", AuthBeansGrid.class));
        // Each screen comes in two forms, the "(Current Context)" item next to the plain one.
        securityMenuManager.add(new ScreenAction(window, "Authority Beans (Current Context)", CurrentAuthContextAuthBeansGrid.class));
        securityMenuManager.add(new ScreenAction(window, "Authority Methods", AuthMethodsGrid.class));
        securityMenuManager.add(new ScreenAction(window, "Authority Methods (Current Context)", CurrentAuthContextAuthMethodsGrid.class));
        securityMenuManager.add(new Separator());
        securityMenuManager.add(new ScreenAction(window, "Authority Roles", AuthRolesGrid.class));
        securityMenuManager.add(new ScreenAction(window, "Authority Roles (Current Context)", CurrentAuthContextAuthRolesGrid.class));
        securityMenuManager.add(new ScreenAction(window, "Authority Domains", AuthDomainsGrid.class));
        securityMenuManager.add(new ScreenAction(window, "Authority Domains (Current Context)", CurrentAuthContextAuthDomainsGrid.class));
        // Menus appear on the bar in the order of the addTo calls; ExampleApp adds this one before
        // the Audit menu.
        window.getMenuBarManager().add(securityMenuManager);
        // Forces the menu bar to take in the menu just added.
        window.getMenuBarManager().update(true);
    }
}
