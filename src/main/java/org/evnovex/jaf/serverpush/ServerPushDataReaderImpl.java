package org.evnovex.jaf.serverpush;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Implementation of server push data reader.
 *
 */
public class ServerPushDataReaderImpl implements ServerPushDataReader {

  /**
   * Packages whose classes may be read: plain values and collections, the framework's commands and
   * the client's security context.
   */
  private static final String[] ALLOWED_PACKAGES = { "java.lang.", "java.util.", "org.evnovex.jaf.",
      "org.springframework.security." };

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
    objectInputStream = new ObjectInputStream(inputStream) {
      @Override
      protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        //Any other class is refused before an object of it is made
        final Class<?> resolvedClass = super.resolveClass(desc);
        Class<?> elementClass = resolvedClass;
        // Arrays are checked by element type. String[][] is checked as java.lang.String, and int[]
        // as int, which passes as a primitive.
        while (elementClass.isArray()) {
          elementClass = elementClass.getComponentType();
        }
        // The trailing dots make this a package prefix match, so subpackages such as
        // java.util.concurrent pass too.
        if (!elementClass.isPrimitive() && !StringUtils.startsWithAny(elementClass.getName(), ALLOWED_PACKAGES)) {
          throw new InvalidClassException(desc.getName(), "Class is not allowed in server push data");
        }
        return resolvedClass;
      }
    };
  }

  @Override
  public Serializable readData() throws IOException {
    try {
      // A null written by the peer comes back as null, which the connection treats as a close.
      return (Serializable) objectInputStream.readObject();
    }
    catch (final ClassNotFoundException exception) {
      // Only ClassNotFoundException is wrapped. A refused class arrives as InvalidClassException,
      // which is an IOException.
      throw new RuntimeException(exception);
    }
  }

}
