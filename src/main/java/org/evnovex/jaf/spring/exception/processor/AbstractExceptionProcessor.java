package org.evnovex.jaf.spring.exception.processor;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.Validate;
import org.evnovex.jaf.lang.AppException;
import org.evnovex.jaf.spring.exception.ExceptionProcessor;

/**
 * Processor of one exception type. Other exceptions go to the next processor of the chain; at its
 * end an application exception is kept and any other is wrapped.
 */
public abstract class AbstractExceptionProcessor<E extends Throwable> implements ExceptionProcessor {

	private final Class<E> exceptionType;

	private ExceptionProcessor nextExceptionProcessor;

	protected AbstractExceptionProcessor(Class<E> exceptionType) {
		Validate.notNull(exceptionType);
		this.exceptionType = exceptionType;
	}

	/**
	 * Links the processor that gets exceptions not of this processor's type. Without one, this
	 * processor ends the chain.
	 */
	public void setNextExceptionProcessor(ExceptionProcessor nextExceptionProcessor) {
		this.nextExceptionProcessor = nextExceptionProcessor;
	}

	@Override
	public final AppException processException(Throwable exception, MethodInvocation invocation) {
		Validate.notNull(exception);
		if (exceptionType.isInstance(exception)) {
			try {
				return processExceptionImpl(exceptionType.cast(exception), invocation);
			} catch (AppException appException) {
				// Implementations may throw the exception they build instead of returning it.
				return appException;
			}
		} else if (nextExceptionProcessor != null) {
			return nextExceptionProcessor.processException(exception, invocation);
		}
		// Reached only at the end of the chain. An application exception is passed on as it is,
		// and anything else is wrapped in one.
		return (exception instanceof AppException) ? (AppException) exception : new AppException(exception);
	}

	protected abstract AppException processExceptionImpl(E exception, MethodInvocation invocation) throws AppException;
}
