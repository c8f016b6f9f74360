package org.evnovex.jaf.serverpush;

import java.io.IOException;
import java.io.Serializable;

/**
 * Server push data reader.
 *
 */
public interface ServerPushDataReader {

  /**
   * Read serializable data.
   * @return Read data
   * @throws IOException Network IO exception
   */
  Serializable readData() throws IOException;

}
