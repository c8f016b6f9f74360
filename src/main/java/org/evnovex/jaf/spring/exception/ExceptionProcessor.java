package org.evnovex.jaf.spring.exception;

import org.aopalliance.intercept.MethodInvocation;
import org.evnovex.jaf.lang.AppException;

/**
 * Turns an exception raised by a service call into the application exception handed to the
 * client.
 */
public interface ExceptionProcessor {

	/**
	 * @param exception
	 *            the exception to process.
	 * @param invocation
	 *            the invocation that raised it, or null when there is none.
	 * @return the application exception that stands for it.
	 */
	AppException processException(Throwable exception, MethodInvocation invocation);
}
