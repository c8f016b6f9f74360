/*
 * Runs a real task manager on a thread pool, with a context provider the test can switch at any
 * time and a recorder that queues every task event. The tests check, in order: the event sequence
 * a task produces, its stored state, auto-cleanup, the access rules for actual and affectable
 * contexts, cancelling before execution, listener affectability, exception processing, and freedom
 * from deadlock while listeners come and go. Each test waits on recorded events instead of
 * sleeping. Each wait fails after 10 seconds rather than hanging.
 */
package org.evnovex.jaf.asynctask.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.aopalliance.intercept.MethodInvocation;
import org.evnovex.jaf.asynctask.server.serverpush.AsyncTaskMessageProducer;
import org.evnovex.jaf.asynctask.shared.AsyncTaskEventListener;
import org.evnovex.jaf.asynctask.shared.AsyncTaskStatus;
import org.evnovex.jaf.asynctask.shared.event.AbstractAsyncTaskEvent;
import org.evnovex.jaf.asynctask.shared.event.AsyncTaskInfoEvent;
import org.evnovex.jaf.asynctask.shared.event.AsyncTaskMessageEvent;
import org.evnovex.jaf.asynctask.shared.event.AsyncTaskProgressEvent;
import org.evnovex.jaf.asynctask.shared.event.AsyncTaskStatusEvent;
import org.evnovex.jaf.asynctask.shared.event.AsyncTaskSubTitleEvent;
import org.evnovex.jaf.asynctask.shared.exception.IllegalAsyncTaskStateException;
import org.evnovex.jaf.asynctask.shared.exception.InaccessibleAsyncTaskContextException;
import org.evnovex.jaf.asynctask.shared.exception.UnaffectableAsyncTaskContextException;
import org.evnovex.jaf.asynctask.shared.exception.UnavailableAsyncTaskContextsException;
import org.evnovex.jaf.asynctask.shared.exception.UnknownAsyncTaskTokenException;
import org.evnovex.jaf.lang.AppException;
import org.evnovex.jaf.lang.ExecutionMessage;
import org.evnovex.jaf.lang.ExecutionMessageType;
import org.evnovex.jaf.serverpush.ServerPushMessageDispatcher;
import org.evnovex.jaf.spring.exception.processor.AbstractExceptionProcessor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AsyncTaskManagerImplTest {

    /** Reports 4 units of work in two steps, a subtitle and the given messages; waits for go first. */
    public static class SampleTask extends AbstractAsyncTask<String> {
        private final CountDownLatch go;
        private final ExecutionMessage[] messages;

        public SampleTask(CountDownLatch go, ExecutionMessage... messages) {
            this.go = go;
            this.messages = messages;
        }

        @Override
        public String call() throws Exception {
            // A null latch lets the task run at once. A latch that is never released keeps the
            // task running until the pool is shut down.
            if (go != null) {
                go.await();
            }
            // With a total of 4 units, 2 done gives 50 percent and 4 done gives 100, the progress
            // values the first test expects.
            setTotalWork(4);
            setSubTitle("half");
            addWorkDone(2);
            for (ExecutionMessage message : messages) {
                addMessage(message);
            }
            addWorkDone(2);
            return "done";
        }
    }

    /** Lets a test change the contexts the manager sees. */
    static class SwitchableProvider implements AsyncTaskContextProvider {
        /**
         * Written by the test thread and read by the manager on pool threads, so it is volatile.
         */
        volatile AsyncTaskContextProvider current;

        /**
         * Each set is a comma-separated list, and an empty string means no contexts.
         */
        void set(String defaultContext, String actual, String affectable) {
            current = new AsyncTaskContextProviderMock(defaultContext, set(actual), set(affectable));
        }

        private static Set<String> set(String contexts) {
            // The empty case is needed because "".split(",") yields one empty string, which would
            // count as a context named "".
            return new HashSet<String>(Arrays.asList(contexts.isEmpty() ? new String[0] : contexts.split(",")));
        }

        public String getDefaultContext() {
            return current.getDefaultContext();
        }

        public Set<String> getActualContexts() {
            return current.getActualContexts();
        }

        public boolean isAffectableContext(String taskContext) {
            return current.isAffectableContext(taskContext);
        }
    }

    static class Recorder implements AsyncTaskEventListener {
        /**
         * Unbounded and thread-safe, since events can arrive from task threads while the test
         * thread reads them.
         */
        final BlockingQueue<AbstractAsyncTaskEvent> events = new LinkedBlockingQueue<AbstractAsyncTaskEvent>();

        public void processEvent(AbstractAsyncTaskEvent taskEvent) {
            events.add(taskEvent);
        }

        AbstractAsyncTaskEvent next() throws InterruptedException {
            // Waits at most 10 seconds, so a missing event fails the test instead of hanging it.
            AbstractAsyncTaskEvent event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no event within 10 s", event);
            return event;
        }

        /** Events of one task up to and including its first finished status. */
        List<AbstractAsyncTaskEvent> untilFinished(String token) throws InterruptedException {
            List<AbstractAsyncTaskEvent> taskEvents = new ArrayList<AbstractAsyncTaskEvent>();
            while (true) {
                AbstractAsyncTaskEvent event = next();
                // Events of other tasks are skipped, because several tasks can report into the
                // same recorder.
                if (token.equals(event.getTaskToken())) {
                    taskEvents.add(event);
                    if (event instanceof AsyncTaskStatusEvent && ((AsyncTaskStatusEvent) event).getStatus().isFinished()) {
                        return taskEvents;
                    }
                }
            }
        }
    }

    /**
     * A cached pool gives each blocked task its own thread; shutdownNow in tearDown interrupts
     * tasks still waiting on a latch.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SwitchableProvider provider = new SwitchableProvider();
    private final Recorder recorder = new Recorder();
    private AsyncTaskManagerImpl manager;

    @Before
    public void setUp() {
        // Default context A, actual contexts A and B, and only A affectable; the later steps
        // change this starting state.
        provider.set("A", "A,B", "A");
        manager = newManager(executor);
        manager.addTaskEventListener(recorder);
    }

    private AsyncTaskManagerImpl newManager(java.util.concurrent.Executor taskExecutor) {
        AsyncTaskManagerImpl taskManager = new AsyncTaskManagerImpl();
        taskManager.setExecutor(taskExecutor);
        taskManager.setTokenGenerator(new SequentialAsyncTaskTokenGenerator());
        taskManager.setContextProvider(provider);
        return taskManager;
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    /**
     * Requires the exact exception class. The AssertionError from fail() is not an Exception, so
     * the catch does not swallow it.
     */
    private static void expect(Class<? extends Exception> expected, Runnable call) {
        try {
            call.run();
            fail(expected.getSimpleName() + " expected");
        } catch (Exception exception) {
            assertSame(expected, exception.getClass());
        }
    }

    @Test
    public void submittedTaskReportsItsWorkAndIsCleanedUpWhenCompletedWithoutErrors() throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        ExecutionMessage info = new ExecutionMessage("step done");
        // Submitted with a null context and held on the latch, so the announcement can be checked
        // before the task does any work.
        String token = manager.submitTask(null, "sample", new SampleTask(go, info), false);

        AsyncTaskInfoEvent announced = (AsyncTaskInfoEvent) recorder.next();
        assertTrue(announced.isTaskAffectable());
        assertEquals("sample", announced.getTaskInfo().getTitle());
        assertEquals(Arrays.asList(token), Arrays.asList(manager.getActualTaskTokens()));
        go.countDown();

        List<AbstractAsyncTaskEvent> events = recorder.untilFinished(token);
        List<String> seen = new ArrayList<String>();
        for (AbstractAsyncTaskEvent event : events) {
            if (event instanceof AsyncTaskStatusEvent) {
                seen.add(((AsyncTaskStatusEvent) event).getStatus().name());
            } else if (event instanceof AsyncTaskProgressEvent) {
                seen.add(((AsyncTaskProgressEvent) event).getProgress().stripTrailingZeros().toPlainString());
            } else if (event instanceof AsyncTaskSubTitleEvent) {
                seen.add(((AsyncTaskSubTitleEvent) event).getSubTitle());
            } else if (event instanceof AsyncTaskMessageEvent) {
                seen.add(((AsyncTaskMessageEvent) event).getMessage().getText());
            }
        }
        // Every step is reported: running, progress 0, subtitle, 50, the message, 100, then
        // completed.
        assertEquals(Arrays.asList("RUNNING", "0", "half", "50", "step done", "100", "COMPLETED"), seen);
        assertEquals("done", ((AsyncTaskStatusEvent) events.get(events.size() - 1)).getResult());

        assertEquals(AsyncTaskStatus.COMPLETED, manager.getTaskStatus(token));
        assertEquals("done", manager.getTaskResult(token));
        // Uses compareTo because BigDecimal.equals also compares scale, so 100 and 100.00 would
        // not be equal.
        assertEquals(0, new BigDecimal(100).compareTo(manager.getTaskProgress(token)));
        assertEquals("half", manager.getTaskSubTitle(token));
        assertArrayEquals(new ExecutionMessage[] {info}, manager.getTaskAllMessages(token));
        assertNotNull(manager.getTaskStartedAt(token));
        assertNotNull(manager.getTaskFinishedAt(token));
        assertTrue(manager.isTaskAffectable(token));

        // Auto-cleanup drops a completed task, unless it logged an error.
        String clean = manager.submitTask("A", "clean", new SampleTask(null, info), true);
        recorder.untilFinished(clean);
        // This message, built with a null second argument, makes the task count as having an
        // error, so auto-cleanup keeps it while the clean task is dropped.
        String failing = manager.submitTask("A", "errors", new SampleTask(null, new ExecutionMessage("bad", null)), true);
        recorder.untilFinished(failing);
        expect(UnknownAsyncTaskTokenException.class, () -> manager.getTaskStatus(clean));
        assertEquals(AsyncTaskStatus.COMPLETED, manager.getTaskStatus(failing));
    }

    @Test
    public void cancelAndCleanupFollowTheContextRules() throws Exception {
        CountDownLatch never = new CountDownLatch(1);
        // The latch is never released, so this task stays running for the context checks below.
        String token = manager.submitTask("A", "blocked", new SampleTask(never), false);
        recorder.next();
        // A task that has not finished cannot be cleaned up.
        expect(IllegalAsyncTaskStateException.class, () -> manager.cleanupTask(token));

        // Contexts that are not actual or not affectable.
        expect(InaccessibleAsyncTaskContextException.class, () -> manager.submitTask("C", "t", new SampleTask(null), false));
        // B is actual but not affectable, so no task can be submitted into it.
        expect(UnaffectableAsyncTaskContextException.class, () -> manager.submitTask("B", "t", new SampleTask(null), false));
        // Only B is affectable now: the task in A can still be read, but it cannot be cancelled or
        // cleaned up.
        provider.set("A", "A,B", "B");
        expect(UnaffectableAsyncTaskContextException.class, () -> manager.cancelTask(token));
        expect(UnaffectableAsyncTaskContextException.class, () -> manager.cleanupTask(token));
        assertFalse(manager.isTaskAffectable(token));
        // A is no longer actual, so the task becomes invisible and no tokens are listed.
        provider.set("B", "B", "B");
        expect(InaccessibleAsyncTaskContextException.class, () -> manager.getTaskStatus(token));
        expect(InaccessibleAsyncTaskContextException.class, () -> manager.cancelTask(token));
        assertEquals(0, manager.getActualTaskTokens().length);
        // With no actual contexts at all, even registering a listener is refused.
        provider.set(null, "", "");
        expect(UnavailableAsyncTaskContextsException.class, () -> manager.addTaskEventListener(new Recorder()));

        provider.set("A", "A,B", "A");
        // Restoring the first setup makes the task affectable again, and cancelling it ends with a
        // CANCELED status event.
        assertTrue(manager.cancelTask(token));
        List<AbstractAsyncTaskEvent> events = recorder.untilFinished(token);
        assertEquals(AsyncTaskStatus.CANCELED, ((AsyncTaskStatusEvent) events.get(events.size() - 1)).getStatus());
        assertEquals(AsyncTaskStatus.CANCELED, manager.getTaskStatus(token));
        manager.cleanupTask(token);
        expect(UnknownAsyncTaskTokenException.class, () -> manager.getTaskInfo(token));
        expect(UnknownAsyncTaskTokenException.class, () -> manager.cancelTask(token));
        // Cleaning up a token that is gone raises nothing.
        manager.cleanupTask(token); // an unknown token is only logged
    }

    @Test
    public void taskCancelledWhileQueuedIsNeverRun() throws Exception {
        List<Runnable> queue = new ArrayList<Runnable>();
        // The executor only collects the runnables, so the test decides when, or whether, the
        // submitted task runs.
        AsyncTaskManagerImpl queued = newManager(queue::add);
        queued.addTaskEventListener(recorder);
        String token = queued.submitTask("A", "queued", new SampleTask(null), false);
        recorder.next();

        assertTrue(queued.cancelTask(token));
        // Runs the queued runnable after the cancel; the status stays CANCELED and no RUNNING
        // event appears.
        queue.get(0).run();
        assertEquals(AsyncTaskStatus.CANCELED, queued.getTaskStatus(token));
        assertEquals(AsyncTaskStatus.CANCELED, ((AsyncTaskStatusEvent) recorder.next()).getStatus());
        // An empty queue shows the canceled status was the last event after the announcement.
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void listenerRegisteredTwiceStaysAffectable() throws Exception {
        // Registering the same recorder a second time must not make its announcements
        // unaffectable.
        manager.addTaskEventListener(recorder);
        manager.submitTask("A", "t", new SampleTask(null), false);
        assertTrue(((AsyncTaskInfoEvent) recorder.next()).isTaskAffectable());

        // A listener registered where no context is affectable gets unaffectable announcements.
        provider.set("A", "A", "");
        // Registered while no context is affectable, this listener first gets a replay of the task
        // already submitted.
        Recorder viewer = new Recorder();
        manager.addTaskEventListener(viewer);
        viewer.next(); // the replay of the task above
        // A is affectable again, yet the test expects this listener's new announcement to stay
        // unaffectable.
        provider.set("A", "A", "A");
        manager.submitTask("A", "t", new SampleTask(null), false);
        AbstractAsyncTaskEvent event;
        // Skips the viewer's other events, such as status events of the first task, until the next
        // announcement.
        do {
            event = viewer.next();
        } while (!(event instanceof AsyncTaskInfoEvent));
        assertFalse(((AsyncTaskInfoEvent) event).isTaskAffectable());
    }

    @Test
    public void processedExceptionsKeepTheMessageAndFailTheTask() throws Exception {
        // Turns any IllegalStateException into an AppException with the message "processed".
        manager.setExceptionProcessor(new AbstractExceptionProcessor<IllegalStateException>(IllegalStateException.class) {
            @Override
            protected AppException processExceptionImpl(IllegalStateException exception, MethodInvocation invocation) {
                return new AppException(exception, "processed");
            }
        });
        // A warning whose cause is an IllegalStateException. The stored copy must keep its type,
        // text and creation time, with the cause replaced by the processed AppException.
        ExecutionMessage warning = new ExecutionMessage(ExecutionMessageType.WARNING, "careful", new IllegalStateException());
        String token = manager.submitTask("A", "warns", new SampleTask(null, warning), true);
        ExecutionMessage stored = null;
        for (AbstractAsyncTaskEvent event : recorder.untilFinished(token)) {
            if (event instanceof AsyncTaskMessageEvent) {
                stored = ((AsyncTaskMessageEvent) event).getMessage();
            }
        }
        assertEquals(ExecutionMessageType.WARNING, stored.getType());
        assertEquals("careful", stored.getText());
        assertEquals(warning.getCreatedAt(), stored.getCreatedAt());
        assertEquals(AppException.class, stored.getException().getClass());
        // A warning is no error, so the task was cleaned up.
        expect(UnknownAsyncTaskTokenException.class, () -> manager.getTaskStatus(token));

        // A task that throws fails. Despite auto-cleanup it is kept, and its exception is the
        // processed AppException.
        String failing = manager.submitTask("A", "fails", new AbstractAsyncTask<String>() {
            @Override
            public String call() {
                throw new IllegalStateException();
            }
        }, true);
        recorder.untilFinished(failing);
        assertEquals(AsyncTaskStatus.FAILED, manager.getTaskStatus(failing));
        assertEquals(AppException.class, manager.getTaskException(failing).getClass());
    }

    /**
     * A deadlock fails the test after 20 seconds instead of hanging the build.
     */
    @Test(timeout = 20000)
    public void listenersComingAndGoingDuringTasksDoNotDeadlock() throws Exception {
        AsyncTaskMessageProducer producer = new AsyncTaskMessageProducer();
        producer.setTaskManager(manager);
        // The dispatcher drops every message, so only registration and unregistration are
        // exercised.
        ServerPushMessageDispatcher<AbstractAsyncTaskEvent> dispatcher = new ServerPushMessageDispatcher<AbstractAsyncTaskEvent>() {
            public void postMessage(AbstractAsyncTaskEvent message) {
            }

            public void sendMessage(AbstractAsyncTaskEvent message) {
            }
        };
        // Removed so the recorder does not collect events from the 300 tasks below.
        manager.removeTaskEventListener(recorder);
        // Repeats 300 register and unregister cycles while this thread submits 300 auto-cleaned
        // tasks, so listener changes overlap event delivery.
        Thread connections = new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                producer.register(dispatcher);
                producer.unregister(dispatcher);
            }
        });
        // A daemon thread, so a deadlocked thread cannot keep the JVM alive after the test.
        connections.setDaemon(true);
        connections.start();
        for (int i = 0; i < 300; i++) {
            manager.submitTask("A", "t" + i, new SampleTask(null), true);
        }
        // Waits up to 15 seconds; if the thread is still alive, it is stuck.
        connections.join(15000);
        assertFalse("deadlocked", connections.isAlive());
    }
}
