/*
 * Supplies the token that submitTask uses to key each new task.
 */
package org.evnovex.jaf.asynctask.server;

public interface AsyncTaskTokenGenerator {
    String next();
}
