package org.evnovex.jaf.example;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.asynctask.server.AbstractAsyncTask;
import org.evnovex.jaf.lang.ExecutionMessage;
import org.evnovex.jaf.lang.ExecutionMessageType;

/**
 * The example's own asynchronous task: a number of work steps of a fixed length; each step shows
 * itself as the subtitle, adds a message when done and advances the progress. The result tells
 * how many steps were done. Canceling interrupts the step that is running.
 */
public class ExampleTask extends AbstractAsyncTask<String> {

    private final int steps;

    private final long stepMillis;

    /**
     * @param steps the number of work steps, positive
     * @param stepMillis the length of each step in milliseconds, not negative
     */
    public ExampleTask(int steps, long stepMillis) {
        Validate.isTrue(steps > 0);
        Validate.isTrue(stepMillis >= 0);

        this.steps = steps;
        this.stepMillis = stepMillis;
    }

    @Override
    public String call() throws InterruptedException {
        // One unit of work per step: the progress reaches the total after the last step.
        setTotalWork(steps);
        for (int step = 1; step <= steps; step++) {
            setSubTitle(String.format("Step %d of %d", step, steps));
            // On cancel the sleep throws InterruptedException; the running step then adds no
            // message and no work, and call() ends with that exception, not a result. A length of
            // 0 still passes through here.
            Thread.sleep(stepMillis);
            addMessage(new ExecutionMessage(ExecutionMessageType.INFO, String.format("Step %d of %d done", step, steps)));
            addWorkDone(1);
        }
        return String.format("%d steps done", steps);
    }
}
