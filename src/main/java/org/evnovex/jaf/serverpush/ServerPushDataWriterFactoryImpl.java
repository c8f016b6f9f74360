/*
 * Default writer factory, used by ServerPushListener when none is configured; it wraps the given
 * output stream in a ServerPushDataWriterImpl.
 */
package org.evnovex.jaf.serverpush;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.lang.Validate;

/**
 * Factory for {@link ServerPushDataWriterImpl} instances.
 *
 */
public class ServerPushDataWriterFactoryImpl implements ServerPushDataWriterFactory {

  @Override
  public ServerPushDataWriter create(final OutputStream outputStream) throws IOException {
    Validate.notNull(outputStream);
    // Writes and flushes the object stream header at once, so the peer's reader can start.
    return new ServerPushDataWriterImpl(outputStream);
  }

}
