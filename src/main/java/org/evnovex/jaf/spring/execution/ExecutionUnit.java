package org.evnovex.jaf.spring.execution;

/**
 * Marker of beans that execute a unit of work (DAOs and the like).
 */
public interface ExecutionUnit {
}
