package org.evnovex.jaf.example;

import java.math.BigDecimal;

import org.apache.commons.lang.Validate;
import org.eclipse.jface.action.MenuManager;
import org.evnovex.jaf.app.BaseClientAppContext;
import org.evnovex.jaf.audit.client.swtjface.auditEvent.AuditEventsGrid;
import org.evnovex.jaf.audit.client.swtjface.auditEvent.EntityAuditViewerImpl;
import org.evnovex.jaf.example.product.ProductService;
import org.evnovex.jaf.example.product.ProductT;
import org.evnovex.jaf.example.product.ProductsGrid;
import org.evnovex.jaf.persistence.PatternListSearchData;
import org.evnovex.jaf.swtjface.dialogs.AbstractEntityDlg;

/**
 * The audit screens (org.evnovex.jaf.audit.client.swtjface.auditEvent) in the example window: the
 * Audit menu opens the events of the audit context "DEFAULT" and the example's audited products,
 * each on a tab of its own (or shows its tab when it is open already). The dialog of a product has
 * an Audit button, which shows that product's history
 * (EntityAuditViewerImpl.DEFAULT_ENTITY_AUDIT_VIEWER). {@link #seedProducts()} gives the screens
 * some data to show at first start.
 */
public final class AuditScreens {

    public static final String MENU_TEXT = "&Audit";

    private AuditScreens() {
    }

    /**
     * Adds the Audit menu to the window's menu bar and sets the entity dialogs' audit viewer.
     */
    public static void addTo(ExampleWindow window) {
        Validate.notNull(window);
        // A static setting of AbstractEntityDlg, so it holds for every entity dialog opened
        // afterwards, the product dialog's included, and it has to be set before any of them
        // opens.
        AbstractEntityDlg.setEntityAuditViewer(EntityAuditViewerImpl.DEFAULT_ENTITY_AUDIT_VIEWER);
        MenuManager auditMenuManager = new MenuManager(MENU_TEXT);
        auditMenuManager.add(new ScreenAction(window, "Audit Events", AuditEventsGrid.class));
        auditMenuManager.add(new ScreenAction(window, "Products", ProductsGrid.class));
        window.getMenuBarManager().add(auditMenuManager);
        // Forces the menu bar to take in the menu just added.
        window.getMenuBarManager().update(true);
    }

    /**
     * Stores the products "Cup" (then renamed "Big cup" and repriced) and "Mug" through the current
     * client context's application service, unless there are products already.
     */
    public static void seedProducts() {
        ProductService productService = BaseClientAppContext.getCurrentAppService();
        // Seeds only an empty product table, so a restart on the same data adds no second cup and
        // mug.
        if (productService.listProducts(new PatternListSearchData<Long, ProductT>(new ProductT())).getItemsCount() == 0) {
            Long cupId = productService.insertProduct(newProduct("Cup", "1.00"));
            productService.insertProduct(newProduct("Mug", "2.00"));
            // Reads the stored cup back and updates it, so its history has an update after the
            // insert: the rename and the price change from 1.00 to 1.50.
            ProductT cup = productService.getProductById(cupId);
            cup.setName("Big cup");
            cup.setPrice(new BigDecimal("1.50"));
            productService.updateProduct(cup);
        }
    }

    private static ProductT newProduct(String name, String price) {
        ProductT product = new ProductT();
        product.setName(name);
        // Built from the string, so the price keeps its scale: "1.00" stays 1.00, not 1.
        product.setPrice(new BigDecimal(price));
        return product;
    }
}
