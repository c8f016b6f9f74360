package org.evnovex.jaf.asynctask.client.swtjface;

import com.swtdesigner.SWTResourceManager;

import java.beans.Beans;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.evnovex.jaf.app.BaseAppContext;
import org.evnovex.jaf.asynctask.shared.AsyncTaskInfo;
import org.evnovex.jaf.asynctask.shared.AsyncTaskStatus;
import org.evnovex.jaf.lang.CollectionUtilsEx;
import org.evnovex.jaf.lang.ExecutionMessage;
import org.evnovex.jaf.lang.ExecutionMessageType;
import org.evnovex.jaf.lang.StringResources;
import org.evnovex.jaf.swtjface.Localizer;
import org.evnovex.jaf.swtjface.SwtJfaceUtils;
import org.evnovex.jaf.swtjface.widgets.CompositeEx;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.Titled;
import org.evnovex.jaf.swtjface.widgets.ToolItemEx;
import org.evnovex.jaf.swtjface.window.AbstractAppWin;

/**
 * A visual component that shows the status of asynchronously executed tasks and optionally allows user to cancel or clean up the tasks.
 */
public class AsyncTasksView extends Composite implements Titled {

  private final Map<String, AsyncTaskItem> taskItems = new LinkedHashMap<String, AsyncTaskItem>();
  private final StringResources stringResources;
  private final CompositeEx cmpTitle;
  private final Composite cmpTitleControl;
  private final ToolBar tlbConnect;
  private final ToolItemEx tliConnect;
  private final ToolBar tlbDisconnect;
  private final ToolItemEx tliDisconnect;
  private final ToolBar tlbProcessAll;
  private final ToolItemEx tliCleanupAll;
  private final ToolItemEx tliCollapseAll;
  private final Composite cmpAsyncTaskItems;
  private final LabelEx lblTitle;

  /**
   * This is in milliseconds. Null or a negative value disables auto-cleanup, and 0 removes a
   * completed item at once.
   */
  private Integer autoCleanupDelay = 10000;
  private AsyncTasksController asyncTasksController;
  /**
   * Keyed by task token. The null key holds the default listener set through setDefaultListener.
   */
  private Map<String, AsyncTasksViewListener> asyncTasksViewListeners = new HashMap<String, AsyncTasksViewListener>();

  /** 
   * Creates a new instance.
   * @param parent the parent <code>Composite</code>
   * @param style the style
   */
  public AsyncTasksView(Composite parent, int style) {
    // At design time there is no application context, so null resources are passed, and the other
    // constructor accepts null only in that case.
    this(parent, style, !Beans.isDesignTime() ? BaseAppContext.getCurrentStringResources() : null);
  }

