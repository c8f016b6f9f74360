/*
 * Hands out tokens "0", "1", "2" and so on, counting from zero for each instance.
 */
package org.evnovex.jaf.asynctask.server;

import java.util.concurrent.atomic.AtomicLong;

public class SequentialAsyncTaskTokenGenerator implements AsyncTaskTokenGenerator {
    private final AtomicLong counter = new AtomicLong(0);

    @Override
    public String next() {
        // getAndIncrement returns the old value, so the first call yields "0" and concurrent
        // callers never share a number.
        return String.valueOf(counter.getAndIncrement());
    }
}
