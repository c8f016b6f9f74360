package org.evnovex.jaf.example;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.evnovex.jaf.asynctask.client.swtjface.AsyncTasksController;
import org.evnovex.jaf.asynctask.client.swtjface.AsyncTasksView;
import org.evnovex.jaf.asynctask.server.AsyncTaskManager;
import org.evnovex.jaf.serverpush.ServerPushListener;
import org.evnovex.jaf.swtjface.window.AbstractAppWin;
import org.springframework.context.ApplicationContext;

/**
 * The example's main window: a tab folder of screens, the first one the asynchronous tasks view,
 * connected to the server-push listener of the example's context. The Tasks menu and the tool bar
 * hold the action that submits the example's own task ({@link ExampleTask}).
 * <p>
 * Other screens join with {@link #addScreen(String, Screen)}, each on a tab of its own; menus go to
 * {@link #getMenuBarManager()}.
 */
public class ExampleWindow extends AbstractAppWin {

    public static final String TITLE = "jaf example";

    /**
     * A screen of the window.
     */
    public interface Screen {

        /**
         * Creates the screen's control.
         *
         * @param parent the window's tab folder
         * @return the control, a child of parent
         */
        Control createControl(Composite parent);
    }

    private final ApplicationContext context;

    /**
     * Screens added before the contents are created, by tab title.
     */
    private final Map<String, Screen> screens = new LinkedHashMap<String, Screen>();

    private final IAction startTaskAction;

    /**
     * Null until createContents; addScreen uses it to tell whether the contents exist yet.
     */
    private TabFolder tabFolder;

    private int taskSteps = 10;

    private long taskStepMillis = 1000L;

    /**
     * Numbers the titles of submitted tasks, from 1.
     */
    private int taskCount;

    /**
     * @param context the example's context (ExampleApp), which serves the tasks
     */
    public ExampleWindow(ApplicationContext context) {
        // No parent shell: a top-level window.
        super(null);
        Validate.notNull(context);
        this.context = context;
        // Made before addMenuBar and addToolBar, which call createMenuManager and
        // createToolBarManager at once, and both read this action; the menu and the tool bar share
        // it.
        startTaskAction = new Action("&Start Example Task") {
            @Override
            public void run() {
                startTask();
            }
        };
        startTaskAction.setToolTipText("Submits the example's asynchronous task");
        addMenuBar();
        addToolBar(SWT.FLAT | SWT.RIGHT);
        // Added first, so it is the first tab.
        addScreen("Async Tasks", new Screen() {
            @Override
            public Control createControl(Composite parent) {
                return createAsyncTasksView(parent);
            }
        });
    }

    /**
     * Adds a screen on a tab of its own, after the screens already added; before the window is
     * created, the screen is created with the window's contents.
     *
     * @param title the tab's text
     * @param screen the screen
     */
    public final void addScreen(String title, Screen screen) {
        Validate.notEmpty(title);
        Validate.notNull(screen);
        // Before the contents exist the screen waits in the map; afterwards its tab is made at
        // once.
        if (tabFolder == null) {
            // A title added twice before creation replaces the earlier screen, keeping its place;
            // after creation, the same title gives a second tab.
            screens.put(title, screen);
        } else {
            createScreen(title, screen);
        }
    }

    /**
     * The length of the example task the Start action submits (default 10 steps of 1 second).
     *
     * @param taskSteps the number of steps, positive
     * @param taskStepMillis the length of each step in milliseconds
     */
    public void setTaskLength(int taskSteps, long taskStepMillis) {
        Validate.isTrue(taskSteps > 0);
        Validate.isTrue(taskStepMillis >= 0);
        this.taskSteps = taskSteps;
        this.taskStepMillis = taskStepMillis;
    }

    /**
     * Opens the window and runs the event loop until the window is closed.
     */
    public void run() {
        // With block on open, open() runs the event loop and returns only once the window is
        // closed.
        setBlockOnOpen(true);
        open();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(TITLE);
    }

    @Override
    protected Point getInitialSize() {
        return new Point(900, 600);
    }

    @Override
    protected MenuManager createMenuManager() {
        MenuManager menuManager = new MenuManager();
        MenuManager fileMenuManager = new MenuManager("&File");
        fileMenuManager.add(new Action("E&xit") {
            @Override
            public void run() {
                // Closing the window ends run().
                close();
            }
        });
        menuManager.add(fileMenuManager);
        MenuManager tasksMenuManager = new MenuManager("&Tasks");
        tasksMenuManager.add(startTaskAction);
        menuManager.add(tasksMenuManager);
        return menuManager;
    }

    @Override
    protected ToolBarManager createToolBarManager(int style) {
        ToolBarManager toolBarManager = new ToolBarManager(style);
        toolBarManager.add(startTaskAction);
        return toolBarManager;
    }

    @Override
    protected Control createContents(Composite parent) {
        // Assigned before the loop: createScreen adds its tabs to this folder.
        tabFolder = new TabFolder(parent, SWT.TOP);
        for (Map.Entry<String, Screen> screen : screens.entrySet()) {
            createScreen(screen.getKey(), screen.getValue());
        }
        // Emptied, since later addScreen calls go straight to the folder.
        screens.clear();
        return tabFolder;
    }

    private void createScreen(String title, Screen screen) {
        TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
        tabItem.setText(title);
        // The control has to be a child of tabFolder; SWT's setControl throws for one with another
        // parent.
        tabItem.setControl(screen.createControl(tabFolder));
    }

    /**
     * The asynchronous tasks view with its controller, which connects to the context's server-push
     * listener when the user presses Connect.
     */
    private AsyncTasksView createAsyncTasksView(Composite parent) {
        AsyncTasksView asyncTasksView = new AsyncTasksView(parent, SWT.NONE);
        ServerPushListener<?, ?> serverPushListener = context.getBean("asyncTaskServerPushListener", ServerPushListener.class);
        try {
            // Only the controller's side effects are needed; no reference is kept. The IOException
            // is rethrown unchecked, since createControl declares no checked exception.
            new AsyncTasksController(asyncTasksView, serverPushListener.getBindAddress(), serverPushListener.getPort());
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        return asyncTasksView;
    }

    /**
     * Submits the example task in the default task context; the task stays until the user cleans it
     * up.
     */
    private void startTask() {
        taskCount++;
        // A null task context submits to the default task context.
        context.getBean(AsyncTaskManager.class).submitTask(null, "Example task " + taskCount,
            new ExampleTask(taskSteps, taskStepMillis), false);
    }
}
