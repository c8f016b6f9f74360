/*
 * Keeps a registry of asynchronous tasks grouped by context and relays their events to listeners
 * registered per context. submitTask wraps a task in an AsyncTaskFuture, records token to context
 * and context to token to future, notifies the context's listeners, subscribes the manager to the
 * future and hands the future to the executor. Events from the future come back through
 * processEvent, which forwards them and may drop completed tasks. Reads, cancel and cleanup
 * resolve a token through the same lookup and check it against the contexts the provider reports
 * at call time. The shared maps are guarded by synchronizing on the maps themselves, including
 * each per-context inner map and listener set.
 */
package org.evnovex.jaf.asynctask.server;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.commons.lang.Validate;
import org.joda.time.LocalDateTime;
import org.evnovex.jaf.asynctask.shared.AsyncTaskEventListener;
import org.evnovex.jaf.asynctask.shared.AsyncTaskInfo;
import org.evnovex.jaf.asynctask.shared.AsyncTaskStatus;
import org.evnovex.jaf.asynctask.shared.event.AbstractAsyncTaskEvent;
import org.evnovex.jaf.asynctask.shared.event.AsyncTaskInfoEvent;
import org.evnovex.jaf.asynctask.shared.event.AsyncTaskStatusEvent;
import org.evnovex.jaf.asynctask.shared.exception.IllegalAsyncTaskStateException;
import org.evnovex.jaf.asynctask.shared.exception.InaccessibleAsyncTaskContextException;
import org.evnovex.jaf.asynctask.shared.exception.UnaffectableAsyncTaskContextException;
import org.evnovex.jaf.asynctask.shared.exception.UnavailableAsyncTaskContextsException;
import org.evnovex.jaf.asynctask.shared.exception.UnknownAsyncTaskTokenException;
import org.evnovex.jaf.lang.CollectionUtilsEx;
import org.evnovex.jaf.lang.ExecutionMessage;
import org.evnovex.jaf.lang.ExecutionMessageType;
import org.evnovex.jaf.lang.StringUtilsEx;
import org.evnovex.jaf.spring.exception.ExceptionProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

