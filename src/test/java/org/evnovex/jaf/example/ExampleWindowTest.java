/*
 * Drives the example window's async tasks view against a freshly started ExampleApp: connect,
 * follow a task's progress and status colour, cancel, collapse, clean up, disconnect. Task updates
 * arrive asynchronously, so the test thread owns the display and pumps it in await until each
 * expected state appears. Widgets are found either by Localizer name data or by their position
 * among an item's labels and progress bars, so these helpers depend on the item's layout order.
 * One test covers the whole sequence, and its steps build on each other, for example the task
 * numbers.
 */
package org.evnovex.jaf.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.evnovex.jaf.app.BaseAppContext;
import org.evnovex.jaf.app.BaseUserContext;
import org.evnovex.jaf.asynctask.server.AbstractAsyncTask;
import org.evnovex.jaf.asynctask.server.AsyncTaskManager;
import org.evnovex.jaf.lang.ExecutionMessage;
import org.evnovex.jaf.lang.ExecutionMessageType;
import org.evnovex.jaf.swtjface.Localizer;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The example window's async tasks view against the example's own server (ExampleApp's setup),
 * driven through its buttons under Xvfb.
 */
public class ExampleWindowTest {

    /**
     * Polled on the UI thread between event dispatches, so it may read widgets directly.
     */
    private interface Condition {
        boolean holds();
    }

    private Display display;
    private ExampleWindow window;

    /** Runs the event loop until the condition holds. */
    private void await(String what, Condition condition) throws InterruptedException {
        // Fails with the description after 30 s. readAndDispatch returns false when nothing is
        // pending, and the short sleep keeps the loop from spinning.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
    }

    private static void click(Widget widget) {
        widget.notifyListeners(SWT.Selection, new Event());
    }

    /** The control or tool item of that name (Localizer's name data) under the control. */
    private static Widget named(Control control, String name) {
        // Checks the control itself, then a ToolBar's items (tool items are not Controls, so they
        // are not among the children), then the children depth-first. The first match wins, and
        // the method returns null when there is none.
        if (name.equals(control.getData(Localizer.NAME_DATA_KEY))) {
            return control;
        }
        if (control instanceof ToolBar) {
            for (ToolItem item : ((ToolBar) control).getItems()) {
                if (name.equals(item.getData(Localizer.NAME_DATA_KEY))) {
                    return item;
                }
            }
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                Widget found = named(child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Widget named(String name) {
        return named(window.getShell(), name);
    }

    /**
     * Collects into the caller's list in depth-first order, the control itself first.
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

    /** The task's item: the composite around the title row holding the task's title. */
    private Composite item(String title) {
        // The title label's grandparent is the item. Once an item is disposed its label is gone
        // too, so this returns null.
        for (Label label : find(window.getShell(), Label.class, new ArrayList<Label>())) {
            if (title.equals(label.getText())) {
                return label.getParent().getParent();
            }
        }
        return null;
    }

    private static Label status(Composite item) {
        // Index 4 relies on the order given in the trailing note.
        return find(item, Label.class, new ArrayList<Label>()).get(4); // title, 3 time labels, status
    }

    private static ProgressBar progressBar(Composite item) {
        return find(item, ProgressBar.class, new ArrayList<ProgressBar>()).get(1); // after the indeterminate one
    }

    /**
     * The toolbar's visibility is checked because a ToolItem has none of its own; connect and
     * disconnect are expected to be shown in turn.
     */
    private static boolean shows(Widget toolItem) {
        return ((ToolItem) toolItem).getParent().getVisible();
    }

    private void startTask(int steps, long stepMillis) {
        // The length is set on the window before the window's first tool item starts a task.
        // Started tasks are titled "Example task N", numbered 1 to 4 in this test.
        window.setTaskLength(steps, stepMillis);
        click(window.getToolBarManager().getControl().getItem(0));
    }

    @Test
    public void userFollowsCancelsAndCleansUpTasks() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            // The free port goes into the property for start only and is cleared right afterwards.
            System.setProperty("asynctask.serverpush.port", String.valueOf(probe.getLocalPort()));
        }
        ConfigurableApplicationContext context = ExampleApp.start();
        System.clearProperty("asynctask.serverpush.port");
        try {
            window = new ExampleWindow(context);
            window.setBlockOnOpen(false);
            window.open();
            display = window.getShell().getDisplay();

            // Connect
            assertTrue(shows(named("tliConnect")));
            assertFalse(shows(named("tliDisconnect")));
            click(named("tliConnect"));
            // The connect click swaps the buttons synchronously, so no waiting is needed.
            assertTrue(shows(named("tliDisconnect")));
            assertFalse(shows(named("tliConnect")));

            // A task: progress bar and subtitle while running, then all its messages and its status.
            startTask(3, 400);
            await("task 1 shown", () -> item("Example task 1") != null);
            final Composite first = item("Example task 1");
            // The item is expanded so that its progress bar, subtitle and messages become visible.
            click(named(first, "btnExpand"));
            await("progress", () -> progressBar(first).getVisible() && progressBar(first).getSelection() > 0);
            assertFalse(status(first).getVisible());
            // Label 5, after the status label, is the subtitle.
            final Label subtitle = find(first, Label.class, new ArrayList<Label>()).get(5);
            assertTrue(subtitle.getText(), subtitle.getText().matches("Step \\d of 3"));
            // With 3 steps of 400 ms the task finishes within the wait, and the subtitle keeps the
            // last step.
            await("task 1 completed", () -> "Completed".equals(status(first).getText()));
            assertTrue(status(first).getVisible());
            assertFalse(progressBar(first).getVisible());
            assertEquals(display.getSystemColor(SWT.COLOR_GREEN), status(first).getBackground());
            assertEquals("Step 3 of 3", subtitle.getText());
            // The SWT List (fully qualified because of java.util.List) holds one message per step.
            String[] messages = find(first, org.eclipse.swt.widgets.List.class,
                new ArrayList<org.eclipse.swt.widgets.List>()).get(0).getItems();
            assertEquals(3, messages.length);
            assertTrue(messages[0], messages[0].contains("INFO: Step 1 of 3 done"));

            // An ERROR message outranks a later WARNING: the completed task shows red.
            context.getBean(AsyncTaskManager.class).submitTask(null, "Erring task", new AbstractAsyncTask<String>() {
                @Override
                public String call() {
                    addMessage(new ExecutionMessage(ExecutionMessageType.ERROR, "failed step"));
                    addMessage(new ExecutionMessage(ExecutionMessageType.WARNING, "skipped step"));
                    return "done";
                }
            }, false);
            await("erring task completed", () -> item("Erring task") != null
                && "Completed".equals(status(item("Erring task")).getText()));
            assertEquals(display.getSystemColor(SWT.COLOR_RED), status(item("Erring task")).getBackground());

            // Cancel a running task.
            startTask(3, 5000);
            await("task 2 running", () -> item("Example task 2") != null && progressBar(item("Example task 2")).getVisible());
            final Composite second = item("Example task 2");
            click(named(second, "btnCancel"));
            await("task 2 canceled", () -> "Canceled".equals(status(second).getText()));
            assertEquals(display.getSystemColor(SWT.COLOR_RED), status(second).getBackground());
            assertFalse(((Control) named(second, "btnCancel")).getVisible());

            // Collapse All
            assertTrue(first.getChildren()[first.getChildren().length - 2].getVisible()); // the details
            click(named("tliCollapseAll"));
            assertFalse(first.getChildren()[first.getChildren().length - 2].getVisible());
            assertTrue(((Control) named(first, "btnExpand")).getVisible());

            // Cleanup of a finished task
            click(named(first, "btnCleanup"));
            await("task 1 gone", () -> first.isDisposed());
            assertNull(item("Example task 1"));

            // Cleanup All takes the finished tasks only.
            startTask(1, 0);
            await("task 3 completed", () -> item("Example task 3") != null
                && "Completed".equals(status(item("Example task 3")).getText()));
            startTask(3, 5000);
            await("task 4 running", () -> item("Example task 4") != null && progressBar(item("Example task 4")).getVisible());
            click(named("tliCleanupAll"));
            await("finished tasks gone", () -> second.isDisposed() && item("Example task 3") == null
                && item("Erring task") == null);
            Composite fourth = item("Example task 4");
            assertNotNull(fourth);

            // Disconnect: the items left stay, frozen.
            click(named("tliDisconnect"));
            // After disconnecting, the remaining item stays on screen, but its cancel button
            // becomes disabled.
            await("task 4 frozen", () -> !((Control) named(fourth, "btnCancel")).getEnabled());
            assertTrue(shows(named("tliConnect")));
            assertFalse(shows(named("tliDisconnect")));
        } finally {
            // window is still null if construction failed. The context and the thread-bound
            // contexts are released in every case.
            if (window != null) {
                window.close();
            }
            context.close();
            SecurityContextHolder.clearContext();
            BaseUserContext.setCurrent(null);
            BaseAppContext.setCurrent(null);
        }
    }
}
