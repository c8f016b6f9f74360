package org.evnovex.jaf.serverpush;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Factory for server push data writers.
 *
 */
public interface ServerPushDataWriterFactory {

  /**
   * Create data writer.
   * @param outputStream Output stream destination
   * @return Data writer
   * @throws IOException Network IO exception
   */
  ServerPushDataWriter create(final OutputStream outputStream) throws IOException;

}
