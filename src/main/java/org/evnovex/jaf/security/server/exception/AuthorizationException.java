/*
 * Application exception for a refused call. When built from a reflected Method, it records the
 * declaring class, the method name and the parameter types so that handlers can tell which method
 * was refused.
 */
package org.evnovex.jaf.security.server.exception;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.evnovex.jaf.lang.AppException;

public class AuthorizationException extends AppException {

  private static final long serialVersionUID = -2570035494029988444L;

  private Class<?> methodClass;
  private String methodName;
  private List<Class<?>> methodParams;

  /**
   * With this form the three method fields stay null, and so do their getters.
   */
  public AuthorizationException() {
    super("@security.error.serviceAuthorization");
  }

  public AuthorizationException(Method method) {
    // The declaring class's simple name and the method name become message parameters for the same
    // key the no-argument form uses.
    super("@security.error.serviceAuthorization", method.getDeclaringClass().getSimpleName(),
        method.getName());
    this.methodClass = method.getDeclaringClass();
    this.methodName = method.getName();
    // getParameterTypes returns a new array, and wrapping its list as unmodifiable means callers
    // of getMethodParams cannot change it.
    this.methodParams = Collections.unmodifiableList(Arrays.asList(method.getParameterTypes()));
  }

  public final Class<?> getMethodClass() {
    return methodClass;
  }

  public final String getMethodName() {
    return methodName;
  }

  public final List<Class<?>> getMethodParams() {
    return methodParams;
  }

}
