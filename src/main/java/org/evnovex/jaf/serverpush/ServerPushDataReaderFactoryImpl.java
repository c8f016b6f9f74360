/*
 * Default reader factory, used by ServerPushListener when none is configured; it wraps the given
 * input stream in a ServerPushDataReaderImpl.
 */
package org.evnovex.jaf.serverpush;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.Validate;

/**
 * Factory for server push data reader implementation.
 *
 */
public class ServerPushDataReaderFactoryImpl implements ServerPushDataReaderFactory {

  @Override
  public ServerPushDataReader create(final InputStream inputStream) throws IOException {
    Validate.notNull(inputStream);
    // Blocks until the peer's object stream header arrives, because the reader builds an
    // ObjectInputStream.
    return new ServerPushDataReaderImpl(inputStream);
  }

}
