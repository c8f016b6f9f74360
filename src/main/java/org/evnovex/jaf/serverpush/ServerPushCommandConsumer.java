package org.evnovex.jaf.serverpush;

import java.io.Serializable;

/**
 * Interface for command consumer responsible for client-server communication.
 * @param <T> Command type - server receives messages of this type
 * @param <D> Server message type - server sends messages of this type
 */
public interface ServerPushCommandConsumer<T extends Serializable, D extends Serializable> {

  /**
   * Consume command received from client.
   * @param command Command received from client
   * @param messageDispatcher Message dispatcher
   */
  void consumeCommand(final T command, final ServerPushMessageDispatcher<D> messageDispatcher);

}
