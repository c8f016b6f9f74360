package org.evnovex.jaf.asynctask.shared;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.Validate;
import org.joda.time.LocalDateTime;
import org.evnovex.jaf.lang.CollectionUtilsEx;
import org.evnovex.jaf.lang.ExecutionMessage;

/**
 * An information about the asynchronous task.
 *
 * @param <V> The type of the result returned by the execution of the task.
 */
public class AsyncTaskInfo<V extends Serializable> implements Serializable {

    private static final long serialVersionUID = 8476054205038882330L;

    /**
     * The task title.
     */
    private final String title;

    /**
     * Whether the task should be deleted from the
     * asynchronous tasks list right after its completion.
     */
    private final boolean autoCleanup;

    /**
     * Date and time when the task has been placed into the queue.
     */
    private final LocalDateTime createdAt;

    /**
     * The task status.
     */
    private AsyncTaskStatus status;

    /**
     * Date and time when the execution of the task actually started.
     */
    private LocalDateTime startedAt;

    /**
     * The task progress in the interval including from 0 to 1.
     */
    private BigDecimal progress;

    /**
     * The task sub title.
     */
    private String subTitle;

    /**
     * Index of the last logged message.
     */
    private long lastMessageIndex;

    /**
     * A list of messages logged during the task execution.
     */
    private final SortedMap<Long, ExecutionMessage> messages;

    /**
     * Date and time when the task has been completed.
     */
    private LocalDateTime finishedAt;

    /**
     * The result of the task execution.
     */
    private V result;

    /**
     * An exception occurred during the task execution.
     */
    private Throwable exception;

    /**
     * Constructor. It initializes all necessary properties.
     *
     * @param title       The task title.
     * @param autoCleanup Whether the task should be deleted from the
     *                    asynchronous tasks list right after its completion.
     */
    public AsyncTaskInfo(String title, boolean autoCleanup) {
        super();
        // An empty or null title is rejected here, so every task has a non-blank title to show.
        Validate.notEmpty(title);
        this.title = title;
        this.autoCleanup = autoCleanup;
        // The creation time is taken from the local clock at construction, not when the task is
        // queued by a caller.
        this.createdAt = new LocalDateTime();
        this.status = AsyncTaskStatus.WAITING;
        // Starting at -1 makes the first message get index 0, so getLastMessageIndex returns -1
        // until a message is added.
        this.lastMessageIndex = -1;
        // A TreeMap keeps messages ordered by index, which lets tailMap return the new ones in
        // logged order.
        this.messages = new TreeMap<>();
    }

    /**
     * Returns the task title.
     *
     * @return The task title.
     */
    public final String getTitle() {
        return this.title;
    }

    /**
     * Returns whether the task should be deleted from the
     * asynchronous tasks list right after its completion.
     *
     * @return True if the cleanup of task is needed, otherwise false.
     */
    public final boolean isAutoCleanup() {
        return this.autoCleanup;
    }

    /**
     * Returns whether the task is currently running.
     *
     * @return True if the task status is running, otherwise false.
     */
    public final boolean isRunning() {
        // Only RUNNING counts as running. WAITING is neither running nor finished.
        return this.status == AsyncTaskStatus.RUNNING;
    }

    /**
     * Return the task status.
     *
     * @return The task status.
     */
    public final AsyncTaskStatus getStatus() {
        return this.status;
    }

    /**
     * Sets the task status.
     *
     * @param status The new status.
     */
    public final void setStatus(AsyncTaskStatus status) {
        // No transition rules are checked here. Any status may replace any other.
        this.status = status;
    }

    /**
     * Returns the date and time when the task has been placed into the queue.
     *
     * @return The task creation date and time.
     */
    public final LocalDateTime getCreatedAt() {
        return this.createdAt;
    }

    /**
     * Return the date and time when the execution of the task actually started.
     *
     * @return The task start date and time.
     */
    public final LocalDateTime getStartedAt() {
        return this.startedAt;
    }

    /**
     * Sets the date and time when the execution of the task actually started.
     *
     * @param startedAt The task start date and time.
     */
    public final void setStartedAt(LocalDateTime startedAt) {
        this.startedAt = startedAt;
    }

    /**
     * Returns the task progress in the interval including from 0 to 1.
     * <p>
     * The 1 value means that the task has been completed.
     *
     * @return The task progress in the interval including from 0 to 1.
     */
    public final BigDecimal getProgress() {
        return this.progress;
    }

