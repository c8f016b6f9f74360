package org.evnovex.jaf.serverpush;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * This class implements server-push listener.
 * @param <T> Client message type
 * @param <D> Server message type
 */
public class ServerPushListener<T extends Serializable, D extends Serializable> extends Thread
    implements BeanFactoryPostProcessor {

  /**
   * Logger instance.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ServerPushListener.class);

  /**
   * Pause after a failed accept, in milliseconds.
   */
  private static final long ACCEPT_FAILURE_PAUSE = 1000;

  /**
   * Listener port.
   */
  private int port;

  /**
   * Address to bind.
   */
  private String bindAddress;

  /**
   * Connection initializer.
   */
  private ServerPushConnectionInitializer connectionInitializer;

  /**
   * Data reader factory.
   */
  private ServerPushDataReaderFactory dataReaderFactory;

  /**
   * Command consumer.
   */
  private ServerPushCommandConsumer<T, D> commandConsumer;

  /**
   * Message producer.
   */
  private ServerPushMessageProducer<D> messageProducer;

  /**
   * Data writer factory.
   */
  private ServerPushDataWriterFactory dataWriterFactory;

  /**
   * Start listener automatically on application context refresh.
   */
  private boolean autoStart;

  /**
   * Return listener port.
   * @return Listener port
   */
  public int getPort() {
    return port;
  }

  /**
   * Set listener port.
   * @param port Listener port
   */
  @Required
  public void setPort(final int port) {
    this.port = port;
  }

  /**
   * Return bind address.
   * @return Bind address
   */
  public String getBindAddress() {
    return bindAddress;
  }

  /**
   * Set bind address.
   * @param bindAddress Bind address
   */
  public void setBindAddress(final String bindAddress) {
    this.bindAddress = bindAddress;
  }

  /**
   * Set connection initializer.
   * @param connectionInitializer Connection initializer
   */
  public void setConnectionInitializer(final ServerPushConnectionInitializer connectionInitializer) {
    this.connectionInitializer = connectionInitializer;
  }

  /**
   * Set data reader factory.
   * @param dataReaderFactory Data reader factory
   */
  public void setDataReaderFactory(final ServerPushDataReaderFactory dataReaderFactory) {
    this.dataReaderFactory = dataReaderFactory;
  }

  /**
   * Set command consumer.
   * @param commandConsumer Command consumer
   */
  public void setCommandConsumer(final ServerPushCommandConsumer<T, D> commandConsumer) {
    this.commandConsumer = commandConsumer;
  }

  /**
   * Set message producer.
   * @param messageProducer Message producer
   */
  @Required
  public void setMessageProducer(final ServerPushMessageProducer<D> messageProducer) {
    this.messageProducer = messageProducer;
  }

  /**
   * Set data writer factory.
   * @param dataWriterFactory Data writer factory
   */
  public void setDataWriterFactory(final ServerPushDataWriterFactory dataWriterFactory) {
    this.dataWriterFactory = dataWriterFactory;
  }

  /**
   * Return {@link #autoStart}.
   * @return {@link #autoStart}
   */
  public boolean isAutoStart() {
    return autoStart;
  }

  /**
   * Set {@link #autoStart}.
   * @param autoStart New {@link #autoStart}
   */
  public void setAutoStart(final boolean autoStart) {
    this.autoStart = autoStart;
  }

  @Override
  public void postProcessBeanFactory(final ConfigurableListableBeanFactory beanFactory) throws BeansException {
    // Runs once while the context is set up. Thread.start may be called only once, so a second
    // call here would throw IllegalThreadStateException.
    if (autoStart) {
      start();
    }
  }

  @Override
  public void run() {

    //Ensure data reader and data writer factories
    final ServerPushDataReaderFactory dataReaderFactory = this.dataReaderFactory != null ? this.dataReaderFactory
        : new ServerPushDataReaderFactoryImpl();
    final ServerPushDataWriterFactory dataWriterFactory = this.dataWriterFactory != null ? this.dataWriterFactory
        : new ServerPushDataWriterFactoryImpl();

    //Start listening
    try {
      // Backlog 0 selects the platform default. An empty or null bindAddress binds to all local
      // addresses.
      final ServerSocket serverSocket = new ServerSocket(port, 0,
          !StringUtils.isEmpty(bindAddress) ? InetAddress.getByName(bindAddress) : null);
      try {
        LOGGER.info("Started server push listening on {}", serverSocket.getLocalSocketAddress().toString());
        //Accept connections and create connection handlers
        while (true) {
          try {
            // Each accepted socket gets its own connection thread, which the listener does not
            // keep or join.
            final Socket socket = serverSocket.accept();
            LOGGER.info("Accepted server push connection from {}", socket.getRemoteSocketAddress().toString());
            //Start processing new connection
            new ServerPushConnection<T, D>(
                socket, connectionInitializer, dataReaderFactory, commandConsumer, messageProducer, dataWriterFactory)
                    .start();
          }
          catch (final IOException exception) {
            //Logged, and after a pause (a lasting failure, e.g. no free descriptors, must not spin) keep accepting connections
            LOGGER.error("Server push connection accept failure", exception);
            try {
              // A lasting failure therefore logs at most about once per second.
              Thread.sleep(ACCEPT_FAILURE_PAUSE);
            }
            catch (final InterruptedException interruptedException) {
              // An interrupt that arrives during the pause ends the loop, and the finally closes
              // the server socket.
              break;
            }
          }
        }
      }
      finally {
        serverSocket.close();
      }
    }
    catch (final IOException exception) {
      // A bind failure, such as a port in use, ends the listener thread with this exception.
      throw new RuntimeException(exception);
    }

  }

  /**
   * Self-contained demo: listener and client run in one JVM on port 1156, with Integer commands
   * and String messages.
   */
  public static void main(final String[] args) throws Exception {
    final ServerPushListener<Integer, String> listener = new ServerPushListener<Integer, String>();
    listener.setPort(1156);
    listener.setCommandConsumer(new ServerPushCommandConsumer<Integer, String>() {
      @Override
      public void consumeCommand(final Integer command, final ServerPushMessageDispatcher<String> messageDispatcher) {
        // Both commands sent below are 5000 or more, so they are posted behind already queued
        // numbers. Smaller ones would be sent ahead of them.
        if (command<5000) {
          messageDispatcher.sendMessage(command.toString());
        }
        else {
          messageDispatcher.postMessage(command.toString());
        }
      }
    });
    listener.setMessageProducer(new ServerPushMessageProducer<String>() {
      @Override
      public void register(final ServerPushMessageDispatcher<String> messageDispatcher) {
        new Thread(new Runnable() {
          @Override
          public void run() {
            // Posts "0" to "9", one per second, on its own thread, so they interleave with the
            // echoed commands.
            for (int i=0; i!=10; i++) {
              messageDispatcher.postMessage(String.valueOf(i));
              try {
                Thread.sleep(1000);
              }
              catch (final java.lang.InterruptedException ignore) {
              }
            }
          }
        }).start();
      }

      @Override
      public void unregister(final ServerPushMessageDispatcher<String> messageDispatcher) {
        // no op
      }
    });
    listener.start();
    final Socket clientSocket = new Socket("localhost", 1156);
    try {
      // The client reads the server's stream header before writing its own. The server writes its
      // header first, so neither side blocks.
      final ObjectInputStream objectInputStream = new ObjectInputStream(clientSocket.getInputStream());
      try {
        final ObjectOutputStream objectOutputStream = new ObjectOutputStream(clientSocket.getOutputStream());
        try {
          Thread.sleep(500);
          objectOutputStream.writeObject(12345);
          Thread.sleep(1000);
          objectOutputStream.writeObject(54321);
          new Thread() {
            @Override
            public void run() {
              try {
                Thread.sleep(20000);
                // Null is the close signal. The server drains its queue and closes, and the
                // client's read below then ends with EOFException.
                objectOutputStream.writeObject(null);
              }
              catch (final InterruptedException exception) {
                LOGGER.error("Interrupted thread", exception);
              }
              catch (final IOException exception) {
                LOGGER.error("Can't write object", exception);
              }
            }
          }.start();
          while (true) {
            System.out.println(objectInputStream.readObject());
          }
        }
        finally {
          objectOutputStream.close();
        }
      }
      catch (final EOFException ignore) {
        // no op
      }
      finally {
        objectInputStream.close();
      }
    }
    finally {
      clientSocket.close();
    }
    // Needed because the listener thread is not a daemon and keeps accepting.
    System.exit(0);
  }

}
