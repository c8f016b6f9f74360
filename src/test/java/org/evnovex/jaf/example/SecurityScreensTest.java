/*
 * Drives the security administration screens of the example window through their SWT widgets, with
 * no real user input. Each test opens a screen from the Security menu, types into filter fields,
 * picks combo entries, selects rows and clicks tool items, menu items and dialog buttons, then
 * checks the grid rows or the stored entities through AuthService. start builds one application
 * context, one in-memory database with extra rows and one open window, and every test shares them,
 * so rows a test creates or deletes are seen by the tests after it. Widgets are found by walking
 * the control tree and matching a property name, a Localizer name or a button id. inDialog queues
 * the dialog work before firing the trigger, so the work can run while a dialog is open.
 */
package org.evnovex.jaf.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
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
import org.evnovex.jaf.persistence.Entity;
import org.evnovex.jaf.security.domain.AuthBeanT;
import org.evnovex.jaf.security.domain.AuthDomainT;
import org.evnovex.jaf.security.domain.AuthMethodT;
import org.evnovex.jaf.security.domain.AuthRoleT;
import org.evnovex.jaf.security.service.AuthService;
import org.evnovex.jaf.swtjface.Localizer;
import org.evnovex.jaf.swtjface.binding.PropertyPaths;
import org.evnovex.jaf.swtjface.dialogs.AbstractEntityDlg;
import org.evnovex.jaf.swtjface.widgets.ComboEx;
import org.evnovex.jaf.swtjface.widgets.TextEx;
import org.evnovex.jaf.swtjface.widgets.entitiesChoice.EntitiesChoice;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseEntitiesGrid;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseManagebleEntitiesGridModel;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The security screens (org.evnovex.jaf.security.client.swtjface) opened from the example window's
 * Security menu, driven through their tool bars, menus and dialogs under Xvfb against ExampleApp's
 * context. A context "OTHER" (bean "otherBean" with methods m1 and m2, SERVICE role "OTHER_ROLE"
 * given to m1, domain "otherDomain") and a BUSINESS role of the current context are stored beside
 * the synchronized ones.
 */
public class SecurityScreensTest {

	/**
	 * Work done inside an open dialog, given the dialog's shell; whatever it throws is caught in
	 * the asyncExec runnable and rethrown by inDialog.
	 */
	private interface DialogJob {
		void run(Shell shell) throws Exception;
	}

	private static ConfigurableApplicationContext context;
	private static ExampleWindow window;
	private static Display display;
	private static AuthService authService;
	private static JdbcTemplate jdbc;
	/**
	 * The id AuthService reports for its current context, used as the context of BUSINESS_ROLE and
	 * to check the context of the roles and domains the screens create.
	 */
	private static Integer currentContextId;
	/**
	 * Read back by name after the insert, because the id comes from auth_context_seq.
	 */
	private static Integer otherContextId;

