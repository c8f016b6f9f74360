/*
 * Application exception for failed authentication. The no-argument form carries a fixed message
 * key, and the other form passes any message and parameters to AppException.
 */
package org.evnovex.jaf.security.server.exception;

import org.evnovex.jaf.lang.AppException;

public class AuthenticationException extends AppException {

  private static final long serialVersionUID = -2985378215706246844L;

  public AuthenticationException() {
    super("@security.error.serviceAuthentification");
  }

  public AuthenticationException(String message, Object... messageParams) {
    super(message, messageParams);
  }
}