public class AsyncTaskManagerImpl implements AsyncTaskManager, AsyncTaskEventListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncTaskManagerImpl.class);

    /**
     * Token to context; a token counts as known only while it has an entry here, and every removal
     * happens while this map's monitor is held.
     */
    private final Map<String, String> taskContexts = new HashMap<>();
    /**
     * Context to (token to future); each inner map is created on first submit for its context and
     * is also used as the lock for its own entries.
     */
    private final Map<String, Map<String, AsyncTaskFuture<Serializable>>> taskFutures = new HashMap<>();
    /**
     * Context to listeners; a set is created the first time a listener registers for that context
     * and stays even when it becomes empty.
     */
    private final Map<String, Set<AsyncTaskEventListener>> taskEventListeners = new HashMap<>();
    /**
     * Listener to the contexts it was registered in as affectable; submitTask uses it to choose
     * the affectable or unaffectable flavour of the info event.
     */
    private final Map<AsyncTaskEventListener, Set<String>> affectableContexts = new HashMap<>();

    private AsyncTaskContextProvider contextProvider;
    private AsyncTaskTokenGenerator tokenGenerator;
    private Executor executor;
    private ExceptionProcessor exceptionProcessor;

    @Required
    public void setContextProvider(AsyncTaskContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Required
    public void setTokenGenerator(AsyncTaskTokenGenerator tokenGenerator) {
        this.tokenGenerator = tokenGenerator;
    }

    @Required
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * Not required, so it may stay null; the value is passed as-is to every future built in
     * submitTask.
     */
    public void setExceptionProcessor(ExceptionProcessor exceptionProcessor) {
        this.exceptionProcessor = exceptionProcessor;
    }

    @Override
    public void addTaskEventListener(AsyncTaskEventListener taskEventListener) {
        Validate.notNull(taskEventListener);

        // Contexts are taken from the provider once per call, so a listener is bound only to the
        // contexts visible at this moment.
        Set<String> actualContexts = contextProvider.getActualContexts();

        if (actualContexts.isEmpty()) {
            throw new UnavailableAsyncTaskContextsException();
        }

        // taskFutures is taken before taskEventListeners, in the order stated above, because the
        // replay below needs it.
        synchronized (taskFutures) {
        synchronized (taskEventListeners) {
            // Stays null unless at least one affectable context is newly added for this listener,
            // so affectableContexts is untouched otherwise.
            Set<String> taskEventListenerAffectableContexts = null;

            for (String actualContext : actualContexts) {
                Set<AsyncTaskEventListener> contextTaskEventListeners = taskEventListeners.get(actualContext);

                if (contextTaskEventListeners == null) {
                    contextTaskEventListeners = new HashSet<>();
                    taskEventListeners.put(actualContext, contextTaskEventListeners);
                }

                boolean affectableContext = contextProvider.isAffectableContext(actualContext);

                synchronized (contextTaskEventListeners) {
                    // A listener already in the set is not re-added, and its context is not
                    // recorded as newly affectable, but the replay below still runs for it.
                    if (!contextTaskEventListeners.contains(taskEventListener)) {
                        contextTaskEventListeners.add(taskEventListener);

                        if (affectableContext) {
                            if (taskEventListenerAffectableContexts == null) {
                                taskEventListenerAffectableContexts = new HashSet<>();
                            }

                            taskEventListenerAffectableContexts.add(actualContext);
                        }
                    }
                }

                // Java monitors are reentrant, so this re-entry into taskFutures, already held by
                // the outer block, cannot block.
                synchronized (taskFutures) {
                    Map<String, AsyncTaskFuture<Serializable>> contextTaskFutures = taskFutures.get(actualContext);

                    if (contextTaskFutures != null) {
                        synchronized (contextTaskFutures) {
                            for (AsyncTaskFuture<Serializable> taskFuture : contextTaskFutures.values()) {
                                // Replays one info event per task that already exists, so a late
                                // listener catches up. For example, with tokens "3" and "7"
                                // already in an affectable context, the listener receives two
                                // events flagged true.
                                taskEventListener.processEvent(new AsyncTaskInfoEvent(taskFuture.getTaskToken(),
                                                                                      taskFuture.getTaskInfo(),
                                                                                      affectableContext));
                            }
                        }
                    }
                }
            }

            // Only reached with new affectable contexts; the merge keeps the listener's full set
            // in one entry.
            if (taskEventListenerAffectableContexts != null) {
                synchronized (affectableContexts) {
                    // Keeps the contexts of an earlier registration beside those newly added here.
                    Set<String> earlierAffectableContexts = affectableContexts.get(taskEventListener);

                    if (earlierAffectableContexts != null) {
                        taskEventListenerAffectableContexts.addAll(earlierAffectableContexts);
                    }

                    affectableContexts.put(taskEventListener, taskEventListenerAffectableContexts);
                }
            }
        }
        }
    }

    @Override
    public void removeTaskEventListener(AsyncTaskEventListener taskEventListener) {
        Validate.notNull(taskEventListener);

        // Removes the listener from every context's set, not just the contexts the provider
        // reports now, and forgets its affectable contexts.
        synchronized (taskEventListeners) {
            for (Set<AsyncTaskEventListener> contextTaskEventListeners : taskEventListeners.values()) {
                synchronized (contextTaskEventListeners) {
                    if (contextTaskEventListeners.contains(taskEventListener)) {
                        contextTaskEventListeners.remove(taskEventListener);
                    }
                }
            }

            synchronized (affectableContexts) {
                affectableContexts.remove(taskEventListener);
            }
        }
    }

    @Override
    public String submitTask(String taskContext,
                             String taskTitle,
                             AbstractAsyncTask<? extends Serializable> task,
                             boolean autoCleanup) {
        Validate.notNull(taskTitle);
        Validate.notNull(task);

        // A null context means the provider's default context, which must still pass both checks
        // below.
        String actualTaskContext = taskContext != null ? taskContext : contextProvider.getDefaultContext();

        if (!contextProvider.getActualContexts().contains(actualTaskContext)) {
            throw new InaccessibleAsyncTaskContextException(actualTaskContext);
        }

        if (!contextProvider.isAffectableContext(actualTaskContext)) {
            throw new UnaffectableAsyncTaskContextException(actualTaskContext);
        }

        // The token is drawn before any lock is taken; uniqueness depends entirely on the
        // generator.
        String taskToken = tokenGenerator.next();

        @SuppressWarnings("unchecked")
        AsyncTaskFuture<Serializable> taskFuture = new AsyncTaskFuture<>(taskToken,
                                                                         taskTitle,
                                                                         (AbstractAsyncTask<Serializable>) task,
                                                                         autoCleanup,
                                                                         exceptionProcessor);

        // Monitors nest here as taskContexts, taskFutures, the context's future map,
        // taskEventListeners, the context's listener set, and affectableContexts.
        synchronized (taskContexts) {
            taskContexts.put(taskToken, actualTaskContext);

            synchronized (taskFutures) {
                Map<String, AsyncTaskFuture<Serializable>> contextTaskFutures = taskFutures.get(actualTaskContext);

                if (contextTaskFutures == null) {
                    contextTaskFutures = new HashMap<>();

                    taskFutures.put(actualTaskContext, contextTaskFutures);
                }

                synchronized (contextTaskFutures) {
                    contextTaskFutures.put(taskToken, taskFuture);

                    synchronized (taskEventListeners) {
                        Set<AsyncTaskEventListener> contextTaskEventListeners =
                                                                                taskEventListeners.get(actualTaskContext);

                        if (contextTaskEventListeners != null) {
                            synchronized (contextTaskEventListeners) {
                                AsyncTaskInfo<Serializable> taskInfo = taskFuture.getTaskInfo();

                                AsyncTaskInfoEvent affectableTaskInfoEvent = new AsyncTaskInfoEvent(taskToken,
                                                                                                    taskInfo,
                                                                                                    true);

                                // Built lazily and then shared, so at most one unaffectable event
                                // and one affectable event exist per submit, whatever the number
                                // of listeners.
                                AsyncTaskInfoEvent unaffectableTaskInfoEvent = null;

                                for (AsyncTaskEventListener contextTaskEventListener : contextTaskEventListeners) {
                                    boolean affectable;

                                    synchronized (affectableContexts) {
                                        Set<String> taskEventListenerAffectableContexts =
                                                                                          affectableContexts.get(
                                                                                                  contextTaskEventListener);

                                        // Affectability is looked up per listener from its
                                        // registration, not re-asked of the provider, so two
                                        // listeners in one context can get different flags.
                                        affectable =
                                                   taskEventListenerAffectableContexts != null
                                                           && taskEventListenerAffectableContexts.contains(
                                                                   actualTaskContext);
                                    }

                                    AsyncTaskInfoEvent taskInfoEvent;

                                    if (affectable) {
                                        taskInfoEvent = affectableTaskInfoEvent;
                                    } else {
                                        if (unaffectableTaskInfoEvent == null) {
                                            unaffectableTaskInfoEvent = new AsyncTaskInfoEvent(taskToken,
                                                                                               taskInfo,
                                                                                               false);
                                        }

                                        taskInfoEvent = unaffectableTaskInfoEvent;
                                    }

                                    contextTaskEventListener.processEvent(taskInfoEvent);
                                }
                            }
                        }
                    }

                    // The manager subscribes before the future reaches the executor, so it is
                    // already listening when the task first runs.
                    taskFuture.addEventListener(this);

                    // Runs while every lock above is still held.
                    executor.execute(taskFuture);
                }
            }
        }

        return taskToken;
    }

    @Override
    public String[] getActualTaskTokens() {
        List<String> taskTokens = null;

        Set<String> actualContexts = contextProvider.getActualContexts();

        // Only contexts currently reported by the provider contribute, so tokens in other contexts
        // are left out even though they are still stored.
        if (!actualContexts.isEmpty()) {
            for (String actualContext : actualContexts) {
                synchronized (taskFutures) {
                    Map<String, AsyncTaskFuture<Serializable>> contextTaskFutures = taskFutures.get(actualContext);

                    if (contextTaskFutures != null) {
                        synchronized (contextTaskFutures) {
                            if (!contextTaskFutures.isEmpty()) {
                                if (taskTokens == null) {
                                    taskTokens = new ArrayList<>();
                                }

                                taskTokens.addAll(contextTaskFutures.keySet());
                            }
                        }
                    }
                }
            }
        }

        // With no tokens found, the shared StringUtilsEx.EMPTIES value is returned instead of a
        // new array.
        return taskTokens != null ? CollectionUtilsEx.toArray(taskTokens, String.class) : StringUtilsEx.EMPTIES;

    }

    @Override
    public AsyncTaskInfo<Serializable> getTaskInfo(String taskToken) {
        Validate.notNull(taskToken);

        // Reads pass false to getTaskFuture, so they need the task's context to be accessible but
        // not affectable; the getters below follow the same rule.
        return getTaskFuture(taskToken, false).getTaskInfo();
    }

    @Override
    public AsyncTaskStatus getTaskStatus(String taskToken) {
        Validate.notNull(taskToken);

        return getTaskFuture(taskToken, false).getTaskInfo().getStatus();
    }

    @Override
    public LocalDateTime getTaskStartedAt(String taskToken) {
        Validate.notNull(taskToken);

        return getTaskFuture(taskToken, false).getTaskInfo().getStartedAt();
    }

    @Override
    public BigDecimal getTaskProgress(String taskToken) {
        Validate.notNull(taskToken);

        return getTaskFuture(taskToken, false).getTaskInfo().getProgress();
    }

    @Override
    public String getTaskSubTitle(String taskToken) {
        Validate.notNull(taskToken);

        return getTaskFuture(taskToken, false).getTaskInfo().getSubTitle();
    }

    @Override
    public ExecutionMessage[] getTaskAllMessages(String taskToken) {
        Validate.notNull(taskToken);

        return getTaskFuture(taskToken, false).getTaskInfo().getAllMessages();
    }

    @Override
    public long getTaskLastMessageIndex(String taskToken) {
        Validate.notNull(taskToken);

        return getTaskFuture(taskToken, false).getTaskInfo().getLastMessageIndex();
    }

    @Override
    public ExecutionMessage[] getTaskNewMessages(String taskToken, long fromIndex) {
        Validate.notNull(taskToken);

        // Delegates to the task info; the meaning of fromIndex and its bounds are defined there.
        return getTaskFuture(taskToken, false).getTaskInfo().getNewMessages(fromIndex);
    }

    @Override
    public LocalDateTime getTaskFinishedAt(String taskToken) {
        Validate.notNull(taskToken);

        return getTaskFuture(taskToken, false).getTaskInfo().getFinishedAt();
    }

    @Override
    public Serializable getTaskResult(String taskToken) {
        Validate.notNull(taskToken);

        return getTaskFuture(taskToken, false).getTaskInfo().getResult();
    }

    @Override
    public Throwable getTaskException(String taskToken) {
        Validate.notNull(taskToken);

        return getTaskFuture(taskToken, false).getTaskInfo().getException();
    }

    /**
     * Resolves the context the same way getTaskFuture does, but returns the provider's affectable
     * flag instead of throwing on a read-only context.
     */
    @Override
    public boolean isTaskAffectable(String taskToken) {
        Validate.notNull(taskToken);

        String taskContext;

        synchronized (taskContexts) {
            taskContext = taskContexts.get(taskToken);

            if (taskContext == null) {
                throw new UnknownAsyncTaskTokenException(taskToken);
            }
        }

        // Checked after the taskContexts monitor is released, so the provider is asked without
        // that lock held.
        if (!contextProvider.getActualContexts().contains(taskContext)) {
            throw new InaccessibleAsyncTaskContextException(taskContext);
        }

        return contextProvider.isAffectableContext(taskContext);
    }

    @Override
    public boolean cancelTask(String taskToken) {
        Validate.notNull(taskToken);

        // Passes true to getTaskFuture, so cancelling needs an affectable context. For example, a
        // token in a visible but read-only context can be read through getTaskInfo, yet cancelTask
        // throws UnaffectableAsyncTaskContextException. The cancel argument is true.
        return getTaskFuture(taskToken, true).cancel(true);
    }

    @Override
    public void cleanupTask(String taskToken) {
        Validate.notNull(taskToken);

        // Funnels a single token into the array form.
        cleanupTasks(taskToken);
    }

    @Override
    public void cleanupTasks(String... taskTokens) {
        // Validate.notEmpty rejects a null or zero-length array before any lock is taken.
        Validate.notEmpty(taskTokens);

        synchronized (taskContexts) {
            // Tokens are handled one at a time without rollback: given tokens "a" and "b", where a
            // is done and b is still running, a is removed and then IllegalAsyncTaskStateException
            // is thrown for b.
            for (String taskToken : taskTokens) {
                String taskContext = taskContexts.get(taskToken);

                if (taskContext == null) {
                    // Unknown or already removed tokens are only logged, so repeating a cleanup is
                    // harmless.
                    LOGGER.warn("Async task with token '{}' is unknown or is already cleaned up", taskToken);

                    continue;
                }

                if (!contextProvider.getActualContexts().contains(taskContext)) {
                    throw new InaccessibleAsyncTaskContextException(taskContext);
                }

                if (!contextProvider.isAffectableContext(taskContext)) {
                    throw new UnaffectableAsyncTaskContextException(taskContext);
                }

                synchronized (taskFutures) {
                    Map<String, AsyncTaskFuture<Serializable>> contextTaskFutures = taskFutures.get(taskContext);

                    synchronized (contextTaskFutures) {
                        AsyncTaskFuture<Serializable> taskFuture = contextTaskFutures.get(taskToken);

                        AsyncTaskStatus taskStatus = taskFuture.getTaskInfo().getStatus();

                        // Only a finished future may be cleaned up; the current status is read
                        // first so that the exception can report it.
                        if (!taskFuture.isDone()) {
                            throw new IllegalAsyncTaskStateException(taskToken, taskStatus);
                        }

                        // The manager unsubscribes before the entries are dropped.
                        taskFuture.removeEventListener(this);

                        contextTaskFutures.remove(taskToken);
                        taskContexts.remove(taskToken);
                    }
                }
            }
        }
    }

    @Override
    public void processEvent(AbstractAsyncTaskEvent taskEvent) {
        // Events arrive from the futures the manager subscribed to in submitTask.
        Validate.notNull(taskEvent);

        String taskToken = taskEvent.getTaskToken();

        synchronized (taskContexts) {
            String taskContext = taskContexts.get(taskToken);

            // Events for a token that is no longer in taskContexts throw instead of being ignored.
            if (taskContext == null) {
                throw new UnknownAsyncTaskTokenException(taskToken);
            }

            synchronized (taskEventListeners) {
                // Every event goes to all listeners of the task's context, whatever their
                // affectable flag; only info events sent from submitTask and addTaskEventListener
                // carry that flag.
                Set<AsyncTaskEventListener> contextTaskEventListeners = taskEventListeners.get(taskContext);

                if (contextTaskEventListeners != null) {
                    synchronized (contextTaskEventListeners) {
                        for (AsyncTaskEventListener contextTaskEventListener : contextTaskEventListeners) {
                            contextTaskEventListener.processEvent(taskEvent);
                        }
                    }
                }
            }

            // Auto cleanup is considered only after forwarding, so listeners see the COMPLETED
            // event while the token is still known.
            if (taskEvent instanceof AsyncTaskStatusEvent) {
                AsyncTaskStatusEvent taskStatusEvent = (AsyncTaskStatusEvent) taskEvent;

                // Only COMPLETED triggers auto cleanup; other statuses leave the task registered
                // until cleanupTasks is called.
                if (taskStatusEvent.getStatus() == AsyncTaskStatus.COMPLETED) {
                    synchronized (taskFutures) {
                        Map<String, AsyncTaskFuture<Serializable>> contextTaskFutures = taskFutures.get(taskContext);

                        synchronized (contextTaskFutures) {
                            AsyncTaskFuture<Serializable> taskFuture = contextTaskFutures.get(taskToken);

                            AsyncTaskInfo<Serializable> taskInfo = taskFuture.getTaskInfo();

                            if (taskInfo.isAutoCleanup()) {
                                // A completed task with error messages is not cleaned up automatically
                                for (ExecutionMessage executionMessage : taskInfo.getAllMessages()) {
                                    if (executionMessage.getType() == ExecutionMessageType.ERROR) {
                                        // Returns from processEvent as a whole, leaving the task
                                        // registered for an explicit cleanup.
                                        return;
                                    }
                                }

                                // Unlike cleanupTasks, this path does not call removeEventListener
                                // on the future.
                                contextTaskFutures.remove(taskToken);

                                taskContexts.remove(taskToken);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves token to context to future, checking in turn for an unknown token, an inaccessible
     * context and, when affectable is true, an unaffectable context. The taskContexts monitor is
     * held across the whole lookup, and every removal also happens under it, so the context's
     * future map cannot lose the entry between steps.
     */
    private AsyncTaskFuture<Serializable> getTaskFuture(String taskToken, boolean affectable) {
        Validate.notNull(taskToken);

        AsyncTaskFuture<Serializable> taskFuture;

        synchronized (taskContexts) {
            String taskContext = taskContexts.get(taskToken);

            if (taskContext == null) {
                throw new UnknownAsyncTaskTokenException(taskToken);
            }

            if (!contextProvider.getActualContexts().contains(taskContext)) {
                throw new InaccessibleAsyncTaskContextException(taskContext);
            }

            if (affectable && !contextProvider.isAffectableContext(taskContext)) {
                throw new UnaffectableAsyncTaskContextException(taskContext);
            }

            synchronized (taskFutures) {
                Map<String, AsyncTaskFuture<Serializable>> contextTaskFutures = taskFutures.get(taskContext);

                synchronized (contextTaskFutures) {
                    taskFuture = contextTaskFutures.get(taskToken);
                }
            }
        }

        return taskFuture;
    }
}
