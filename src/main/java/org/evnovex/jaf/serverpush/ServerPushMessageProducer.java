package org.evnovex.jaf.serverpush;

import java.io.Serializable;

/**
 * Interface for class that produce server push messages and supports dispatcher registration and unregistration.
 *
 * @param <D> Message type
 */
public interface ServerPushMessageProducer<D extends Serializable> {

  /**
   * Register message dispatcher. This method is always called on client connection.
   * @param messageDispatcher Message dispatcher
   */
  void register(final ServerPushMessageDispatcher<D> messageDispatcher);

  /**
   * Unregister message dispatcher. This method is always called on disconnection of client.
   * @param messageDispatcher Message dispatcher
   */
  void unregister(final ServerPushMessageDispatcher<D> messageDispatcher);

}
