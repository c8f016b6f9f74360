/*
 * Gives each task a random UUID in its standard text form as its token.
 */
package org.evnovex.jaf.asynctask.server;

import java.util.UUID;

public class UuidAsyncTaskTokenGenerator implements AsyncTaskTokenGenerator {
    @Override
    public String next() {
        return UUID.randomUUID().toString();
    }
}
