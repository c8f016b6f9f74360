/*
 * Tests an AccessDeniedExceptionProcessor chained to a BadCredentialsExceptionProcessor, checking
 * which AppException each kind of exception becomes. Messages are resolved from the security
 * string resources, which the test sets as the current application context. The @After method
 * removes that context again.
 */
package org.evnovex.jaf.security.server.exception.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.evnovex.jaf.app.BaseAppContext;
import org.evnovex.jaf.lang.AppException;
import org.evnovex.jaf.lang.StringResources;
import org.evnovex.jaf.security.server.exception.AuthenticationException;
import org.evnovex.jaf.security.server.exception.AuthorizationException;
import org.evnovex.jaf.security.service.AuthService;
import org.junit.After;
import org.junit.Test;
import org.springframework.aop.framework.ReflectiveMethodInvocation;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;

/**
 * Job: the security exception processors, chained as the asynchronous task manager has them.
 */
public class AccessDeniedExceptionProcessorTest {

    @After
    public void clearContext() {
        // Clears the current context so that later tests do not resolve messages through this one.
        BaseAppContext.setCurrent(null);
    }

    @Test
    public void securityExceptionsBecomeAppExceptions() throws Exception {
        // Messages such as the access-denied text are looked up in this bundle.
        new BaseAppContext(new StringResources("org.evnovex.jaf.security.messages")).setAsCurrent();
        AccessDeniedExceptionProcessor processor = new AccessDeniedExceptionProcessor();
        processor.setNextExceptionProcessor(new BadCredentialsExceptionProcessor());

        // ReflectiveMethodInvocation has a protected constructor, hence the empty anonymous
        // subclass. Only the method is given, and the processor takes the method name and its
        // class from it.
        AppException exception = processor.processException(new AccessDeniedException("denied"),
            new ReflectiveMethodInvocation(null, null, AuthService.class.getMethod("findAllAuthRoles"), null, null, null) {
            });
        assertEquals(AuthorizationException.class, exception.getClass());
        assertEquals("findAllAuthRoles", ((AuthorizationException)exception).getMethodName());
        assertEquals("Access to the service method AuthService.findAllAuthRoles is denied.",
            exception.getResolvedMessage(Locale.ENGLISH, BaseAppContext.getCurrentStringResources()));

        // With no invocation, an AuthorizationException is still built, but its method class stays
        // null.
        exception = processor.processException(new AccessDeniedException("denied"), null);
        assertEquals(AuthorizationException.class, exception.getClass());
        assertNull(((AuthorizationException)exception).getMethodClass());

        // The first processor does not handle bad credentials and hands them on to the next one,
        // which turns them into an AuthenticationException.
        exception = processor.processException(new BadCredentialsException("bad"), null);
        assertEquals(AuthenticationException.class, exception.getClass());
        assertEquals("You must log in to use this service.", exception.getMessage());

        // Others pass through the chain: application exceptions as they are, the rest wrapped.
        AppException appException = new AppException("other");
        // An AppException comes out as the same instance.
        assertSame(appException, processor.processException(appException, null));
        IllegalStateException illegalState = new IllegalStateException();
        // Any other exception comes back wrapped, with the original as its cause.
        assertTrue(processor.processException(illegalState, null).getCause() == illegalState);
    }
}
