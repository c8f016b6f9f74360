/*
 * Starts the example async-task Spring context with its server-push port set to a free local port,
 * connects a socket client to it, and checks the events and command replies that reach the client
 * for three tasks. The manager bean submits the tasks directly, while the socket only receives
 * events and sends cleanup and cancel commands. All waiting goes through next, which skips events
 * of other kinds or tokens, and command, which writes one command and waits for its completion
 * event. The client writes a security context before it opens its input stream.
 */
package org.evnovex.jaf.asynctask.server.serverpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.evnovex.jaf.asynctask.server.AbstractAsyncTask;
import org.evnovex.jaf.asynctask.server.AsyncTaskManager;
import org.evnovex.jaf.asynctask.server.AsyncTaskManagerImplTest.SampleTask;
import org.evnovex.jaf.asynctask.shared.AsyncTaskStatus;
import org.evnovex.jaf.asynctask.shared.event.AbstractAsyncTaskEvent;
import org.evnovex.jaf.asynctask.shared.event.AsyncTaskInfoEvent;
import org.evnovex.jaf.asynctask.shared.event.AsyncTaskProgressEvent;
import org.evnovex.jaf.asynctask.shared.event.AsyncTaskStatusEvent;
import org.evnovex.jaf.asynctask.shared.exception.IllegalAsyncTaskStateException;
import org.evnovex.jaf.asynctask.shared.exception.UnknownAsyncTaskTokenException;
import org.evnovex.jaf.asynctask.shared.serverpush.AbstractAsyncTaskCommand;
import org.evnovex.jaf.asynctask.shared.serverpush.AsyncTaskCancelCommand;
import org.evnovex.jaf.asynctask.shared.serverpush.AsyncTaskCleanupCommand;
import org.evnovex.jaf.asynctask.shared.serverpush.AsyncTaskCommandCompletionEvent;
import org.evnovex.jaf.security.server.exception.AuthorizationException;
import org.junit.Test;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextImpl;

/**
 * The example's asynctask-context.xml on its own, and a client that speaks as AsyncTasksController.
 */
public class AsyncTaskServerPushTest {

    /**
     * Object streams over the single test socket; both are set up inside the test before next or
     * command is called.
     */
    private ObjectInputStream in;
    private ObjectOutputStream out;

    /**
     * Reads objects until one is an instance of type with the given task token, and discards
     * everything else, so events of other tasks or kinds never break a check. If no match arrives,
     * the read fails with the socket's 10-second timeout.
     */
    private <E extends AbstractAsyncTaskEvent> E next(Class<E> type, String taskToken) throws Exception {
        while (true) {
            AbstractAsyncTaskEvent event = (AbstractAsyncTaskEvent) in.readObject();
            if (type.isInstance(event) && taskToken.equals(event.getTaskToken())) {
                return type.cast(event);
            }
        }
    }

    /**
     * Writes the command and waits for the completion event of the same task, then checks that its
     * command token matches. The test reads a null getException as success.
     */
    private AsyncTaskCommandCompletionEvent command(AbstractAsyncTaskCommand command) throws Exception {
        out.writeObject(command);
        out.flush();
        AsyncTaskCommandCompletionEvent completion = next(AsyncTaskCommandCompletionEvent.class, command.getTaskToken());
        assertEquals(command.getCommandToken(), completion.getCommandToken());
        return completion;
    }