	@BeforeClass
	public static void start() throws Exception {
		// Binding port 0 gets a port the OS reports free; the socket is closed at once and the
		// number is handed to the application through the property.
		try (ServerSocket probe = new ServerSocket(0)) {
			System.setProperty("asynctask.serverpush.port", String.valueOf(probe.getLocalPort()));
		}
		// A named in-memory HSQLDB database used by this class alone.
		System.setProperty("jdbc.url", "jdbc:hsqldb:mem:secscreens");
		try {
			context = ExampleApp.start();
		} finally {
			System.clearProperty("asynctask.serverpush.port");
			System.clearProperty("jdbc.url");
		}
		ExampleApp.startClient(context);
		authService = BaseClientAppContext.getCurrentAppService();
		currentContextId = authService.getCurrentAuthContext().getId();
		jdbc = new JdbcTemplate(context.getBean("dataSource", javax.sql.DataSource.class));
		// These rows are written with plain SQL and the same sequences, next to the rows the
		// application synchronized itself.
		jdbc.update("INSERT INTO auth_context (context_id, name) VALUES (NEXT VALUE FOR auth_context_seq, 'OTHER')");
		otherContextId = jdbc.queryForObject("SELECT context_id FROM auth_context WHERE name = 'OTHER'", Integer.class);
		jdbc.update("INSERT INTO auth_bean (bean_id, context_id, name) VALUES (NEXT VALUE FOR auth_bean_seq, ?, 'otherBean')", otherContextId);
		for (String method : new String[] { "m1", "m2" }) {
			// INSERT ... SELECT looks up otherBean's id, so m1 and m2 both belong to otherBean.
			jdbc.update("INSERT INTO auth_method (method_id, bean_id, name) SELECT NEXT VALUE FOR auth_method_seq, bean_id, ?"
					+ " FROM auth_bean WHERE name = 'otherBean'", method);
		}
		// One statement inserts two roles: OTHER_ROLE as a SERVICE role of OTHER and BUSINESS_ROLE
		// as a BUSINESS role of the current context.
		jdbc.update("INSERT INTO auth_role (role_id, name, type, context_id) VALUES (NEXT VALUE FOR auth_role_seq, 'OTHER_ROLE', 'SERVICE', ?),"
				+ " (NEXT VALUE FOR auth_role_seq, 'BUSINESS_ROLE', 'BUSINESS', ?)", otherContextId, currentContextId);
		jdbc.update("INSERT INTO auth_domain (domain_id, name, context_id) VALUES (NEXT VALUE FOR auth_domain_seq, 'otherDomain', ?)", otherContextId);
		// The cross join is filtered to the single pair m1 and OTHER_ROLE, so only m1 gets the
		// role and m2 starts with none.
		jdbc.update("INSERT INTO auth_method_role (method_id, role_id) SELECT method_id, role_id FROM auth_method, auth_role"
				+ " WHERE auth_method.name = 'm1' AND auth_role.name = 'OTHER_ROLE'");

		window = new ExampleWindow(context);
		SecurityScreens.addTo(window);
		// With blocking off, open returns at once. Events are then dispatched only when a test
		// pumps the display, as inDialog does.
		window.setBlockOnOpen(false);
		window.open();
		display = window.getShell().getDisplay();
	}

	@AfterClass
	public static void stop() {
		// Each field is checked for null because start may have failed before setting it.
		if (window != null) {
			window.close();
		}
		if (context != null) {
			context.close();
		}
		// Clears the security and current user and application contexts that the application start
		// left set on this thread.
		SecurityContextHolder.clearContext();
		BaseUserContext.setCurrent(null);
		BaseAppContext.setCurrent(null);
	}

	/**
	 * Looked up by name on each call because the domain's id came from a sequence.
	 */
	private static Integer otherDomainId() {
		return jdbc.queryForObject("SELECT domain_id FROM auth_domain WHERE name = 'otherDomain'", Integer.class);
	}

	/** Opens the screen from the Security menu; its grid is the selected tab's control. */
	@SuppressWarnings("unchecked")
	private static <G extends BaseEntitiesGrid<?, ?>> G open(String text) {
		// Walks the menu bar to the Security cascade, then to the item with the given text. After
		// the click, the grid is taken from the selected tab of the first TabFolder found, so this
		// relies on the click selecting the screen's tab. If no item matches, the AssertionError
		// names the text.
		for (MenuItem menu : window.getShell().getMenuBar().getItems()) {
			if (menu.getText().equals(SecurityScreens.MENU_TEXT)) {
				for (MenuItem item : menu.getMenu().getItems()) {
					if (item.getText().equals(text)) {
						click(item);
						TabFolder tabFolder = find(window.getShell(), TabFolder.class, new ArrayList<>()).get(0);
						return (G) tabFolder.getItem(tabFolder.getSelectionIndex()).getControl();
					}
				}
			}
		}
		throw new AssertionError(text);
	}

