package org.evnovex.jaf.serverpush;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.apache.commons.lang.Validate;

/**
 * Implementation of server push data reader.
 *
 */
public class ServerPushDataReaderImpl implements ServerPushDataReader {

  /**
   * Internal object input stream.
   */
  private final ObjectInputStream objectInputStream;

  /**
   * Constructor which constructs underlying {@link ObjectInputStream}.
   * @param inputStream Input stream source
   * @throws IOException Network IO exception
   */
  public ServerPushDataReaderImpl(final InputStream inputStream) throws IOException {
    Validate.notNull(inputStream);
    objectInputStream = new ObjectInputStream(inputStream);
  }

  @Override
  public Serializable readData() throws IOException {
    try {
      return (Serializable) objectInputStream.readObject();
    }
    catch (final ClassNotFoundException exception) {
      throw new RuntimeException(exception);
    }
  }

}
