/*
 * Opens a grid screen on a tab of the example window, or shows its tab again when it is open
 * already. When there is no live grid, run hands the window a screen that builds the grid
 * reflectively and keeps it in control; it then selects the tab holding that control.
 */
package org.evnovex.jaf.example;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.evnovex.jaf.swtjface.widgets.entitiesGrid.BaseEntitiesGrid;

/**
 * Opens one screen: a grid made through its constructor taking the parent and style.
 */
class ScreenAction extends Action {

    private final ExampleWindow window;

    private final Class<? extends BaseEntitiesGrid<?, ?>> gridType;

    /**
     * The grid this action last created; a disposed grid counts as closed, so the next run opens a
     * new tab.
     */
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
                        // The grid type needs a public constructor taking the parent and an SWT
                        // style.
                        control = gridType.getConstructor(Composite.class, int.class).newInstance(parent, SWT.NONE);
                    } catch (ReflectiveOperationException exception) {
                        throw new IllegalStateException(exception);
                    }
                    return control;
                }
            });
        }
        // The window's createScreen builds each screen with its tab folder as parent, so the
        // grid's parent is that folder.
        TabFolder tabFolder = (TabFolder) control.getParent();
        for (TabItem tabItem : tabFolder.getItems()) {
            if (tabItem.getControl() == control) {
                tabFolder.setSelection(tabItem);
            }
        }
    }
}