    /**
     * Sets the task progress in the interval including
     * from 0 to 1.
     * <p>
     * The 1 value means that the task has been completed.
     *
     * @param progress The task progress to set.
     */
    public final void setProgress(BigDecimal progress) {
        // The range from 0 to 1 is not checked here, and null is accepted.
        this.progress = progress;
    }

    /**
     * Returns the task sub title.
     *
     * @return The task sub title.
     */
    public final String getSubTitle() {
        return this.subTitle;
    }

    /**
     * Sets the task sub title.
     *
     * @param subTitle The task sub title to set.
     */
    public final void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    /**
     * Adds the passed message to this message list.
     *
     * @param message The message to add.
     */
    public final void addMessage(ExecutionMessage message) {
        Validate.notNull(message);
        // The increment and the put happen under the same lock, so two threads never get the same
        // index. The index keeps growing after clearMessages, so old indexes are never reused.
        synchronized (this.messages) {
            this.messages.put(++this.lastMessageIndex, message);
        }
    }

    /**
     * Returns the size of this messages list.
     *
     * @return The size of this messages list.
     */
    public final long getAllMessagesCount() {
        // The map size is an int here and is widened to long on return.
        synchronized (this.messages) {
            return this.messages.size();
        }
    }

    /**
     * Returns all the messages in this messages list.
     *
     * @return All the messages in this messages list.
     */
    public final ExecutionMessage[] getAllMessages() {
        synchronized (this.messages) {
            // The copy is made while holding the lock, so callers get an array that later adds or
            // clears do not change.
            return CollectionUtilsEx.toArray(this.messages.values(),
                    ExecutionMessage.class);
        }
    }

    /**
     * Returns the index of the last message
     * added to this messages list.
     *
     * @return The last message index. Returns -1 if no message has
     * been added yet.
     */
    public final long getLastMessageIndex() {
        // This read is not under the messages lock, so it may lag behind a concurrent addMessage.
        return this.lastMessageIndex;
    }

    /**
     * Returns the number of messages whose index
     * is greater than or equal to the specified one.
     *
     * @param fromIndex The index of the first message
     *                  to count, inclusive.
     * @return The number of the new messages.
     */
    public final long getNewMessagesCount(long fromIndex) {
        synchronized (this.messages) {
            // The from index is inclusive. A caller that has seen up to index n should pass n + 1.
            // A value above the last index gives 0, and indexes removed by clearMessages are not
            // counted.
            return this.messages.tailMap(fromIndex).size();
        }
    }

    /**
     * Returns all the messages whose index
     * is greater than or equal to the specified one.
     *
     * @param fromIndex The index of the first message
     *                  to return, inclusive.
     * @return All the new messages.
     */
    public final ExecutionMessage[] getNewMessages(long fromIndex) {
        synchronized (this.messages) {
            // The same inclusive rule applies. For example, with indexes 0 to 4 logged, passing 3
            // returns the messages at 3 and 4.
            return CollectionUtilsEx.toArray(this.messages.tailMap(fromIndex)
                    .values(), ExecutionMessage.class);
        }
    }

    /**
     * Clears all messages in this messages list.
     */
    public final void clearMessages() {
        synchronized (this.messages) {
            // Clearing does not reset lastMessageIndex, so the next message continues the old
            // numbering.
            this.messages.clear();
        }
    }

    /**
     * Returns the date and time when the task has been completed.
     *
     * @return The task finish date and time.
     */
    public final LocalDateTime getFinishedAt() {
        return this.finishedAt;
    }

    /**
     * Sets the date and time when the task has been completed.
     *
     * @param finishedAt The task finish date and time.
     */
    public final void setFinishedAt(LocalDateTime finishedAt) {
        this.finishedAt = finishedAt;
    }

    /**
     * Returns the result of the task execution.
     *
     * @return The result of the task execution.
     */
    public final V getResult() {
        return this.result;
    }

    /**
     * Sets the result of the task execution.
     *
     * @param result The result of the task execution.
     */
    public final void setResult(V result) {
        this.result = result;
    }

    /**
     * Returns an exception occurred during the task execution.
     *
     * @return An exception occurred during the task execution.
     */
    public final Throwable getException() {
        return this.exception;
    }

    /**
     * Sets an exception occurred during the task execution.
     *
     * @param exception An exception occurred during the task execution.
     */
    public final void setException(Throwable exception) {
        this.exception = exception;
    }

}