  /** 
   * Creates a new instance.
   * @param parent the parent <code>Composite</code>
   * @param style the style
   * @param stringResources the <code>StringResources</code>
   */
  public AsyncTasksView(Composite parent, int style, StringResources stringResources) {
    super(parent, style);
    // Outside design time, string resources are required because addTaskItem localizes every new
    // item with them.
    if(!Beans.isDesignTime() && stringResources == null)
      throw new IllegalArgumentException();
    this.stringResources = stringResources;
    {
      GridLayout gridLayout = new GridLayout(1, false);
      gridLayout.verticalSpacing = 0;
      gridLayout.marginWidth = 0;
      gridLayout.marginHeight = 0;
      gridLayout.horizontalSpacing = 0;
      setLayout(gridLayout);
    }
    {
      cmpTitle = new CompositeEx(this, SWT.NONE);
      cmpTitle.setResPrefixName("swtjface.asyncTasksView");
      GridLayout gl_cmpTitle = new GridLayout(2, false);
      gl_cmpTitle.horizontalSpacing = 0;
      gl_cmpTitle.verticalSpacing = 0;
      gl_cmpTitle.marginWidth = 0;
      gl_cmpTitle.marginHeight = 0;
      gl_cmpTitle.marginBottom = 2;
      cmpTitle.setLayout(gl_cmpTitle);
      cmpTitle.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
      cmpTitle.setBackground(AbstractAppWin.DEFAULT_TITLE_BACKGROUND);
      {
        lblTitle = new LabelEx(cmpTitle, SWT.NONE);
        lblTitle.setName("lblTitle");
        lblTitle.setText("Async Tasks");
        GridData gd_lblTitle = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd_lblTitle.verticalIndent = 2;
        gd_lblTitle.horizontalIndent = 4;
        lblTitle.setLayoutData(gd_lblTitle);
        lblTitle.setForeground(AbstractAppWin.DEFAULT_TITLE_FOREGROUND);
        lblTitle.setBackground(AbstractAppWin.DEFAULT_TITLE_BACKGROUND);
        lblTitle.setFont(SWTResourceManager.getFont("Verdana", 11, SWT.BOLD));
      }
      {
        cmpTitleControl = new Composite(cmpTitle, SWT.NONE);
        cmpTitleControl.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true));
        GridLayout gridLayout_4 = new GridLayout();
        gridLayout_4.marginRight = 1;
        gridLayout_4.marginTop = 2;
        gridLayout_4.verticalSpacing = 0;
        gridLayout_4.marginWidth = 0;
        gridLayout_4.horizontalSpacing = 0;
        gridLayout_4.marginHeight = 0;
        gridLayout_4.numColumns = 3;
        cmpTitleControl.setLayout(gridLayout_4);
        cmpTitleControl.setBackground(AbstractAppWin.DEFAULT_TITLE_BACKGROUND);
        {
          tlbConnect = new ToolBar(cmpTitleControl, SWT.FLAT);
          GridData gd_tlbConnect = new GridData();
          gd_tlbConnect.horizontalIndent = 2;
          tlbConnect.setLayoutData(gd_tlbConnect);
          tlbConnect.setBackground(AbstractAppWin.DEFAULT_TITLE_BACKGROUND);
          {
            tliConnect = new ToolItemEx(tlbConnect, SWT.PUSH);
            tliConnect.setName("tliConnect");
            tliConnect.addSelectionListener(new SelectionAdapter() {
              @Override
              public void widgetSelected(SelectionEvent e) {
                // This assumes initialize has already run. Until then refreshView keeps the button
                // hidden.
                asyncTasksController.connect();
              }
            });
            tliConnect.setToolTipText("Connect");
            tliConnect.setImage(SWTResourceManager.getImage(AsyncTasksView.class, "/org/evnovex/jaf/asynctask/client/swtjface/img/Connect.png"));
            tliConnect.setDisabledImage(SWTResourceManager.getImage(AsyncTasksView.class, "/org/evnovex/jaf/asynctask/client/swtjface/img/Connect_d.png"));
          }
        }
        {
          tlbDisconnect = new ToolBar(cmpTitleControl, SWT.FLAT);
          GridData gd_tlbDisconnect = new GridData();
          gd_tlbDisconnect.horizontalIndent = 2;
          tlbDisconnect.setLayoutData(gd_tlbDisconnect);
          tlbDisconnect.setBackground(AbstractAppWin.DEFAULT_TITLE_BACKGROUND);
          {
            tliDisconnect = new ToolItemEx(tlbDisconnect, SWT.PUSH);
            tliDisconnect.setName("tliDisconnect");
            tliDisconnect.addSelectionListener(new SelectionAdapter() {
              @Override
              public void widgetSelected(SelectionEvent e) {
                asyncTasksController.disconnect();
              }
            });
            tliDisconnect.setToolTipText("Disconnect");
            tliDisconnect.setImage(SWTResourceManager.getImage(AsyncTasksView.class, "/org/evnovex/jaf/asynctask/client/swtjface/img/Disconnect.png"));
            tliDisconnect.setDisabledImage(SWTResourceManager.getImage(AsyncTasksView.class, "/org/evnovex/jaf/asynctask/client/swtjface/img/Disconnect_d.png"));
          }
        }
        {
          tlbProcessAll = new ToolBar(cmpTitleControl, SWT.FLAT);
          GridData gd_tlbProcessAll = new GridData();
          gd_tlbProcessAll.horizontalIndent = 2;
          tlbProcessAll.setLayoutData(gd_tlbProcessAll);
          tlbProcessAll.setBackground(AbstractAppWin.DEFAULT_TITLE_BACKGROUND);
          {
            tliCleanupAll = new ToolItemEx(tlbProcessAll, SWT.PUSH);
            tliCleanupAll.setImage(SWTResourceManager.getImage(AsyncTasksView.class, "/org/evnovex/jaf/asynctask/client/swtjface/img/Cleanup.png"));
            tliCleanupAll.setDisabledImage(SWTResourceManager.getImage(AsyncTasksView.class, "/org/evnovex/jaf/asynctask/client/swtjface/img/Cleanup_d.png"));
            tliCleanupAll.setName("tliCleanupAll");
            tliCleanupAll.addSelectionListener(new SelectionAdapter() {
              @SuppressWarnings("null")
              @Override
              public void widgetSelected(SelectionEvent e) {
                // The keys are copied to an array first because cleanup may call removeTaskItem,
                // which removes entries from taskItems while the loop is still iterating.
                for(String taskToken : CollectionUtilsEx.toArray(taskItems.keySet(), String.class)) {
                  AsyncTaskStatus taskStatus = asyncTasksController.getTaskInfo(taskToken).getStatus();
                  AsyncTaskItem taskItem = taskItems.get(taskToken);
                  // Only a task that is neither waiting nor running, is not frozen and was created
                  // as affectable is cleaned up. This uses the same test that refreshView applies
                  // to enable this button.
                  if(taskStatus != AsyncTaskStatus.WAITING && taskStatus != AsyncTaskStatus.RUNNING && !taskItem.isFrozen() && taskItem.isAffectable())
                    asyncTasksController.cleanup(taskToken);
                }
              }
            });
            tliCleanupAll.setToolTipText("Cleanup All");
          }
          {
            tliCollapseAll = new ToolItemEx(tlbProcessAll, SWT.PUSH);
            tliCollapseAll.setImage(SWTResourceManager.getImage(AsyncTasksView.class, "/org/evnovex/jaf/asynctask/client/swtjface/img/Collapse.png"));
            tliCollapseAll.setDisabledImage(SWTResourceManager.getImage(AsyncTasksView.class, "/org/evnovex/jaf/asynctask/client/swtjface/img/Collapse_d.png"));
            tliCollapseAll.setName("tliCollapseAll");
            tliCollapseAll.addSelectionListener(new SelectionAdapter() {
              @Override
              public void widgetSelected(SelectionEvent e) {
                for(AsyncTaskItem taskItem : taskItems.values()) {
                  if(taskItem.isExpanded())
                    taskItem.setExpanded(false);
                }
              }
            });
            tliCollapseAll.setToolTipText("Collapse All");
          }
        }
      }
    }
    {
      ScrolledComposite scrolledComposite = new ScrolledComposite(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
      scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
      scrolledComposite.setExpandHorizontal(true);
      scrolledComposite.setExpandVertical(false);
      {
        cmpAsyncTaskItems = new Composite(scrolledComposite, SWT.NONE);
        GridLayout gl_cmpAsyncTaskItems = new GridLayout();
        gl_cmpAsyncTaskItems.verticalSpacing = 0;
        gl_cmpAsyncTaskItems.marginWidth = 0;
        gl_cmpAsyncTaskItems.marginHeight = 0;
        gl_cmpAsyncTaskItems.horizontalSpacing = 0;
        cmpAsyncTaskItems.setLayout(gl_cmpAsyncTaskItems);
        scrolledComposite.setContent(cmpAsyncTaskItems);
      }
    }
    // This call runs before initialize, while the controller is still null, so every toolbar item
    // starts hidden or disabled.
    refreshView();
  }

  /** 
   * Returns the title text of this view.
   * @return the title text
   */
  public final String getTitle() {
    return lblTitle.getText();
  }

  /** 
   * Set the title text of this view.
   * @param title the title text
   */
  public final void setTitle(String title) {
    lblTitle.setText(title);
  }

  /** 
   * Add an <code>AsyncTasksViewListener</code> to this <code>AsyncTasksView</code>. 
   * Adding a listener with the same <code>asyncTaskToken</code> and <code>asyncTasksViewListener</code> twice has no effect.
   * @param asyncTaskToken the <code>asyncTaskToken</code>
   * @param asyncTasksViewListener the <code>AsyncTasksViewListener</code>
   */
  public final void addTaskListener(String asyncTaskToken, AsyncTasksViewListener asyncTasksViewListener) {
    Validate.notNull(asyncTaskToken);
    Validate.notNull(asyncTasksViewListener);
    // This replaces any listener already keyed to the token, so each token has at most one
    // listener.
    asyncTasksViewListeners.put(asyncTaskToken, asyncTasksViewListener);
  }

  /** 
   * Remove the <code>AsyncTasksViewListener</code> from this <code>AsyncTasksView</code>.
   * @param asyncTaskToken the <code>asyncTaskToken</code>
   * @return the <code>AsyncTasksViewListener</code> keyed to that <code>asyncTaskToken</code> or null if the key is not registered
   */
  public final AsyncTasksViewListener removeTaskListener(String asyncTaskToken) {
    Validate.notNull(asyncTaskToken);
    return asyncTasksViewListeners.remove(asyncTaskToken);
  }

  /** 
   * Set a default <code>AsyncTasksViewListener</code> of this <code>AsyncTasksView</code>.
   * It is used when no other listener is keyed to the given <code>asyncTaskToken</code>.
   * Note that the default listener may be set to null so that no default listener is notified.
   * @param asyncTasksViewListener the <code>AsyncTasksViewListener</code>
   * @return the previous <code>AsyncTasksViewListener</code> that was set to execute by default or null if there was none
   */
  public final AsyncTasksViewListener setDefaultListener(AsyncTasksViewListener asyncTasksViewListener) {
    // Passing null as the listener stores a null value, and the lookup in refreshTaskItem then
    // treats it as no default.
    return asyncTasksViewListeners.put(null, asyncTasksViewListener);
  }

  /** 
   * Returns the <code>Integer</code> that specifies how many milliseconds to wait before automatically cleaning up a task after its completion.
   * A negative or <code>null</code> value prevents auto-cleanup while a positive value causes a delay.
   * A zero value causes the task to be immediately removed on its completion. 
   * @return the number of milliseconds to wait for auto-cleanup; <code>-1</code> for no auto-cleanup
   */
  public Integer getAutoCleanupDelay() {
    return autoCleanupDelay;
  }

  /** 
   * Set the <code>Integer</code> that specifies how many milliseconds to wait before automatically cleaning up a task after its completion.
   * A negative or <code>null</code> value prevents auto-cleanup while a positive value causes a delay.
   * A zero value causes the task to be immediately removed on its completion. 
   * The default value is 10000 milliseconds.
   * @param autoCleanupDelay the number of milliseconds to wait for auto-cleanup; <code>-1</code> for no auto-cleanup
   */
  public void setAutoCleanupDelay(Integer autoCleanupDelay) {
    this.autoCleanupDelay = autoCleanupDelay;
  }

  //----------------------- Internal use methods -----------------------------------------

  /** 
   * Initializes this <code>AsyncTasksView</code> with its controller.
   * When this view is disposed, its listeners are cleared and the controller is disconnected if connected.
   * @param asyncTasksController the <code>AsyncTasksController</code> managing interactivity around this <code>AsyncTasksView</code>
   */
  void initialize(final AsyncTasksController asyncTasksController) {
    Validate.notNull(asyncTasksController);
    // The controller can be set only once, which also prevents registering a second dispose
    // listener.
    Validate.isTrue(this.asyncTasksController == null);
    this.asyncTasksController = asyncTasksController;
    addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        // On dispose, the listeners are dropped and a live connection is closed, so the controller
        // stops pushing updates into disposed widgets.
        asyncTasksViewListeners.clear();
        if(asyncTasksController.isConnected())
          asyncTasksController.disconnect();
      }
    });
    // Shows the Connect button, which stays hidden until a controller is set.
    refreshView();
  }

  /** 
   * Adds a new <code>AsyncTaskItem</code> into this <code>AsyncTasksView</code>.
   * @param taskToken the <code>taskToken</code> of the new <code>AsyncTaskItem</code>
   * @param affectable <code>AsyncTaskItem</code> can be affected (cleaned up or canceled)
   */
  void addTaskItem(final String taskToken, boolean affectable) {
    Validate.notNull(taskToken);
    // A non-affectable item receives no item listener, so it cannot cancel or clean up its task.
    AsyncTaskItem taskItem = new AsyncTaskItem(cmpAsyncTaskItems, affectable ? new AsyncTaskItemListener() {
      @Override
      public void cancel() {
        asyncTasksController.cancel(taskToken);
      }
      @Override
      public void cleanup() {
        asyncTasksController.cleanup(taskToken);
      }
    } : null);
    taskItem.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    Localizer.localizeControl(stringResources, taskItem);
    // The item is registered before the refresh because refreshTaskItem looks it up by token. A
    // duplicate token replaces the map entry but leaves the earlier widget in place.
    taskItems.put(taskToken, taskItem);
    refreshTaskItem(taskToken);
  }

  /** 
   * Refreshes the existing <code>AsyncTaskItem</code> from this <code>AsyncTasksView</code>.
   * @param taskToken the <code>taskToken</code> of the <code>AsyncTaskItem</code>
   */
  void refreshTaskItem(final String taskToken) {
    Validate.notNull(taskToken);
    AsyncTaskInfo<Serializable> taskInfo = asyncTasksController.getTaskInfo(taskToken);
    AsyncTaskItem taskItem = taskItems.get(taskToken);
    // Once finished, an item is never updated again. This makes the listener notification and
    // auto-cleanup below run at most once per item, even when the controller refreshes it
    // repeatedly.
    if(taskItem != null && !taskItem.isFinished()) {
      taskItem.updateView(taskInfo);
      refreshView();
      // This is checked after updateView, so it sees the state the new task info just applied and
      // catches the transition into finished.
      if(taskItem.isFinished()) {
        // A listener keyed to this token takes precedence. The null key holds the default
        // listener, which HashMap permits, and it is used only as a fallback.
        AsyncTasksViewListener asyncTasksViewListener = asyncTasksViewListeners.get(taskToken);
        if(asyncTasksViewListener == null)
          asyncTasksViewListener = asyncTasksViewListeners.get(null);
        if(asyncTasksViewListener != null)
          asyncTasksViewListener.taskFinished(new AsyncTasksViewEvent(this, taskToken, taskInfo));
        // Auto-cleanup only runs for a task that completed normally, is flagged for auto-cleanup
        // and has a delay that is not null and not negative. A delay of 0 removes the item at
        // once, and a positive delay schedules the removal.
        if(taskInfo.getStatus() == AsyncTaskStatus.COMPLETED && taskInfo.isAutoCleanup() && autoCleanupDelay != null && autoCleanupDelay >= 0) {
          // A task that completed but logged any ERROR message stays on screen so the user can
          // read it. The return skips both the timed and the immediate removal.
          for(ExecutionMessage executionMessage : taskInfo.getAllMessages()) {
            if(executionMessage.getType() == ExecutionMessageType.ERROR)
              return;
          }
          if(autoCleanupDelay != 0) {
            SwtJfaceUtils.timerExec(getDisplay(), new Runnable() {
              @Override
              public void run() {
                // The timer can fire after this view has been disposed, for example 10000 ms after
                // completion when the window was closed in between. The check avoids touching
                // disposed widgets.
                if(!isDisposed())
                  removeTaskItem(taskToken);
              }
            }, autoCleanupDelay);
          } else {
            removeTaskItem(taskToken);
          }
        }
      }
    }
  }

  /** 
   * Make all the <code>AsyncTaskItem</code> of this <code>AsyncTasksView</code> unedited regardless of their states.
   */
  void frozeAllTaskItems() {
    for(String taskToken : taskItems.keySet())
      frozeTaskItem(taskToken);
  }

  /** 
   * Makes the <code>AsyncTaskItem</code> from this <code>AsyncTasksView</code> unedited regardless of its current state.
   * @param taskToken the <code>taskToken</code> of the <code>AsyncTaskItem</code>
   */
  void frozeTaskItem(String taskToken) {
    Validate.notNull(taskToken);
    AsyncTaskItem taskItem = taskItems.get(taskToken);
    if(taskItem != null)
      taskItem.setFrozen(true);
  }

  /** 
   * Revert the effect of <code>#frozeTaskItem(String)</code>.
   * @param taskToken the <code>taskToken</code> of the <code>AsyncTaskItem</code>
   */
  void unfrozeTaskItem(String taskToken) {
    Validate.notNull(taskToken);
    AsyncTaskItem taskItem = taskItems.get(taskToken);
    if(taskItem != null)
      taskItem.setFrozen(false);
  }

  /** 
   * Remove all the <code>AsyncTaskItem</code> from this <code>AsyncTasksView</code>.
   */
  void removeAllTaskItems() {
    // The keys are copied first because removeTaskItem mutates taskItems. Iterating keySet
    // directly would throw ConcurrentModificationException.
    for(String taskToken : CollectionUtilsEx.toArray(taskItems.keySet(), String.class))
      removeTaskItem(taskToken);
  }

  /** 
   * Removes the <code>AsyncTaskItem</code> from this <code>AsyncTasksView</code>.
   * @param taskToken the <code>taskToken</code> of the <code>AsyncTaskItem</code>
   */
  void removeTaskItem(final String taskToken) {
    Validate.notNull(taskToken);
    AsyncTaskItem taskItem = taskItems.remove(taskToken);
    if(taskItem != null) {
      taskItem.dispose();
      // The token's listener is removed together with its item so the map does not keep entries
      // for removed tasks.
      asyncTasksViewListeners.remove(taskToken);
      refreshView();
    }
  }

  /** 
   * Refreshes the view of this <code>AsyncTasksView</code>.
   */
  void refreshView() {
    // The Connect button shows while disconnected and not in the middle of disconnecting. It stays
    // visible but disabled while a connection is in progress.
    tlbConnect.setVisible(asyncTasksController != null && !asyncTasksController.isConnected() && !asyncTasksController.isDisconnecting());
    tliConnect.setEnabled(asyncTasksController != null && !asyncTasksController.isConnecting());
    ((GridData)tlbConnect.getLayoutData()).exclude = !tlbConnect.getVisible();
    // Disconnect shows while connected or while disconnecting, and it is disabled during
    // disconnecting. Exactly one of the two buttons is visible whenever a controller is set.
    tlbDisconnect.setVisible(asyncTasksController != null && (asyncTasksController.isConnected() || asyncTasksController.isDisconnecting()));
    tliDisconnect.setEnabled(asyncTasksController != null && !asyncTasksController.isDisconnecting());
    ((GridData)tlbDisconnect.getLayoutData()).exclude = !tlbDisconnect.getVisible();
    // Bulk cleanup needs a connection and at least one item that passes the same eligibility test
    // as the Cleanup All handler.
    boolean bulkCleanupEnabled = asyncTasksController != null && asyncTasksController.isConnected() && !taskItems.isEmpty();
    if(bulkCleanupEnabled) {
      bulkCleanupEnabled = false;
      for(String taskToken : taskItems.keySet()) {
        AsyncTaskStatus taskStatus = asyncTasksController.getTaskInfo(taskToken).getStatus();
        AsyncTaskItem taskItem = taskItems.get(taskToken);
        if(taskStatus != AsyncTaskStatus.WAITING && taskStatus != AsyncTaskStatus.RUNNING && !taskItem.isFrozen() && taskItem.isAffectable()) {
          bulkCleanupEnabled = true;
          break;
        }
      }
    }
    tliCleanupAll.setEnabled(bulkCleanupEnabled);
    boolean hideAllMessagesEnabled = !taskItems.isEmpty();
    if(hideAllMessagesEnabled) {
      hideAllMessagesEnabled = false;
      for(AsyncTaskItem taskItem : taskItems.values()) {
        if(taskItem.isExpanded()) {
          hideAllMessagesEnabled = true;
          break;
        }
      }
    }
    tliCollapseAll.setEnabled(hideAllMessagesEnabled);
    // The content composite of the ScrolledComposite is sized by hand, to the client width and the
    // preferred height, because vertical expansion is turned off. Without this the items would not
    // resize and no scrollbars would appear.
    cmpAsyncTaskItems.setSize(cmpAsyncTaskItems.getParent().getClientArea().width, cmpAsyncTaskItems.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
    layout(true, true);
  }

}
