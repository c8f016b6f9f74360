package org.evnovex.jaf.asynctask.server;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * Async task context provider based on contexts stored in object fields.
 * 
 */
public class AsyncTaskContextProviderMock implements AsyncTaskContextProvider {

	/** Default task context. */
	private final String defaultContext;

	/** Actual task contexts. */
	private final Set<String>	actualContexts;

	/** Affectable task contexts. */
	private final Set<String>	affectableContexts;



	/**
	 * Creates an instance.
	 * 
	 * @param defaultContext
	 *            default task context, can be {@code null} if {@code actualContexts} is
	 *            empty and in this case there is no default context
	 * @param actualContexts
	 *            actual task contexts, can be empty only if {@code defaultContext} is {@code null}
	 * @param affectableContexts
	 *            affectable task contexts, cannot be {@code null} and can contain only actual task
	 *            contexts
	 */
	public AsyncTaskContextProviderMock(final String defaultContext,
			final Set<String> actualContexts, final Set<String> affectableContexts)
	{
		// Validations...
		Validate.notNull(actualContexts);
		Validate.notNull(affectableContexts);
		// A default context must be one of the actual contexts; with no default, the actual set
		// must be empty. So a null default means there are no contexts at all.
		Validate.isTrue(defaultContext != null ? actualContexts.contains(defaultContext) : actualContexts.isEmpty());
		// Affectable contexts are a subset of the actual ones, so isAffectableContext can be true
		// only for an actual context.
		Validate.isTrue(actualContexts.containsAll(affectableContexts));

		// Initializing...
		this.defaultContext = defaultContext;
		// Both sets are copied and wrapped as unmodifiable, so later changes to the caller's sets
		// don't reach this provider and getActualContexts callers cannot change it.
		this.actualContexts = Collections.unmodifiableSet(new HashSet<String>(actualContexts));
		this.affectableContexts = Collections.unmodifiableSet(new HashSet<String>(affectableContexts));
	}



	/** {@inheritDoc} */
	@Override
	public final String getDefaultContext() {
		return this.defaultContext;
	}


	/** {@inheritDoc} */
	@Override
	public final Set<String> getActualContexts() {
		return this.actualContexts;
	}


	/** {@inheritDoc} */
	@Override
	public final boolean isAffectableContext(final String taskContext) {
		// Validations...
		Validate.notNull(taskContext);

		// Checking...
		return this.affectableContexts.contains(taskContext);
	}

}
