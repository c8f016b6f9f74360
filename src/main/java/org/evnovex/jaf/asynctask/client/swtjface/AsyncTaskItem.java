/*
 * Shows one asynchronous task as an SWT row: a title with timestamps, a status label or progress
 * bar, cancel, cleanup and expand/collapse buttons, and a collapsible list of messages. Each
 * updateView call reads an AsyncTaskInfo snapshot. It appends only the messages not yet shown,
 * colors the status from the worst message and the task status, and switches between the status
 * label and the progress bars. It then calls refreshView, which copies each widget's visibility
 * into its GridData.exclude and asks the enclosing AsyncTasksView to lay out again. Several fields
 * carry state between calls: lastMessageIndex, finished, frozen and expanded.
 */
package org.evnovex.jaf.asynctask.client.swtjface;

import com.swtdesigner.SWTResourceManager;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.math.BigDecimal;

import org.apache.commons.lang.Validate;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.joda.time.LocalDateTime;
import org.evnovex.jaf.app.BaseAppContext;
import org.evnovex.jaf.asynctask.shared.AsyncTaskInfo;
import org.evnovex.jaf.asynctask.shared.AsyncTaskStatus;
import org.evnovex.jaf.lang.ExecutionMessage;
import org.evnovex.jaf.lang.ExecutionMessageType;
import org.evnovex.jaf.lang.LogicUtils;
import org.evnovex.jaf.swtjface.ResourceManagerEx;
import org.evnovex.jaf.swtjface.SwtJfaceUtils;
import org.evnovex.jaf.swtjface.widgets.CompositeEx;
import org.evnovex.jaf.swtjface.widgets.LabelEx;
import org.evnovex.jaf.swtjface.widgets.PushButton;

class AsyncTaskItem extends CompositeEx {
	/**
	 * Receives cancel and cleanup clicks; when null, both buttons stay disabled and isAffectable
	 * returns false.
	 */
	private final AsyncTaskItemListener asyncTaskItemListener;
	
	private final Composite cmpTaskTitle;
	
	private final Label lblTaskTitle;
	
	private final LabelEx lblCreatedAt;
	
	private final Text txtCreatedAt;
	
	private final LabelEx lblStartedAt;
	
	private final Text txtStartedAt;
	
	private final LabelEx lblFinishedAt;
	
	private final Text txtFinishedAt;
	
	private final Label lblStatus;
	
	private final ProgressBar prbIndeterminatedProgress;
	
	private final ProgressBar prbProgress;
	
	private final Link lnkResult;
	
	private final PushButton btnCancel;
	
	private final PushButton btnCleanup;
	
	private final PushButton btnExpand;
	
	private final PushButton btnCollapse;
	
	private final Composite cmpDetails;
	
	private final Label lblSubTaskTitle;
	
	private final List lstMessages;
	
	/**
	 * When true, the result link and the cancel and cleanup buttons are disabled.
	 */
	private boolean frozen;
	
	/**
	 * Mirrors whether cmpDetails is visible; it is changed only through setExpanded.
	 */
	private boolean expanded;
	
	// AsyncTaskInfo numbers messages from 0, and -1 means none shown yet.
	private long lastMessageIndex = -1L;
	
	/**
	 * Becomes true after the first update whose status reports finished, and is never reset; it
	 * keeps the FAILED branch from adding the exception more than once.
	 */
	private boolean finished;
	
