package org.evnovex.jaf.asynctask.shared;

import java.util.EventListener;

import org.evnovex.jaf.asynctask.shared.event.AbstractAsyncTaskEvent;

/**
 * An asynchronous task event listener.
 */
public interface AsyncTaskEventListener extends EventListener {

    /**
     * Processes an asynchronous task event.
     * 
     * @param event The asynchronous task event to process.
     */
    void processEvent(AbstractAsyncTaskEvent event);

}
