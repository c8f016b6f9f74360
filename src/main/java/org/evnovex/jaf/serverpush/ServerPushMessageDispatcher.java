package org.evnovex.jaf.serverpush;

import java.io.Serializable;

/**
 * Server push message dispatcher interface.
 *
 * @param <D> Message type
 */
public interface ServerPushMessageDispatcher<D extends Serializable> {

  /**
   * Post message to client.
   * @param message Message posted to client
   */
  void postMessage(final D message);

  /**
   * Send message in priority. Same as {@link #postMessage(Serializable)} but send message immediately (before other
   * posted messages).
   * @param message Message posted to client
   */
  void sendMessage(final D message);

}
