package org.evnovex.jaf.spring.execution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.lang.ExecutionMessage;

/**
 * Collects the execution messages added by the current thread, e.g. during a service call.
 */
public final class ExecutionInfoHolder {

	/**
	 * Each thread has its own list, created when it adds its first message. A thread that never
	 * adds one holds none.
	 */
	private static final ThreadLocal<List<ExecutionMessage>> EXECUTION_MESSAGES = new ThreadLocal<List<ExecutionMessage>>();

	private ExecutionInfoHolder() {
	}

	public static void addExecutionMessage(ExecutionMessage executionMessage) {
		Validate.notNull(executionMessage);
		List<ExecutionMessage> executionMessages = EXECUTION_MESSAGES.get();
		if (executionMessages == null) {
			executionMessages = new ArrayList<ExecutionMessage>();
			EXECUTION_MESSAGES.set(executionMessages);
		}
		executionMessages.add(executionMessage);
	}

	/**
	 * @return the messages the current thread added since it last cleared them, in order.
	 */
	public static List<ExecutionMessage> getExecutionMessages() {
		List<ExecutionMessage> executionMessages = EXECUTION_MESSAGES.get();
		// A copy is returned, so later additions on this thread do not show in it and callers
		// cannot change the held list.
		return executionMessages != null ? Collections.unmodifiableList(new ArrayList<ExecutionMessage>(executionMessages))
				: Collections.<ExecutionMessage>emptyList();
	}

	/**
	 * Drops the current thread's messages.
	 */
	public static void clearExecutionMessages() {
		// Removing the value, instead of emptying the list, leaves a reused thread with no list
		// until it adds a message again.
		EXECUTION_MESSAGES.remove();
	}
}
