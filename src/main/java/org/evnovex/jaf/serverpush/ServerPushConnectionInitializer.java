package org.evnovex.jaf.serverpush;

import java.io.IOException;

/**
 * Interface for class that implements initialization and de-initialization of server push connection. Initialization is
 * called before other actions, de-initialization is called after all other actions on connection.
 */
public interface ServerPushConnectionInitializer {

  /**
   * Initialize server push connection. This method is executed before other actions on connection.
   * @param dataReader Connection data reader
   * @param dataWriter Connection data writer
   * @throws IOException IO layer error occurred
   */
  void initialize(final ServerPushDataReader dataReader, final ServerPushDataWriter dataWriter) throws IOException;

  /**
   * De-initialize server push connection. This method is executed after all other actions on connection.
   */
  void deinitialize();

}