	/**
	 * Sends a synthetic Selection event straight to the listeners. No OS event is made, so the
	 * widget's own state is not changed by this call.
	 */
	private static void click(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
	}

	private static void click(BaseEntitiesGrid<?, ?> grid, String toolItemName) {
		click(tool(grid, toolItemName));
	}

	/**
	 * Searches only the first ToolBar under the control and matches items by the name stored under
	 * Localizer.NAME_DATA_KEY. It returns null when no item has that name, which tests use to
	 * check that an item is absent.
	 */
	private static ToolItem tool(Control control, String name) {
		for (ToolItem item : find(control, org.eclipse.swt.widgets.ToolBar.class, new ArrayList<>()).get(0).getItems()) {
			if (name.equals(item.getData(Localizer.NAME_DATA_KEY))) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Depth-first, with the control itself checked before its children, so get(0) on the result is
	 * the first match in that order. For example, a grid composite is tested before the tool bar
	 * inside it.
	 */
	private static <C extends Control> List<C> find(Control control, Class<C> type, List<C> found) {
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				find(child, type, found);
			}
		}
		return found;
	}

	/**
	 * Returns the first TextEx bound to the property. Tests call setText on it and expect the grid
	 * to filter at once: "OTH" turns two context rows into one.
	 */
	private static TextEx text(Control control, String propertyName) {
		for (TextEx text : find(control, TextEx.class, new ArrayList<>())) {
			if (propertyName.equals(text.getPropertyName())) {
				return text;
			}
		}
		throw new AssertionError(propertyName);
	}

	/** Chooses the combo's element with that label. */
	private static void choose(Control control, String propertyName, String label) {
		for (ComboEx combo : find(control, ComboEx.class, new ArrayList<>())) {
			if (propertyName.equals(combo.getPropertyName())) {
				// After the index is set in code, the synthetic selection lets the combo's
				// listeners and binding see the new value.
				combo.select(combo.indexOf(label));
				click(combo);
				return;
			}
		}
		throw new AssertionError(propertyName);
	}

	private static <ID extends Serializable, E extends Entity<ID>> List<E> rows(BaseEntitiesGrid<ID, E> grid) {
		// A copy of the entities the table shows, so later filtering or refreshing does not change
		// a list a test is iterating.
		return new ArrayList<>(grid.getTable().getEntities());
	}

	private static <ID extends Serializable, E extends Entity<ID>> E row(BaseEntitiesGrid<ID, E> grid, String name) {
		for (E entity : rows(grid)) {
			// The "name" property is read through PropertyPaths, so this works for any entity type
			// with a name. The first match is returned, or null if there is none.
			if (name.equals(PropertyPaths.getValue(entity, "name"))) {
				return entity;
			}
		}
		return null;
	}

	private static void select(BaseEntitiesGrid<?, ?> grid, Object... entities) {
		// Sets the viewer's selection, then fires Selection on the table so listeners that enable
		// tool items react. With no entities this clears the selection.
		grid.getTable().getViewer().setSelection(new StructuredSelection(entities));
		grid.getTable().notifyListeners(SWT.Selection, new Event());
	}

	private static void press(Shell shell, int buttonId) {
		for (Button button : find(shell, Button.class, new ArrayList<>())) {
			// JFace dialogs store each button's id as its data, so the button is matched by that
			// Integer, for example IDialogConstants.OK_ID.
			if (Integer.valueOf(buttonId).equals(button.getData())) {
				click(button);
				return;
			}
		}
		throw new AssertionError("button " + buttonId);
	}

