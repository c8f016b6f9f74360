/*
 * Streams task manager events to every registered server push connection, one worker thread per
 * dispatcher. register creates a ConnectionMessageProducer whose thread subscribes as a task event
 * listener and parks in wait(). processEvent then forwards each event to that dispatcher while
 * running is true. unregister drops the dispatcher from the map and wakes the thread, which clears
 * running and unsubscribes. Registering a dispatcher twice, or unregistering one that is not
 * registered, throws IllegalStateException.
 */
package org.evnovex.jaf.asynctask.server.serverpush;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.asynctask.server.AsyncTaskManager;
import org.evnovex.jaf.asynctask.shared.AsyncTaskEventListener;
import org.evnovex.jaf.asynctask.shared.event.AbstractAsyncTaskEvent;
import org.evnovex.jaf.serverpush.ServerPushMessageDispatcher;
import org.evnovex.jaf.serverpush.ServerPushMessageProducer;
import org.springframework.beans.factory.annotation.Required;

public class AsyncTaskMessageProducer implements
        ServerPushMessageProducer<AbstractAsyncTaskEvent> {

    private class ConnectionMessageProducer implements Runnable,
            AsyncTaskEventListener {

        private final ServerPushMessageDispatcher<AbstractAsyncTaskEvent> messageDispatcher;
        /**
         * Guarded by this producer's monitor; true from listener registration until stop wakes the
         * thread.
         */
        private boolean running;

        public ConnectionMessageProducer(
                ServerPushMessageDispatcher<AbstractAsyncTaskEvent> messageDispatcher) {
            Validate.notNull(messageDispatcher);
            this.messageDispatcher = messageDispatcher;
        }

        // Blocks until the worker thread has entered run() and is waiting.
        public void start() {
            synchronized (this) {
                // Started while holding the lock, so run cannot reach its notify until wait below
                // has released it; no wakeup is lost.
                new Thread(this).start();
                try {
                    // Resumes only after run releases the lock in its own wait, so the listener is
                    // already added when start returns. An interrupt is swallowed and start
                    // returns early.
                    this.wait();
                } catch (InterruptedException exception) {
                }
            }
        }

        // Keeps the listener registered until stop() wakes this thread.
        public void run() {
            synchronized (this) {
                this.notify();
                this.running = true;
                taskManager.addTaskEventListener(this);
                try {
                    this.wait();
                } catch (InterruptedException exception) {
                } finally {
                    // Cleared under the lock, so processEvent never posts after this thread stops.
                    this.running = false;
                }
            }
            // Taken out after the lock is released: the manager delivers events while holding its
            // own monitors and then takes this one.
            taskManager.removeTaskEventListener(this);
        }

        /**
         * Since start waits for run to park, a stop issued after register finds the thread waiting
         * and ends it.
         */
        public void stop() {
            synchronized (this) {
                this.notify();
            }
        }

        @Override
        public void processEvent(AbstractAsyncTaskEvent taskEvent) {
            Validate.notNull(taskEvent);
            synchronized (this) {
                // Events delivered after the thread is woken but before the listener is removed
                // are dropped here.
                if (this.running) {
                    messageDispatcher.postMessage(taskEvent);
                }
            }
        }
    }

    /**
     * Keyed by dispatcher equality and guarded by the map's own monitor in register and
     * unregister.
     */
    private final Map<ServerPushMessageDispatcher<AbstractAsyncTaskEvent>, ConnectionMessageProducer> connectionMessageProducers = new HashMap<ServerPushMessageDispatcher<AbstractAsyncTaskEvent>, ConnectionMessageProducer>();

    private AsyncTaskManager taskManager;

    @Required
    public void setTaskManager(AsyncTaskManager taskManager) {
        this.taskManager = taskManager;
    }

    public void register(
            ServerPushMessageDispatcher<AbstractAsyncTaskEvent> messageDispatcher) {
        Validate.notNull(messageDispatcher);
        ConnectionMessageProducer connectionMessageProducer;
        synchronized (this.connectionMessageProducers) {
            if (this.connectionMessageProducers.containsKey(messageDispatcher)) {
                throw new IllegalStateException();
            }
            connectionMessageProducer = new ConnectionMessageProducer(
                    messageDispatcher);
            // Done inside the map lock, so a concurrent register of the same dispatcher waits
            // until this one is listening and then fails the containsKey check.
            connectionMessageProducer.start();
            this.connectionMessageProducers.put(messageDispatcher,
                    connectionMessageProducer);
        }
    }

    public void unregister(
            ServerPushMessageDispatcher<AbstractAsyncTaskEvent> messageDispatcher) {
        Validate.notNull(messageDispatcher);
        synchronized (this.connectionMessageProducers) {
            ConnectionMessageProducer connectionMessageProducer = this.connectionMessageProducers
                    .remove(messageDispatcher);
            if (connectionMessageProducer == null) {
                throw new IllegalStateException();
            }
            // Only signals the thread; listener removal happens later on that thread, so
            // unregister can return before it completes.
            connectionMessageProducer.stop();
        }
    }

}
