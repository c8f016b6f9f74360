/*
 * Starts the example server and client once for the class, on an in-memory database and a free
 * push port, seeds products and opens the example window without blocking. The tests then drive
 * the audit screens by sending SWT events from the test thread and read the grids' cell text back.
 * Helpers find widgets through a recursive walk, matching by type and by property name or
 * Localizer name data. Modal dialogs go through inDialog: it queues the job before the trigger
 * opens the dialog's own event loop. All state is static and set up once, so products and events
 * created by one test remain visible to the tests that run after it.
 */
package org.evnovex.jaf.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.evnovex.jaf.app.BaseAppContext;
import org.evnovex.jaf.app.BaseClientAppContext;
import org.evnovex.jaf.app.BaseUserContext;
import org.evnovex.jaf.audit.client.swtjface.auditEvent.AuditEventAuditChangesGrid;
import org.evnovex.jaf.audit.client.swtjface.auditEvent.EntityAuditEventsGrid;
import org.evnovex.jaf.audit.client.swtjface.auditEvent.EntityAuditViewerImpl;
import org.evnovex.jaf.example.product.Product;
import org.evnovex.jaf.example.product.ProductService;
import org.evnovex.jaf.example.product.ProductT;
import org.evnovex.jaf.persistence.PatternListSearchData;
import org.evnovex.jaf.swtjface.Localizer;
import org.evnovex.jaf.swtjface.widgets.CheckBox;
import org.evnovex.jaf.swtjface.widgets.ComboEx;
import org.evnovex.jaf.swtjface.widgets.TextEx;
import org.evnovex.jaf.swtjface.widgets.dateTimePeriod.DateTimePeriod;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseEntitiesGrid;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The audit screens (org.evnovex.jaf.audit.client.swtjface.auditEvent) opened from the example
 * window's Audit menu, driven under Xvfb against ExampleApp's context, on the products AuditScreens
 * seeds: "Cup" (renamed "Big cup", repriced) and "Mug".
 */
public class AuditScreensTest {

	/**
	 * Work to run inside a dialog; it receives the newest shell, which is taken to be the dialog.
	 */
	private interface DialogJob {
		void run(Shell shell) throws Exception;
	}

	/**
	 * Shared by all tests: set once in start and released in stop.
	 */
	private static ConfigurableApplicationContext context;
	private static ExampleWindow window;
	private static Display display;
	private static ProductService productService;
	private static Long cupId;
	private static Long mugId;

	@BeforeClass
	public static void start() throws Exception {
		try (ServerSocket probe = new ServerSocket(0)) {
			System.setProperty("asynctask.serverpush.port", String.valueOf(probe.getLocalPort()));
		}
		System.setProperty("jdbc.url", "jdbc:hsqldb:mem:auditscreens");
		// The properties are cleared in finally, so they do not leak into later test classes even
		// when start fails.
		try {
			context = ExampleApp.start();
		} finally {
			System.clearProperty("asynctask.serverpush.port");
			System.clearProperty("jdbc.url");
		}
		ExampleApp.startClient(context);
		productService = BaseClientAppContext.getCurrentAppService();
		AuditScreens.seedProducts();
		// Seeding has already renamed the cup, so it is found as "Big cup". Every other product's
		// id goes to mugId, which works because only the two seeded products exist at this point.
		for (ProductT product : productService.listProducts(new PatternListSearchData<Long, ProductT>(new ProductT())).getItems()) {
			if (product.getName().equals("Big cup")) {
				cupId = product.getId();
			} else {
				mugId = product.getId();
			}
		}

		window = new ExampleWindow(context);
		AuditScreens.addTo(window);
		// Non-blocking open returns at once, so the test thread pumps the display itself.
		window.setBlockOnOpen(false);
		window.open();
		display = window.getShell().getDisplay();
	}

	@AfterClass
	public static void stop() {
		// The null checks cover a start that failed part way.
		if (window != null) {
			window.close();
		}
		if (context != null) {
			context.close();
		}
		// Clears the thread-bound security, user and app contexts so later test classes start
		// clean.
		SecurityContextHolder.clearContext();
		BaseUserContext.setCurrent(null);
		BaseAppContext.setCurrent(null);
	}

