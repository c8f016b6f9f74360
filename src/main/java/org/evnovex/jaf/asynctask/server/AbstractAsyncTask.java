package org.evnovex.jaf.asynctask.server;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.Callable;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.asynctask.shared.AsyncTaskEventListener;
import org.evnovex.jaf.asynctask.shared.event.AbstractAsyncTaskEvent;
import org.evnovex.jaf.asynctask.shared.event.AsyncTaskStatusEvent;
import org.evnovex.jaf.lang.ExecutionMessage;

/**
 * Abstract async  task.
 * 
 * 
 * @param <V>
 *            return value type
 */
public abstract class AbstractAsyncTask<V extends Serializable> implements Callable<V>
{
	/** Async  task finish notifier. */
	private final AsyncTaskFinishNotifier asyncTaskFinishNotifier;

	/** Future. */
	private AsyncTaskFuture<V> future;

	/** Total work, {@code null} goes for not set. */
	private Integer totalWork;

	/** Current work. */
	private int currentWork;



	/**
	 * Constructor.
	 */
	public AbstractAsyncTask()
	{
		// Without a notifier, setFuture registers no finish listener.
		this(null);
	}


	/**
	 * Constructor.
	 * 
	 * @param asyncTaskFinishNotifier
	 *            async task finish notifier, can be {@code null}
	 */
	public AbstractAsyncTask(final AsyncTaskFinishNotifier asyncTaskFinishNotifier)
	{
		this.asyncTaskFinishNotifier = asyncTaskFinishNotifier;
	}


	/**
	 * Sets future.<br>
	 * <br>
	 * For internal use only!
	 * 
	 * @param future
	 *            future
	 */
	@SuppressWarnings("synthetic-access")
	void setFuture(final AsyncTaskFuture<V> future) {
		// Validations...
		Validate.isTrue(this.future == null, "Recurring task run");
		// A task may be bound to a future only once; a second run of the same task instance is
		// rejected by the check above.
		Validate.notNull(future);

		// Preparing...
		this.future = future;

		// Subscribing on task finished...
		if (this.asyncTaskFinishNotifier != null) {
			// The listener removes itself once the finish status arrives, so the notifier is told
			// only once and the future keeps no reference to it afterwards.
			future.addEventListener(new AsyncTaskEventListener() {

				@Override
				public void processEvent(final AbstractAsyncTaskEvent taskEvent) {
					// Processing only status events with finished status...
					if (taskEvent instanceof AsyncTaskStatusEvent)
						if (((AsyncTaskStatusEvent) taskEvent).getStatus().isFinished()) {
							// Informing...
							AbstractAsyncTask.this.asyncTaskFinishNotifier.taskFinished(future.getTaskInfo());

							// Unsubscribing...
							future.removeEventListener(this);
						}
				}

			});
		}

		// Processing overridable method...
		prepare();
	}


	/**
	 * Is called when the future is set.
	 */
	protected void prepare() {
		// Nothing to do. To be overridden.
	}


	/**
	 * Sets current status sub title.
	 * 
	 * @param subTitle
	 *            sub title
	 */
	protected final void setSubTitle(final String subTitle) {
		// Validations...
		Validate.notEmpty(subTitle);

		// Setting current operation...
		this.future.setSubTitle(subTitle);
	}


	/**
	 * Sets total quantity of work to be done.<br>
	 * After the set call progress of this task is always calculated how total quantity of done
	 * work relates to the value passed to this method.
	 * 
	 * @param totalWork
	 *            total work, must be positive
	 */
	protected final void setTotalWork(final Integer totalWork) {
		// Validations...
		Validate.isTrue(this.totalWork == null, "Resetting total work");
		// Total work must be positive because addWorkDone divides by it; a null or zero value is
		// rejected here, not later as an arithmetic error.
		Validate.isTrue(totalWork != null && totalWork.intValue() > 0);

		// Preparing progress info...
		this.totalWork = totalWork;

		// Reporting progress...
		this.future.setProgress(BigDecimal.valueOf(0));
	}


	/**
	 * Adds quantity of work done to current work done.<br>
	 * After the set call progress of this task is always calculated how total work done relates to
	 * the value set previously.
	 * 
	 * @param done
	 *            done
	 */
	public final void addWorkDone(final int done) {
		// Validations...
		Validate.isTrue(this.totalWork != null, "Total work is not set");
		// Only positive steps are accepted, so progress never goes down and a zero step never
		// fires an event.
		Validate.isTrue(done > 0);
		// Keeps currentWork within totalWork, so the reported progress never goes above 100.
		Validate.isTrue(this.currentWork + done <= this.totalWork.intValue());

		// Preparing progress info...
		this.currentWork += done;

		// Reporting progress...
		this.future.setProgress(BigDecimal.valueOf(100).multiply(
				BigDecimal.valueOf(this.currentWork).divide(BigDecimal.valueOf(this.totalWork.intValue()),
						2, RoundingMode.DOWN)));
	}


	/**
	 * Adds message.
	 * 
	 * @param message
	 *            execution message
	 */
	public final void addMessage(final ExecutionMessage message) {
		// Validations...
		Validate.notNull(message);

		// Propagating message to future...
		this.future.addMessage(message);
	}

}
