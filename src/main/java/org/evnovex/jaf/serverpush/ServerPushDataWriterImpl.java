package org.evnovex.jaf.serverpush;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.apache.commons.lang.Validate;

/**
 * Internal data writer implementation.
 *
 */
public class ServerPushDataWriterImpl implements ServerPushDataWriter {

  /**
   * Internal object output stream.
   */
  private final ObjectOutputStream objectOutputStream;

  /**
   * Constructor which constructs underlying {@link ObjectOutputStream}.
   * @param outputStream Output stream destination
   * @throws IOException Network IO error
   */
  public ServerPushDataWriterImpl(final OutputStream outputStream) throws IOException {
    Validate.notNull(outputStream);
    objectOutputStream = new ObjectOutputStream(outputStream);
    // Sending the header at once lets the peer's ObjectInputStream constructor, which blocks until
    // it reads the header, return before any data is written.
    objectOutputStream.flush();
  }

  @Override
  public void writeData(final Serializable data) throws IOException {
    Validate.notNull(data);
    objectOutputStream.writeObject(data);
    // Flush each object so the client gets it without waiting for the buffer to fill.
    objectOutputStream.flush();
  }

}
