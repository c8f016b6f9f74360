package org.evnovex.jaf.serverpush;

import java.io.IOException;

import org.apache.commons.lang.Validate;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Connection initializer implementation. This connection initializer reads connection security context from client and
 * set it to current thread in initialize() and clears the context in deinitialize().
 */
public class ServerPushConnectionInitializerImpl implements ServerPushConnectionInitializer {

  @Override
  public void initialize(final ServerPushDataReader dataReader, final ServerPushDataWriter dataWriter) throws IOException {
    Validate.notNull(dataReader);
    Validate.notNull(dataWriter);
    // The first object the client sends must be a SecurityContext or null; anything else fails
    // with ClassCastException.
    final SecurityContext securityContext = (SecurityContext) dataReader.readData();
    SecurityContextHolder.setContext(securityContext);
    if (securityContext != null) {
      final Authentication authentication = securityContext.getAuthentication();
      if (authentication != null) {
        // Clearing the flag makes Spring Security re-authenticate the client-supplied token
        // instead of accepting it as already verified.
        authentication.setAuthenticated(false);
      }
    }
  }

  @Override
  public void deinitialize() {
    // The context is held per thread, so this must run on the thread that called initialize().
    SecurityContextHolder.clearContext();
  }

}
