package org.evnovex.jaf.lang;

/**
 * Type of run-time messages
 */
public enum ExecutionMessageType {
    /**
     * Error message
     */
    ERROR,

    /**
     * Information message
     */
    INFO,

    /**
     * Warning message
     */
    WARNING,
}