	/** Opens the screen from the Audit menu; its grid is the selected tab's control. */
	@SuppressWarnings("unchecked")
	private static <G extends BaseEntitiesGrid<?, ?>> G open(String text) {
		// Clicking the menu item opens the screen as the selected tab of the first TabFolder. Its
		// control is cast unchecked to the caller's grid type, so a wrong type shows up only where
		// the caller uses it. A missing menu or item throws an AssertionError that carries the
		// text.
		for (MenuItem menu : window.getShell().getMenuBar().getItems()) {
			if (menu.getText().equals(AuditScreens.MENU_TEXT)) {
				for (MenuItem item : menu.getMenu().getItems()) {
					if (item.getText().equals(text)) {
						click(item);
						TabFolder tabFolder = find(window.getShell(), TabFolder.class).get(0);
						return (G) tabFolder.getItem(tabFolder.getSelectionIndex()).getControl();
					}
				}
			}
		}
		throw new AssertionError(text);
	}

	private static void click(Widget widget) {
		// notifyListeners runs the Selection listeners synchronously but changes no widget state.
		// That is why the helpers set the selection or text first and then fire the event.
		widget.notifyListeners(SWT.Selection, new Event());
	}

	private static void click(BaseEntitiesGrid<?, ?> grid, String toolItemName) {
		// Uses the grid's first ToolBar and matches its items by the Localizer name stored as
		// widget data.
		for (ToolItem item : find(grid, org.eclipse.swt.widgets.ToolBar.class).get(0).getItems()) {
			if (toolItemName.equals(item.getData(Localizer.NAME_DATA_KEY))) {
				click(item);
				return;
			}
		}
		throw new AssertionError(toolItemName);
	}

