package org.evnovex.jaf.asynctask.server;

import java.util.Set;

/**
 * Interface of the provider to provide context data to the async task manager.
 */
public interface AsyncTaskContextProvider {

	/**
	 * Gets default task context.
	 * 
	 * @return default task context
	 */
	String getDefaultContext();


	/**
	 * Gets actual task contexts.
	 * 
	 * @return actual task contexts
	 */
	Set<String> getActualContexts();


	/**
	 * Tells if the task context passed is affectable by the task context provider.
	 * 
	 * @param taskContext
	 *            task context, cannot be {@code null}
	 * @return if the task context passed is affectable by the task context provider
	 */
	boolean isAffectableContext(String taskContext);

}