	/** Shows the menu and clicks its item (in a cascade item's menu when the path has two texts). */
	private static MenuItem menuItem(Menu menu, String... path) {
		// SWT.Show is fired first so menus that fill or enable their items when shown are up to
		// date. A two-text path recurses once into the cascade item's menu with path[1]. The found
		// item is returned, and callers click it or read its state.
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems()) {
			if (item.getText().equals(path[0])) {
				return path.length == 1 ? item : menuItem(item.getMenu(), path[1]);
			}
		}
		throw new AssertionError(path[0]);
	}

	/**
	 * Runs the trigger, which opens a dialog, and the job in that dialog; the dialog is closed
	 * after the job if it still is open.
	 */
	private static void inDialog(Runnable trigger, DialogJob job) throws Exception {
		// Snapshot of the open shells. The job checks that there is at least one more shell, which
		// tells it a dialog opened.
		Shell[] before = display.getShells();
		// One-element arrays let the lambda pass back its failure and completion.
		Exception[] failure = new Exception[1];
		boolean[] done = new boolean[1];
		// Queued before the trigger runs, so when the trigger blocks in a modal dialog's event
		// loop, that loop runs this job. The newest shell is taken as the dialog.
		display.asyncExec(() -> {
			Shell shell = display.getShells()[display.getShells().length - 1];
			try {
				assertTrue("no dialog", display.getShells().length > before.length);
				job.run(shell);
			} catch (Exception | AssertionError exception) {
				// An AssertionError is wrapped so it can travel in the Exception slot. inDialog
				// then rethrows it after the event loop ends.
				failure[0] = exception instanceof Exception ? (Exception) exception : new Exception(exception);
			} finally {
				done[0] = true;
				// done is set first. The dialog is then closed through its Window if the job left
				// it open, so a blocked open in the trigger returns.
				if (display.getShells().length > before.length && !shell.isDisposed()) {
					((Window) shell.getData()).close();
				}
			}
		});
		trigger.run();
		// Dispatches events until the job has run, whether or not the trigger has already
		// returned.
		while (!done[0]) {
			display.readAndDispatch();
		}
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	@Test
	public void contextsAreListedFilteredAndViewed() throws Exception {
		BaseEntitiesGrid<Integer, ?> grid = open("Authority Contexts");
		// The two rows are the application's own context and OTHER.
		assertEquals(2, rows(grid).size());
		text(grid, "name").setText("OTH");
		assertEquals(1, rows(grid).size());
		select(grid, rows(grid).get(0));
		// Contexts have no Edit tool item, only View.
		assertNull(tool(grid, "tliEdit"));
		inDialog(() -> click(grid, "tliView"), shell -> {
			assertEquals("OTHER", text(shell, "name").getText());
			// The view dialog shows the name read-only.
			assertFalse(text(shell, "name").getEditable());
		});
	}

	@Test
	public void beansAreListedAndTheirDomainAndMethodRolesEdited() throws Exception {
		BaseEntitiesGrid<Integer, AuthBeanT> current = open("Authority Beans (Current Context)");
		assertNotNull(row(current, "authService"));
		// The current-context screen leaves out otherBean, which belongs to OTHER.
		assertNull(row(current, "otherBean"));
		text(current, "name").setText("authServ");
		assertEquals(1, rows(current).size());
		BaseEntitiesGrid<Integer, AuthBeanT> all = open("Authority Beans");
		choose(all, "contextId", "OTHER");
		assertEquals(1, rows(all).size());
		select(all, row(all, "otherBean"));
		// The bean of another context: the role columns are its context's roles.
		inDialog(() -> click(all, "tliEdit"), shell -> {
			choose(shell, "domainId", "otherDomain");
			BaseEntitiesGrid<?, ?> methods = find(shell, BaseEntitiesGrid.class, new ArrayList<>()).get(0);
			Table table = methods.getTable();
			// Column 3 is titled by the first role of the bean's context. Rows 0 and 1 are m1 and
			// m2, so the setup grant shows as Allowed on m1 only.
			assertEquals("OTHER_ROLE", table.getColumn(3).getText());
			assertEquals("Allowed", table.getItem(0).getText(3));
			assertEquals("Disallowed", table.getItem(1).getText(3));
			// Selecting both methods and choosing OTHER_ROLE in the "Allow role" submenu gives the
			// role to m2 as well. OK then saves the bean.
			select(methods, rows(methods).toArray());
			click(menuItem(table.getMenu(), "Allow role", "OTHER_ROLE"));
			press(shell, IDialogConstants.OK_ID);
		});
		AuthBeanT bean = authService.getAuthBeanById(row(all, "otherBean").getId());
		assertEquals(otherDomainId(), bean.getDomainId());
		// OTHER has only OTHER_ROLE, so get(0) is that role.
		Integer roleId = authService.findAuthRolesByContextId(otherContextId).get(0).getId();
		for (AuthMethodT method : authService.findAuthMethodsByBeanId(bean.getId())) {
			assertTrue(method.getName(), method.getRolesIds().contains(roleId));
		}
	}

	@Test
	public void methodsAreListedEditedAndAssignedToDomains() throws Exception {
		// Opened while the current context has no domains.
		BaseEntitiesGrid<Integer, AuthMethodT> current = open("Authority Methods (Current Context)");
		choose(current, "beanId", "authService");
		assertFalse(rows(current).isEmpty());
		for (AuthMethodT method : rows(current)) {
			assertEquals("authService", method.getBean().getName());
		}
		// The domain is created through the service after the screen opened, so the refresh below
		// is what makes the grid see it.
		AuthDomainT domain = new AuthDomainT();
		domain.setName("methodsDomain");
		domain.setContextId(currentContextId);
		Integer domainId = authService.insertAuthDomain(domain);
		AuthMethodT method = rows(current).get(0);
		authService.assignAuthMethodsDomain(new Integer[] { method.getId() }, domainId);
		click(current, "tliRefresh");
		select(current, rows(current).get(0));
		// "Unassign domain" is expected to be enabled once the selected method has a domain.
		MenuItem unassign = menuItem(current.getTable().getMenu(), "Unassign domain");
		assertTrue(unassign.getEnabled());
		click(unassign);
		assertNull(authService.getAuthMethodById(method.getId()).getDomainId());
		// The domain is deleted with its current version so the current context has no domains
		// again. The domains test expects an empty grid after its own removal.
		authService.deleteAuthDomainById(domainId, authService.getAuthDomainById(domainId).getVersion());

		BaseEntitiesGrid<Integer, AuthMethodT> all = open("Authority Methods");
		text(all, "name").setText("m2");
		AuthMethodT m2 = row(all, "m2");
		assertNotNull(m2);
		select(all, m2);
		// Recorded first because m2 may already have OTHER_ROLE if the beans test ran earlier; the
		// check below compares with the flipped state.
		boolean hadRole = !authService.getAuthMethodById(m2.getId()).getRolesIds().isEmpty();
		inDialog(() -> click(all, "tliEdit"), shell -> {
			choose(shell, "domainId", "otherDomain");
			// The first row of the first EntitiesChoice table is toggled. setChecked alone fires
			// no event, so a Selection event with detail CHECK and the item stands in for a
			// check-box click.
			Table roles = find(shell, EntitiesChoice.class, new ArrayList<>()).get(0).getTable();
			TableItem role = roles.getItem(0);
			role.setChecked(!role.getChecked());
			Event event = new Event();
			event.detail = SWT.CHECK;
			event.item = role;
			roles.notifyListeners(SWT.Selection, event);
			press(shell, IDialogConstants.OK_ID);
		});
		AuthMethodT edited = authService.getAuthMethodById(m2.getId());
		assertEquals(otherDomainId(), edited.getDomainId());
		assertEquals(!hadRole, !edited.getRolesIds().isEmpty());
	}

	@Test
	public void serviceRolesAreCreatedEditedAndRemovedButBusinessRolesNot() throws Exception {
		BaseEntitiesGrid<Integer, AuthRoleT> all = open("Authority Roles");
		choose(all, "contextId", "OTHER");
		assertEquals(1, rows(all).size());
		BaseEntitiesGrid<Integer, AuthRoleT> current = open("Authority Roles (Current Context)");
		// The filter "BUSINESS" leaves only BUSINESS_ROLE among the current context's roles.
		text(current, "name").setText("BUSINESS");
		assertEquals(1, rows(current).size());
		// Clearing the filter lets the created role show up in the rows read later.
		text(current, "name").setText("");
		inDialog(() -> click(current, "tliCreate"), shell -> {
			AbstractEntityDlg<?, ?> dialog = (AbstractEntityDlg<?, ?>) shell.getData();
			// OK with an empty name leaves the dialog open with a validation message. After a name
			// is typed, OK closes it.
			press(shell, IDialogConstants.OK_ID);
			assertNotNull(dialog.getValidationMessage());
			assertFalse(shell.isDisposed());
			text(shell, "name").setText("EDITOR");
			press(shell, IDialogConstants.OK_ID);
			assertTrue(shell.isDisposed());
		});
		AuthRoleT editor = row(current, "EDITOR");
		assertEquals(AuthRoleT.TypeEnum.SERVICE, editor.getType());
		assertEquals(currentContextId, editor.getContextId());
		AuthRoleT business = row(current, "BUSINESS_ROLE");
		// The model answers for the entity of the given id, whichever row is selected.
		@SuppressWarnings("unchecked")
		BaseManagebleEntitiesGridModel<Integer, AuthRoleT> model = (BaseManagebleEntitiesGridModel<Integer, AuthRoleT>) current.getModel();
		// Clears the selection, so the model's answers below can depend only on the ids passed.
		select(current);
		assertFalse(model.isEditableEntity(business.getId()) || model.isRemoveableEntity(business.getId()));
		assertTrue(model.isEditableEntity(editor.getId()) && model.isRemoveableEntity(editor.getId()));
		select(current, business);
		// With the business role selected, Edit and Remove are both disabled.
		assertFalse(tool(current, "tliEdit").getEnabled() || tool(current, "tliRemove").getEnabled());

		select(current, editor);
		inDialog(() -> click(current, "tliEdit"), shell -> {
			text(shell, "name").setText("EDITORS");
			press(shell, IDialogConstants.OK_ID);
		});
		assertNotNull(row(current, "EDITORS"));
		// The remove confirmation is accepted with OK.
		inDialog(() -> click(current, "tliRemove"), shell -> press(shell, IDialogConstants.OK_ID));
		assertNull(row(current, "EDITORS"));
	}

	@Test
	public void domainsAreListedCreatedEditedAndRemoved() throws Exception {
		BaseEntitiesGrid<Integer, AuthDomainT> all = open("Authority Domains");
		choose(all, "contextId", "OTHER");
		assertEquals("otherDomain", rows(all).get(0).getName());
		BaseEntitiesGrid<Integer, AuthDomainT> current = open("Authority Domains (Current Context)");
		// The current-context screen does not list OTHER's domain.
		assertNull(row(current, "otherDomain"));
		inDialog(() -> click(current, "tliCreate"), shell -> {
			text(shell, "name").setText("sales");
			press(shell, IDialogConstants.OK_ID);
		});
		select(current, row(current, "sales"));
		inDialog(() -> click(current, "tliEdit"), shell -> {
			text(shell, "name").setText("marketing");
			press(shell, IDialogConstants.OK_ID);
		});
		AuthDomainT domain = row(current, "marketing");
		assertEquals(currentContextId, domain.getContextId());
		inDialog(() -> click(current, "tliRemove"), shell -> press(shell, IDialogConstants.OK_ID));
		// Empty only if no other domain of the current context is left, which the methods test
		// makes sure of by deleting its own.
		assertTrue(rows(current).isEmpty());
	}
}
