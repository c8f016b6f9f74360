package org.evnovex.jaf.serverpush;

import java.io.IOException;
import java.io.InputStream;

/**
 * Factory for server-push data readers.
 *
 */
public interface ServerPushDataReaderFactory {

  /**
   * Create data reader.
   * @param inputStream Input stream source
   * @return Data reader
   * @throws IOException Network IO exception
   */
  ServerPushDataReader create(final InputStream inputStream) throws IOException;

}