	/**
	 * Create the composite.
	 */
	public AsyncTaskItem(Composite parentComposite, AsyncTaskItemListener asyncTaskItemListener) {
		super(parentComposite, SWT.NONE);
		
		this.asyncTaskItemListener = asyncTaskItemListener;
		
		this.setResPrefixName("swtjface.asyncTaskItem");
		
		// The second row holds the status label, both progress bars, the link and the four
		// buttons, eight controls for eight columns. Controls with exclude set take no cell, so
		// only the visible ones share the row.
		GridLayout gridLayout = new GridLayout(8, false);
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 4;
		gridLayout.marginHeight = 4;
		gridLayout.marginWidth = 2;
		this.setLayout(gridLayout);
		
		// Sets the composite which contains the title of the asynchronous task.
		{
			this.cmpTaskTitle = new Composite(this, SWT.NONE);
			GridLayout gl_cmpTaskTitle = new GridLayout(8, false);
			gl_cmpTaskTitle.horizontalSpacing = 0;
			gl_cmpTaskTitle.marginHeight = 0;
			gl_cmpTaskTitle.verticalSpacing = 0;
			gl_cmpTaskTitle.marginWidth = 0;
			gl_cmpTaskTitle.marginTop = 0;
			cmpTaskTitle.setLayout(gl_cmpTaskTitle);
			GridData gd_cmpTaskTitle = new GridData(SWT.FILL, SWT.CENTER, true, false, 8, 1);
			cmpTaskTitle.setLayoutData(gd_cmpTaskTitle);
			
			// Sets the label showing the title of the task.
			this.lblTaskTitle = new Label(cmpTaskTitle, SWT.NONE);
			GridData gd_lblTaskTitle = new GridData(SWT.FILL, SWT.CENTER, true, false);
			lblTaskTitle.setLayoutData(gd_lblTaskTitle);
			lblTaskTitle.setFont(SWTResourceManager.getBoldFont(lblTaskTitle.getFont()));
			
			this.lblCreatedAt = new LabelEx(cmpTaskTitle, SWT.NONE);
			GridData gd_lblCreatedAt = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_lblCreatedAt.horizontalIndent = 5;
			lblCreatedAt.setLayoutData(gd_lblCreatedAt);
			lblCreatedAt.setText("Created");
			lblCreatedAt.setName("lblCreatedAt");
			
			this.txtCreatedAt = new Text(cmpTaskTitle, SWT.BORDER | SWT.READ_ONLY);
			GridData gd_txtCreatedAt = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_txtCreatedAt.horizontalIndent = 5;
			txtCreatedAt.setLayoutData(gd_txtCreatedAt);
			
			this.lblStartedAt = new LabelEx(cmpTaskTitle, SWT.NONE);
			GridData gd_lblStartedAt = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_lblStartedAt.horizontalIndent = 5;
			// The start time stays hidden and excluded until updateView receives a non-null start
			// time.
			gd_lblStartedAt.exclude = true;
			lblStartedAt.setLayoutData(gd_lblStartedAt);
			lblStartedAt.setText("Started");
			lblStartedAt.setVisible(false);
			lblStartedAt.setLayoutData(gd_lblStartedAt);
			lblStartedAt.setName("lblStartedAt");
			
			this.txtStartedAt = new Text(cmpTaskTitle, SWT.BORDER | SWT.READ_ONLY);
			GridData gd_txtStartedAt = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_txtStartedAt.horizontalIndent = 5;
			gd_txtStartedAt.exclude = true;
			txtStartedAt.setLayoutData(gd_txtStartedAt);
			txtStartedAt.setVisible(false);
			txtStartedAt.setLayoutData(gd_txtStartedAt);
			
			this.lblFinishedAt = new LabelEx(cmpTaskTitle, SWT.NONE);
			GridData gd_lblFinishedAt = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_lblFinishedAt.horizontalIndent = 5;
			gd_lblFinishedAt.exclude = true;
			lblFinishedAt.setLayoutData(gd_lblFinishedAt);
			lblFinishedAt.setText("Finished");
			lblFinishedAt.setVisible(false);
			lblFinishedAt.setName("lblFinishedAt");
			
			this.txtFinishedAt = new Text(cmpTaskTitle, SWT.BORDER | SWT.READ_ONLY);
			GridData gd_txtFinishedAt = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_txtFinishedAt.horizontalIndent = 5;
			gd_txtFinishedAt.exclude = true;
			txtFinishedAt.setLayoutData(gd_txtFinishedAt);
			txtFinishedAt.setVisible(false);
		}
		
		// Sets the label show the status of the asynchronous task.
		{
			this.lblStatus = new Label(this, SWT.CENTER | SWT.BORDER);
			GridData gd_lblStatus = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			lblStatus.setLayoutData(gd_lblStatus);
			
			// Whenever the status label changes size, the buttons are sized again to its height.
			lblStatus.addControlListener(new ControlAdapter() {
				@Override
				public void controlResized(ControlEvent e) {
					AsyncTaskItem.this.resize();
				}
			});
		}
		
		// Sets the indeterminated progress bar.
		{
			this.prbIndeterminatedProgress = new ProgressBar(this, SWT.INDETERMINATE | SWT.SMOOTH);
			GridData gd_prbIndeterminatedProgress = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gd_prbIndeterminatedProgress.exclude = true;
			prbIndeterminatedProgress.setLayoutData(gd_prbIndeterminatedProgress);
			prbIndeterminatedProgress.setVisible(false);
		}
		
		// Sets the determinated progress bar.
		{
			this.prbProgress = new ProgressBar(this, SWT.SMOOTH);
			GridData gd_prbProgress = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gd_prbProgress.exclude = true;
			prbProgress.setLayoutData(gd_prbProgress);
			prbProgress.setMinimum(0);
			prbProgress.setMaximum(100);
			prbProgress.setVisible(false);
		}
		
		// Sets the result link.
		{
			this.lnkResult = new Link(this, SWT.CENTER | SWT.BORDER);
			GridData gd_lnkResult = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gd_lnkResult.exclude = true;
			lnkResult.setLayoutData(gd_lnkResult);
			lnkResult.setVisible(false);
		}
		
		// Sets the cancel button.
		{
			this.btnCancel = new PushButton(this, SWT.FLAT);
			btnCancel.setImage(SWTResourceManager.getImage(AsyncTaskItem.class,
					"/org/evnovex/jaf/asynctask/client/swtjface/img/Cancel.png"));
			
			// Without a listener the button is disabled rather than left without an action, the
			// same rule isAffectable reports.
			if (asyncTaskItemListener != null)
				btnCancel.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						asyncTaskItemListener.cancel();
					}
				});
			else
				btnCancel.setEnabled(false);
			
			btnCancel.setName("btnCancel");
			btnCancel.setToolTipText("Cancel");
		}
		
		// Sets the cleanup button
		{
			this.btnCleanup = new PushButton(this, SWT.FLAT);
			btnCleanup.setImage(SWTResourceManager.getImage(AsyncTaskItem.class,
					"/org/evnovex/jaf/asynctask/client/swtjface/img/Cleanup.png"));
			
			if (asyncTaskItemListener != null)
				btnCleanup.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						asyncTaskItemListener.cleanup();
					}
				});
			else
				btnCleanup.setEnabled(false);
			
			// Cleanup stays hidden until updateView sees a final status, where it takes the place
			// of cancel.
			btnCleanup.setVisible(false);
			GridData gd_btnCleanup = new GridData();
			gd_btnCleanup.exclude = true;
			btnCleanup.setLayoutData(gd_btnCleanup);
			btnCleanup.setName("btnCleanup");
			btnCleanup.setToolTipText("Cleanup");
		}
		
		// Sets the expand button
		{
			this.btnExpand = new PushButton(this, SWT.FLAT);
			btnExpand.setImage(SWTResourceManager.getImage(AsyncTaskItem.class,
					"/org/evnovex/jaf/asynctask/client/swtjface/img/Expand.png"));
			
			btnExpand.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					AsyncTaskItem.this.setExpanded(true);
				}
			});
			
			btnExpand.setName("btnExpand");
			btnExpand.setToolTipText("Expand");
		}
		
		// Sets the collapse button
		{
			this.btnCollapse = new PushButton(this, SWT.FLAT);
			btnCollapse.setImage(SWTResourceManager.getImage(AsyncTaskItem.class,
					"/org/evnovex/jaf/asynctask/client/swtjface/img/Collapse.png"));
			
			btnCollapse.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					AsyncTaskItem.this.setExpanded(false);
				}
			});
			
			// Collapse starts hidden and excluded; setExpanded shows exactly one of expand and
			// collapse at a time.
			btnCollapse.setVisible(false);
			GridData gd_btnCollapse = new GridData();
			gd_btnCollapse.exclude = true;
			btnCollapse.setLayoutData(gd_btnCollapse);
			btnCollapse.setName("btnCollapse");
			btnCollapse.setToolTipText("Collapse");
		}
		
		// Sets the composite which contains the detailed data of the asynchronous task.
		{
			this.cmpDetails = new Composite(this, SWT.NONE);
			cmpDetails.setVisible(false);
			GridLayout gl_cmpDetails = new GridLayout(1, false);
			gl_cmpDetails.verticalSpacing = 0;
			gl_cmpDetails.horizontalSpacing = 0;
			gl_cmpDetails.marginHeight = 0;
			gl_cmpDetails.marginWidth = 0;
			cmpDetails.setLayout(gl_cmpDetails);
			// The details area spans seven columns at a fixed height of 128, and is excluded from
			// layout until expanded.
			GridData gd_cmpDetails = new GridData(SWT.FILL, SWT.CENTER, true, false, 7, 1);
			gd_cmpDetails.heightHint = 128;
			gd_cmpDetails.exclude = true;
			cmpDetails.setLayoutData(gd_cmpDetails);
			
			this.lblSubTaskTitle = new Label(cmpDetails, SWT.NONE);
			GridData gd_lblSubTaskTitle = new GridData(SWT.FILL, SWT.CENTER, true, false);
			lblSubTaskTitle.setLayoutData(gd_lblSubTaskTitle);
			
			this.lstMessages = new List(cmpDetails, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
			GridData gd_lstMessages = new GridData(SWT.FILL, SWT.FILL, true, true);
			lstMessages.setLayoutData(gd_lstMessages);
		}
		
		// Set the label which separate this item from others.
		{
			Label lblSeparator = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
			GridData gd_lblSeparator = new GridData(SWT.FILL, SWT.CENTER, true, false, 7, 1);
			lblSeparator.setLayoutData(gd_lblSeparator);
		}
		
		// Runs once so the buttons match the status label's initial height before any resize event
		// arrives.
		this.resize();
	}
	
	/**
	 * True only when a listener was supplied; setFrozen uses it so that unfreezing never enables
	 * buttons that have nothing to call.
	 */
	public final boolean isAffectable() {
		return asyncTaskItemListener != null;
	}
	
	public final boolean isFrozen() {
		return frozen;
	}
	
	public final void setFrozen(boolean frozen) {
		// Does nothing when the value is unchanged. Otherwise the link follows !frozen, and the
		// buttons are enabled only when unfrozen and a listener exists.
		if (frozen != this.frozen) {
			lnkResult.setEnabled(!frozen);
			
			boolean affectable = isAffectable();
			
			btnCancel.setEnabled(!frozen && affectable);
			btnCleanup.setEnabled(!frozen && affectable);
			
			this.frozen = frozen;
		}
	}
	
	public boolean isExpanded() {
		return expanded;
	}
	
	/**
	 * An unchanged value is ignored. Otherwise the buttons and details change visibility and
	 * refreshView moves their exclude flags to match, so the layout frees or claims the details
	 * area.
	 */
	public void setExpanded(boolean expanded) {
		if (expanded != this.expanded) {
			btnExpand.setVisible(!expanded);
			btnCollapse.setVisible(expanded);
			cmpDetails.setVisible(expanded);
			
			this.expanded = expanded;
			
			this.refreshView();
		}
	}
	
	@SuppressWarnings("incomplete-switch")
	public final void updateView(AsyncTaskInfo<Serializable> taskInfo) {
		// Commons Lang throws IllegalArgumentException for a null snapshot, before any widget is
		// touched.
		Validate.notNull(taskInfo);
		
		lblTaskTitle.setText(taskInfo.getTitle());
		// A null subtitle is shown as an empty label.
		lblSubTaskTitle.setText(LogicUtils.notNull(taskInfo.getSubTitle(), ""));
		
		// Collects the execution messages new created.
		{
			// Only messages after the last index already shown are appended. For example, the
			// first call requests them from index 0 (field is -1), and if the task then reports
			// index 4, the next call requests them from index 5.
			long lastMessageIndex = taskInfo.getLastMessageIndex();
			
			if (lastMessageIndex != this.lastMessageIndex) {
				for (ExecutionMessage executionMessage : taskInfo.getNewMessages(this.lastMessageIndex + 1L)) {
					lstMessages.add(executionMessage.toString());
				}
				
				this.lastMessageIndex = lastMessageIndex;
			}
		}
		
		// Finds the most severe type among all execution messages.
		@SuppressWarnings("deprecation")
		ExecutionMessageType majorMessageType = ExecutionMessageType.INFO;
		// Scans every message on each call, not only the new ones, so the color reflects the
		// task's whole history.
		for (ExecutionMessage executionMessage : taskInfo.getAllMessages()) {
			ExecutionMessageType messageType = executionMessage.getType();
			
			// ERROR outranks WARNING, which outranks INFO (the enum is declared ERROR, INFO, WARNING).
			if (messageType == ExecutionMessageType.ERROR
					|| (messageType == ExecutionMessageType.WARNING && majorMessageType == ExecutionMessageType.INFO))
				majorMessageType = messageType;
		}
		
		// Updating the status label, including its text and colors.
		{
			AsyncTaskStatus taskInfoStatus = taskInfo.getStatus();
			
			// The status text comes from the current string resources, not from the enum name.
			lblStatus.setText(BaseAppContext.getCurrentStringResources().formatValue(taskInfoStatus, null));
			
			// Red wins for any error message or a FAILED, INTERRUPTED or CANCELED status.
			// Otherwise a warning gives blue, and a COMPLETED task with no warning gives green.
			// Any other case sets null, which leaves the default background; a COMPLETED task with
			// one warning is therefore blue, not green.
			Color statusBackground = null;
			if (majorMessageType == ExecutionMessageType.ERROR || taskInfoStatus == AsyncTaskStatus.FAILED
					|| taskInfoStatus == AsyncTaskStatus.INTERRUPTED || taskInfoStatus == AsyncTaskStatus.CANCELED)
				statusBackground = ResourceManagerEx.getColor(SWT.COLOR_RED);
			else {
				if (majorMessageType == ExecutionMessageType.WARNING)
					statusBackground = ResourceManagerEx.getColor(SWT.COLOR_BLUE);
				else {
					if (taskInfoStatus == AsyncTaskStatus.COMPLETED)
						statusBackground = ResourceManagerEx.getColor(SWT.COLOR_GREEN);
				}
			}
			
			lblStatus.setBackground(statusBackground);
			
			// WAITING changes nothing. RUNNING hides the status label in favor of a progress bar,
			// and the four final statuses restore it.
			switch (taskInfoStatus) {
				case WAITING:
					break;
				case RUNNING: {
					lblStatus.setVisible(false);
					
					// A known progress shows the 0..100 bar with the integer part, so 42.7 is
					// shown as 42. An unknown progress shows the indeterminate bar instead.
					BigDecimal progress = taskInfo.getProgress();
					
					if (progress != null) {
						// Switches to the determinated progress bar.
						{
							prbIndeterminatedProgress.setVisible(false);
							
							prbProgress.setSelection(progress.intValue());
							prbProgress.setVisible(true);
						}
					}
					else {
						// Switches to the indeterminated progress bar.
						{
							prbIndeterminatedProgress.setVisible(true);
						}
					}
					break;
				}
				case FAILED:
					// finished is still false on the first FAILED update, because the flag is set
					// only after this switch, so the stack trace is added exactly once.
					if (!finished) {
						// Updates the failed cause.
						{
							Throwable exception = taskInfo.getException();
							
							if (exception != null) {
								// Add the exception to the message list.
								StringWriter exceptionStackTrace = new StringWriter();
								exception.printStackTrace(new PrintWriter(exceptionStackTrace));
								
								// The full stack trace goes into the status tooltip, while the
								// list gets only the exception's one-line toString.
								lblStatus.setToolTipText(exceptionStackTrace.toString());
								lstMessages.add(exception.toString());
							}
						}
					}
					// Falls through to show the final state.
				case INTERRUPTED:
				case COMPLETED:
				case CANCELED:
					// Every final status shows the status label again, hides both progress bars
					// and replaces cancel with cleanup.
					lblStatus.setVisible(true);
					prbIndeterminatedProgress.setVisible(false);
					prbProgress.setVisible(false);
					
					btnCancel.setVisible(false);
					btnCleanup.setVisible(true);
					break;
				default:
					throw new RuntimeException("Unsupported async task info status: " + taskInfoStatus);
			}
			
			// Set after the switch on purpose, so the FAILED branch above still sees the value
			// from the previous update.
			if (taskInfoStatus.isFinished())
				finished = true;
			
			// Updating time labels and texts.
			{
				// The pattern is read from the string resources on every update and given to
				// Joda's LocalDateTime.toString.
				String timingFormat = BaseAppContext.getCurrentStringResources().getString(
						"swtjface.asyncTaskItem.format.timing");
				
				txtCreatedAt.setText(taskInfo.getCreatedAt().toString(timingFormat));
				
				LocalDateTime startedAt = taskInfo.getStartedAt();
				// The start and finish fields appear once their time is non-null, and this code
				// never hides them again.
				if (startedAt != null) {
					// Shows the start time of the asynchronous task.
					{
						lblStartedAt.setVisible(true);
						
						txtStartedAt.setVisible(true);
						txtStartedAt.setText(startedAt.toString(timingFormat));
					}
				}
				
				LocalDateTime finishedAt = taskInfo.getFinishedAt();
				if (finishedAt != null) {
					// Shows the finish time of the asynchronous task.
					{
						lblFinishedAt.setVisible(true);
						
						txtFinishedAt.setVisible(true);
						txtFinishedAt.setText(finishedAt.toString(timingFormat));
					}
				}
			}
		}
		
		// Needed after every update, since the switch may have changed which controls are visible.
		this.refreshView();
	}
	
	/**
	 * Stays true after any update has reported a finished status.
	 */
	public final boolean isFinished() {
		return finished;
	}
	
	/**
	 * SWT visibility does not affect GridLayout, so each control's exclude flag is copied from its
	 * visibility. A hidden control then takes no cell. This method must run after any visibility
	 * change. The final cast requires the item to sit exactly three parents below an
	 * AsyncTasksView, or it throws ClassCastException.
	 */
	private void refreshView() {
		((GridData) lblStatus.getLayoutData()).exclude = !lblStatus.getVisible();
		((GridData) lblStartedAt.getLayoutData()).exclude = !lblStartedAt.getVisible();
		((GridData) txtStartedAt.getLayoutData()).exclude = !txtStartedAt.getVisible();
		((GridData) lblFinishedAt.getLayoutData()).exclude = !lblFinishedAt.getVisible();
		((GridData) txtFinishedAt.getLayoutData()).exclude = !txtFinishedAt.getVisible();
		((GridData) prbIndeterminatedProgress.getLayoutData()).exclude = !prbIndeterminatedProgress.getVisible();
		((GridData) prbProgress.getLayoutData()).exclude = !prbProgress.getVisible();
		((GridData) lnkResult.getLayoutData()).exclude = !lnkResult.getVisible();
		((GridData) btnCancel.getLayoutData()).exclude = !btnCancel.getVisible();
		((GridData) btnCleanup.getLayoutData()).exclude = !btnCleanup.getVisible();
		((GridData) btnExpand.getLayoutData()).exclude = !btnExpand.getVisible();
		((GridData) btnCollapse.getLayoutData()).exclude = !btnCollapse.getVisible();
		((GridData) cmpDetails.getLayoutData()).exclude = !cmpDetails.getVisible();
		
		// The title row is laid out directly because its timestamp controls may have become
		// visible.
		cmpTaskTitle.layout();
		
		((AsyncTasksView) this.getParent().getParent().getParent()).refreshView();
	}
	
	/**
	 * Passes this composite and the status label's current height in pixels to
	 * SwtJfaceUtils.resizeButtons. It runs on construction and on every resize of the label.
	 */
	private void resize() {
		SwtJfaceUtils.resizeButtons(this, lblStatus.getSize().y);
	}
}