    @Test(timeout = 60000)
    public void clientFollowsTasksAndCancelsAndCleansThemUp() throws Exception {
        int port;
        // Binding port 0 gives a free port, and the probe is closed so that the context can listen
        // on that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // The placeholder is resolved during refresh, so the property must be set before refresh
        // and can be cleared right after it.
        System.setProperty("asynctask.serverpush.port", String.valueOf(port));
        GenericXmlApplicationContext context = new GenericXmlApplicationContext();
        // The configurer gets the context's environment, so system properties such as the port are
        // resolved together with the values in jaf-example.properties.
        PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
        placeholders.setLocation(new ClassPathResource("jaf-example.properties"));
        placeholders.setEnvironment(context.getEnvironment());
        context.addBeanFactoryPostProcessor(placeholders);
        context.load("classpath:org/evnovex/jaf/example/asynctask-context.xml");
        context.refresh();
        System.clearProperty("asynctask.serverpush.port");
        Socket socket = null;
        try {
            AsyncTaskManager manager = context.getBean(AsyncTaskManager.class);
            // The listener may not accept connections yet when refresh returns, so connecting is
            // retried every 50 ms; once attempt exceeds 100 (about 5 seconds), the
            // ConnectException is thrown.
            for (int attempt = 0; socket == null; attempt++) {
                try {
                    socket = new Socket("127.0.0.1", port);
                } catch (ConnectException notYetListening) {
                    if (attempt > 100) {
                        throw notYetListening;
                    }
                    Thread.sleep(50);
                }
            }
            // Bounds every read in next, so a missing event fails the test instead of blocking
            // until the 60-second test timeout.
            socket.setSoTimeout(10000);
            out = new ObjectOutputStream(socket.getOutputStream());
            SecurityContextImpl securityContext = new SecurityContextImpl();
            securityContext.setAuthentication(new UsernamePasswordAuthenticationToken("user", "secret",
                    AuthorityUtils.createAuthorityList("ROLE_USER")));
            // The input stream is created only after this flush, because the ObjectInputStream
            // constructor blocks until it reads the peer's stream header.
            out.writeObject(securityContext);
            out.flush();
            in = new ObjectInputStream(socket.getInputStream());

            // A task's events reach the client.
            CountDownLatch go = new CountDownLatch(1);
            // The latch is counted down only after the info event has been checked.
            String token = manager.submitTask(null, "pushed", new SampleTask(go), false);
            AsyncTaskInfoEvent announced = next(AsyncTaskInfoEvent.class, token);
            assertEquals("pushed", announced.getTaskInfo().getTitle());
            assertTrue(announced.isTaskAffectable());
            go.countDown();
            // The first progress event of this task carries a zero progress.
            assertEquals(0, next(AsyncTaskProgressEvent.class, token).getProgress().signum());
            AsyncTaskStatusEvent status;
            // Reads status events until one is finished; earlier statuses are skipped.
            do {
                status = next(AsyncTaskStatusEvent.class, token);
            } while (!status.getStatus().isFinished());
            assertEquals(AsyncTaskStatus.COMPLETED, status.getStatus());
            assertEquals("done", status.getResult());
            assertNull(command(new AsyncTaskCleanupCommand(token, "cleanup-1")).getException());

            // The security exception processors turn a failure into what the client is to see.
            String denied = manager.submitTask(null, "denied", new AbstractAsyncTask<String>() {
                @Override
                public String call() {
                    throw new AccessDeniedException("denied");
                }
            }, true);
            do {
                status = next(AsyncTaskStatusEvent.class, denied);
            } while (!status.getStatus().isFinished());
            assertEquals(AsyncTaskStatus.FAILED, status.getStatus());
            assertSame(AuthorizationException.class, status.getException().getClass());

            // Cancel a running task, then clean it up.
            String blocked = manager.submitTask(null, "blocked", new SampleTask(new CountDownLatch(1)), false);
            next(AsyncTaskInfoEvent.class, blocked);
            // Cleaning up an unfinished task is refused.
            assertSame(IllegalAsyncTaskStateException.class,
                    command(new AsyncTaskCleanupCommand(blocked, "cleanup-2")).getException().getClass());
            // The cancel command is not sent through command(), because command would skip this
            // task's status events while waiting for the completion event; the status events are
            // read first and the completion event after them.
            out.writeObject(new AsyncTaskCancelCommand(blocked, "cancel-1"));
            out.flush();
            do {
                status = next(AsyncTaskStatusEvent.class, blocked);
            } while (!status.getStatus().isFinished());
            assertEquals(AsyncTaskStatus.CANCELED, status.getStatus());
            assertNull(next(AsyncTaskCommandCompletionEvent.class, blocked).getException());
            assertNull(command(new AsyncTaskCleanupCommand(blocked, "cleanup-3")).getException());
            // Both cleaned-up tasks are gone, and the failed task, which was never cleaned up, is
            // still listed.
            assertEquals(Arrays.asList(denied), Arrays.asList(manager.getActualTaskTokens())); // failed: kept
            // Once cleaned up, the token is unknown to the server.
            assertSame(UnknownAsyncTaskTokenException.class,
                    command(new AsyncTaskCancelCommand(blocked, "cancel-2")).getException().getClass());
        } finally {
            // Closes the socket and the context even when an assertion fails.
            if (socket != null) {
                socket.close();
            }
            context.close();
        }
    }
}
