package org.evnovex.jaf.spring.execution;

/**
 * Base of execution units.
 */
public abstract class AbstractExecutionUnit implements ExecutionUnit {
}
