package org.evnovex.jaf.serverpush;

import java.io.IOException;
import java.io.Serializable;

/**
 * Server push data writer.
 *
 */
public interface ServerPushDataWriter {

  /**
   * Write data to internal stream.
   * @param data Data to write
   * @throws IOException Network IO exception
   */
  void writeData(final Serializable data) throws IOException;

}
