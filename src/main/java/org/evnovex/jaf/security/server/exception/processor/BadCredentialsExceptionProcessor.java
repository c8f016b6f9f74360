/*
 * Maps Spring Security's BadCredentialsException onto the framework's AuthenticationException, so
 * wrong credentials surface as the framework's own exception type.
 */
package org.evnovex.jaf.security.server.exception.processor;

import org.aopalliance.intercept.MethodInvocation;
import org.evnovex.jaf.lang.AppException;
import org.evnovex.jaf.security.server.exception.AuthenticationException;
import org.evnovex.jaf.spring.exception.processor.AbstractExceptionProcessor;
import org.springframework.security.authentication.BadCredentialsException;

public class BadCredentialsExceptionProcessor extends AbstractExceptionProcessor<BadCredentialsException>
{
    protected BadCredentialsExceptionProcessor()
    {
        super(BadCredentialsException.class);
    }

    @Override
    protected AppException processExceptionImpl(BadCredentialsException throwable, MethodInvocation invocation)
    {
        // Thrown rather than returned, and built without the invocation or the original exception,
        // so neither method nor cause is carried along.
        throw new AuthenticationException();
    }
}