	/**
	 * Depth-first with the control itself first, so get(0) in callers is the first match in that
	 * order.
	 */
	private static <C extends Control> List<C> find(Control control, Class<C> type) {
		List<C> found = new ArrayList<>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	private static TextEx text(Control control, String propertyName) {
		for (TextEx text : find(control, TextEx.class)) {
			if (propertyName.equals(text.getPropertyName())) {
				return text;
			}
		}
		throw new AssertionError(propertyName);
	}

	/** Chooses the combo's item of that text ("" for none). */
	private static void choose(Control control, String propertyName, String item) {
		for (ComboEx combo : find(control, ComboEx.class)) {
			if (propertyName.equals(combo.getPropertyName())) {
				// After the selection changes, the Selection event lets the screen's listeners act
				// on the new item, for example to refilter.
				combo.select(combo.indexOf(item));
				click(combo);
				return;
			}
		}
		throw new AssertionError(propertyName);
	}

	private static void tick(Control control, String propertyName, boolean ticked) {
		for (CheckBox checkBox : find(control, CheckBox.class)) {
			if (propertyName.equals(checkBox.getPropertyName())) {
				checkBox.setSelection(ticked);
				click(checkBox);
				return;
			}
		}
		throw new AssertionError(propertyName);
	}

	/** The rows as shown: the cells of the given columns joined by blanks. */
	private static List<String> rows(BaseEntitiesGrid<?, ?> grid, int... columns) {
		List<String> rows = new ArrayList<>();
		for (TableItem item : grid.getTable().getItems()) {
			List<String> cells = new ArrayList<>();
			for (int column : columns) {
				cells.add(item.getText(column));
			}
			rows.add(StringUtils.join(cells, " "));
		}
		return rows;
	}

	private static void select(BaseEntitiesGrid<?, ?> grid, int index) {
		grid.getTable().select(index);
		// The Selection event lets dependent views, such as the changes grid under an events grid,
		// follow the newly selected row.
		click(grid.getTable());
	}

	private static void press(Shell shell, int buttonId) {
		for (Button button : find(shell, Button.class)) {
			// Dialog buttons carry their button id as an Integer in their data, which is what this
			// matches on.
			if (Integer.valueOf(buttonId).equals(button.getData())) {
				click(button);
				return;
			}
		}
		throw new AssertionError("button " + buttonId);
	}

	private static void press(Shell shell, String text) {
		for (Button button : find(shell, Button.class)) {
			if (text.equals(button.getText())) {
				click(button);
				return;
			}
		}
		throw new AssertionError("button " + text);
	}

	/** Runs the trigger, which opens a modal dialog, and the job in it; then closes the dialog if open. */
	private static void inDialog(Runnable trigger, DialogJob job) throws Exception {
		// The job is queued with asyncExec before the trigger runs. The trigger then opens a modal
		// dialog whose own event loop runs the job while the dialog is showing. If no dialog
		// opens, the job runs in the loop below instead and fails with "no dialog".
		int shellsBefore = display.getShells().length;
		Throwable[] failure = new Throwable[1];
		boolean[] done = new boolean[1];
		display.asyncExec(() -> {
			Shell shell = display.getShells()[display.getShells().length - 1];
			try {
				assertTrue("no dialog", display.getShells().length > shellsBefore);
				job.run(shell);
			} catch (Throwable throwable) {
				failure[0] = throwable;
			} finally {
				done[0] = true;
				// The check against the main shell keeps a run with no dialog from closing the
				// example window. A dialog the job already closed is skipped because it is
				// disposed.
				if (!shell.isDisposed() && shell != window.getShell()) {
					((Window) shell.getData()).close();
				}
			}
		});
		trigger.run();
		// The done flag keeps the display pumping until the job has run. Any failure is captured
		// and rethrown on the test thread so JUnit sees it.
		while (!done[0]) {
			display.readAndDispatch();
		}
		if (failure[0] instanceof Exception) {
			throw (Exception) failure[0];
		} else if (failure[0] != null) {
			throw (Error) failure[0];
		}
	}

	/** The grid of the (non-modal) entity history dialog of that title. */
	private static EntityAuditEventsGrid history(String title) {
		// History dialogs are not modal, so they are found among all open shells by title; the
		// first match wins.
		for (Shell shell : display.getShells()) {
			if (shell.getText().equals(title)) {
				return find(shell, EntityAuditEventsGrid.class).get(0);
			}
		}
		throw new AssertionError(title);
	}

	@Test
	public void contextEventsAreFilteredAndOpenedWithTheirChanges() throws Exception {
		BaseEntitiesGrid<?, ?> grid = open("Audit Events");
		ComboEx entityTypes = find(grid.getFilterContentComposite(), ComboEx.class).get(0);
		// The entity type combo offers a blank entry for no filter, then the audited Product type.
		assertEquals(Arrays.asList("", Product.class.getName()), Arrays.asList(entityTypes.getItems()));
		choose(grid, "entityTypeId", Product.class.getName());
		text(grid, "entityRef").setText(cupId.toString());
		// The assertions right after a setText rely on the grid refiltering when the filter text
		// changes. Columns 1, 3 and 5 show entity type, event type and user.
		assertEquals(Arrays.asList(Product.class.getName() + " INSERTED admin", Product.class.getName() + " UPDATED admin"),
				rows(grid, 1, 3, 5));
		choose(grid, "type", "UPDATED");
		assertEquals(Arrays.asList("UPDATED"), rows(grid, 3));
		choose(grid, "type", "");
		text(grid, "revision.appUserIdentity").setText("nobody");
		assertEquals(0, rows(grid).size());
		text(grid, "revision.appUserIdentity").setText("admin");
		DateTimePeriod period = find(grid, DateTimePeriod.class).get(0);
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		// dd/MM/yyyy: today to today keeps both cup events, while a till date of yesterday leaves
		// none.
		period.getFromText().setText(format.format(new Date()));
		period.getTillText().setText(format.format(new Date()));
		assertEquals(2, rows(grid).size());
		period.getTillText().setText(format.format(DateUtils.addDays(new Date(), -1)));
		assertEquals(0, rows(grid).size());
		period.getTillText().setText("");
		text(grid, "entityRef").setText("");
		choose(grid, "entityTypeId", "");
		// containsAll rather than equality, because other tests can add more events to the shared
		// database.
		assertTrue(rows(grid, 2, 3).containsAll(Arrays.asList(cupId + " UPDATED", mugId + " INSERTED")));

		// The UPDATED event of the cup in its view-only dialog, its changes on the tab.
		text(grid, "entityRef").setText(cupId.toString());
		choose(grid, "type", "UPDATED");
		select(grid, 0);
		// DefaultSelection, the double-click or Enter event, opens the selected event in a
		// view-only dialog.
		inDialog(() -> grid.getTable().notifyListeners(SWT.DefaultSelection, new Event()), shell -> {
			assertEquals("DEFAULT " + Product.class.getName() + " " + cupId + " UPDATED admin",
					StringUtils.join(new String[] { text(shell, "entityType.context.name").getText(), text(shell, "entityType.name").getText(),
						text(shell, "entityRef").getText(), text(shell, "type").getText(), text(shell, "revision.appUserIdentity").getText() }, " "));
			assertFalse(text(shell, "entityRef").getEditable());
			AuditEventAuditChangesGrid changes = find(shell, AuditEventAuditChangesGrid.class).get(0);
			// Change rows read as property, old value, new value.
			assertEquals(Arrays.asList("name Cup Big cup", "price 1.00 1.50"), rows(changes, 1, 2, 3));
		});
	}

	@Test
	public void productHistoryOpensFromTheAuditButtonAndForTheTransientType() throws Exception {
		BaseEntitiesGrid<?, ?> products = open("Products");
		inDialog(() -> click(products, "tliCreate"), shell -> {
			text(shell, "name").setText("Tea");
			text(shell, "price").setText("2.50");
			press(shell, IDialogConstants.OK_ID);
		});
		// Column 2 holds the name and column 1 the id. The row index is found once and used again
		// after the edit.
		int tea = rows(products, 2).indexOf("Tea");
		select(products, tea);
		inDialog(() -> click(products, "tliEdit"), shell -> {
			text(shell, "name").setText("Green tea");
			text(shell, "price").setText("3.00");
			press(shell, IDialogConstants.OK_ID);
		});
		String teaId = rows(products, 1).get(tea);
		inDialog(() -> click(products, "tliView"), shell -> {
			// The Audit button opens a non-modal history shell titled "Product [id]", found while
			// the view dialog is still open.
			press(shell, "Audit...");
			EntityAuditEventsGrid history = history("Product [" + teaId + "]");
			assertEquals(Arrays.asList("INSERTED admin", "UPDATED admin"), rows(history, 1, 3));
			AuditEventAuditChangesGrid changes = find(history, AuditEventAuditChangesGrid.class).get(0);
			select(history, 1);
			assertEquals(Arrays.asList("name Tea Green tea", "price 2.50 3.00"), rows(changes, 1, 2, 3));
			select(history, 0);
			// The INSERTED event's name change has an empty old value, which leaves two blanks
			// between the cells.
			assertEquals(Arrays.asList("name  Tea"), rows(changes, 1, 2, 3));
			history.getShell().close();
		});

		// Given the grids' transient type, the viewer still finds the persistent type's events.
		EntityAuditViewerImpl.DEFAULT_ENTITY_AUDIT_VIEWER.viewEntityAudit(window.getShell(), ProductT.class, Long.valueOf(teaId));
		EntityAuditEventsGrid history = history(ExampleWindow.TITLE + " [" + teaId + "]");
		assertEquals(2, rows(history).size());
		history.getShell().close();
	}

	@Test
	public void eventChangesAreFilteredByPropertyValuePrefixAndEmptiness() throws Exception {
		// Opens the cup's history directly in the DEFAULT context, without going through any
		// dialog.
		EntityAuditEventsGrid.open(window.getShell(), "DEFAULT", Product.class, cupId);
		EntityAuditEventsGrid history = history(ExampleWindow.TITLE + " [" + cupId + "]");
		AuditEventAuditChangesGrid changes = find(history, AuditEventAuditChangesGrid.class).get(0);
		try {
			// Row 1 is the UPDATED event, which changed both name and price; row 0 is the INSERTED
			// event.
			select(history, 1);
			assertEquals(Arrays.asList("", "name", "price"), Arrays.asList(find(changes, ComboEx.class).get(0).getItems()));
			choose(changes, "entityPropertyId", "price");
			assertEquals(Arrays.asList("price"), rows(changes, 1));
			choose(changes, "entityPropertyId", "");
			// "cU" matches the old value "Cup" and "up" matches nothing, so the filter is a
			// case-insensitive prefix match. Likewise "1.5" matches the new price "1.50".
			text(changes, "oldValue").setText("cU");
			assertEquals(Arrays.asList("name"), rows(changes, 1));
			text(changes, "oldValue").setText("up");
			assertEquals(0, rows(changes).size());
			text(changes, "oldValue").setText("");
			text(changes, "newValue").setText("1.5");
			assertEquals(Arrays.asList("price"), rows(changes, 1));
			text(changes, "newValue").setText("");
			// Ticking emptyOldValue disables the old value text. No change of the update has an
			// empty old value.
			tick(changes, "emptyOldValue", true);
			assertFalse(text(changes, "oldValue").getEnabled());
			assertEquals(0, rows(changes).size());
			// The INSERTED event: the name had no old value.
			select(history, 0);
			assertEquals(Arrays.asList("name"), rows(changes, 1));
			tick(changes, "emptyOldValue", false);
			// Swapping to emptyNewValue re-enables the old value text. No inserted change lacks a
			// new value.
			tick(changes, "emptyNewValue", true);
			assertTrue(text(changes, "oldValue").getEnabled());
			assertEquals(0, rows(changes).size());
		} finally {
			// The history shell outlives the test, so it is closed even when an assertion fails.
			history.getShell().close();
		}
	}
}
