/*
 * Turns a Spring Security AccessDeniedException raised during a method call into the framework's
 * AuthorizationException, naming the called method when one is known.
 */
package org.evnovex.jaf.security.server.exception.processor;

import org.aopalliance.intercept.MethodInvocation;
import org.evnovex.jaf.lang.AppException;
import org.evnovex.jaf.security.server.exception.AuthorizationException;
import org.evnovex.jaf.spring.exception.processor.AbstractExceptionProcessor;
import org.springframework.security.access.AccessDeniedException;

public class AccessDeniedExceptionProcessor extends AbstractExceptionProcessor<AccessDeniedException>
{
    public AccessDeniedExceptionProcessor()
    {
        super(AccessDeniedException.class);
    }

    @Override
    protected AppException processExceptionImpl(AccessDeniedException exception, MethodInvocation invocation) throws AppException
    {
        // The result is thrown, not returned. With no invocation there is no method to report, so
        // the no-argument form is used.
        throw invocation == null ? new AuthorizationException() : new AuthorizationException(invocation.getMethod());
    }
}
