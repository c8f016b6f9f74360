package org.evnovex.jaf.serverpush;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class implements server push connection handling.
 * @param <T> Command type - server receives messages of this type
 * @param <D> Server message type - server sends messages of this type
 */
class ServerPushConnection<T extends Serializable, D extends Serializable> extends Thread implements ServerPushMessageDispatcher<D> {

  /**
   * Logger instance.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ServerPushConnection.class);

  /**
   * Established and connected socket.
   */
  private final Socket socket;

  /**
   * Connection initializer.
   */
  private final ServerPushConnectionInitializer connectionInitializer;

  /**
   * Data reader factory.
   */
  private final ServerPushDataReaderFactory dataReaderFactory;

  /**
   * Command consumer.
   */
  private final ServerPushCommandConsumer<T, D> commandConsumer;

  /**
   * Message producer.
   */
  private final ServerPushMessageProducer<D> messageProducer;

  /**
   * Data writer factory.
   */
  private final ServerPushDataWriterFactory dataWriterFactory;

  /**
   * Message queue.
   */
  private final Deque<D> messages = new ArrayDeque<D>();

  /**
   * Flag is connection closing.
   */
  private volatile boolean closing;

  /**
   * Flag is connection terminating.
   */
  private volatile boolean terminating;

  /**
   * Construct server push connection.
   * @param socket Established and connected socket
   * @param connectionInitializer Connection initializer
   * @param dataReaderFactory Data reader factory
   * @param commandConsumer Command consumer
   * @param messageProducer Message producer
   * @param dataWriterFactory Data writer factory
   */
  public ServerPushConnection(final Socket socket, final ServerPushConnectionInitializer connectionInitializer,
      final ServerPushDataReaderFactory dataReaderFactory, final ServerPushCommandConsumer<T, D> commandConsumer,
      final ServerPushMessageProducer<D> messageProducer, final ServerPushDataWriterFactory dataWriterFactory) {
    // The initializer and the command consumer may be null. A null initializer is skipped; a null
    // consumer fails only when the first command arrives.
    Validate.notNull(socket);
    Validate.notNull(dataReaderFactory);
    Validate.notNull(messageProducer);
    Validate.notNull(dataWriterFactory);
    this.socket = socket;
    this.connectionInitializer = connectionInitializer;
    this.dataReaderFactory = dataReaderFactory;
    this.commandConsumer = commandConsumer;
    this.messageProducer = messageProducer;
    this.dataWriterFactory = dataWriterFactory;
  }

  @Override
  public void postMessage(final D message) {
    // Appends at the tail, so posted messages are written in posting order. notify wakes the
    // writer loop in run, the only thread that waits on this queue.
    synchronized (messages) {
      messages.addLast(message);
      messages.notify();
    }
  }

  @Override
  public void sendMessage(final D message) {
    // Puts the message at the head, ahead of queued ones. Example: with [a, b] queued,
    // sendMessage(c) is written as c, a, b.
    synchronized (messages) {
      messages.addFirst(message);
      messages.notify();
    }
  }

  @Override
  public void run() {

    InputStream inputStream = null;
    OutputStream outputStream = null;
    try {

      //Get data reader and data writer instances
      inputStream = socket.getInputStream();
      outputStream = socket.getOutputStream();
      //The writer comes first: the reader waits for the peer's stream header
      final ServerPushDataWriter dataWriter = dataWriterFactory.create(outputStream);
      final ServerPushDataReader dataReader = dataReaderFactory.create(inputStream);

      //Initialize connection
      if (connectionInitializer != null) {
        connectionInitializer.initialize(dataReader, dataWriter);
      }

      try {

        //Register connection
        messageProducer.register(this);

        try {

          //Start reading commands
          new Thread(new Runnable() {
            @Override
            public void run() {
              try {

                //Receive commands, consume them and produce messages
                while (true) {
                  @SuppressWarnings("unchecked")
                  final T command = (T) dataReader.readData();
                  if (command != null) {
                    if (commandConsumer != null) {
                      commandConsumer.consumeCommand(command, ServerPushConnection.this);
                    }
                    else {
                      throw new RuntimeException("Command consumer is not specified");
                    }
                  }
                  else {
                    // A null object from the peer is its orderly close. Setting closing lets the
                    // writer flush the queue before it stops.
                    closing = true;
                    break;
                  }
                }
              }
              catch (final EOFException ignore) {
                //Connection closed by client
              }
              catch (final IOException exception) {
                if (!closing) {
                  throw new RuntimeException(exception);
                }
              }
              finally {
                //Connection closed
                if (!closing) {
                  // Any other end (EOF, read failure, missing consumer) sets terminating, so
                  // queued messages are dropped.
                  terminating = true;
                }
                //Wake up message listener
                synchronized (messages) {
                  messages.notify();
                }
              }
            }
          }).start();

          while (true) {
            D message = null;
            synchronized (messages) {
              if (terminating) {
                //Connection terminated
                break;
              }
              //Messages loop
              if (messages.isEmpty()) {
                if (closing) {
                  //Closing, no new messages will appear
                  break;
                }
                else {
                  // This wait is not in a loop. The reader thread's final notify can wake it with
                  // an empty queue, and the null poll then ends the writer below.
                  messages.wait();
                }
              }
              message = messages.poll();
            }
            // Re-checked outside the lock, so a message polled just as the reader ended is not
            // written.
            if (terminating) {
              //Connection terminated
              break;
            }
            if (message == null) {
              //Unexpected
              break;
            }
            // Written outside the lock, so posting never waits on a slow socket.
            dataWriter.writeData(message);
          }

        }
        finally {
          messageProducer.unregister(this);
        }
      }
      finally {
        if (connectionInitializer != null) {
          //Deinitialize connection
          connectionInitializer.deinitialize();
        }
      }
    }
    catch (final InterruptedException exception) {
    }
    catch (final IOException exception) {
      throw new RuntimeException(exception);
    }
    finally {
      //Close socket
      IOUtils.closeQuietly(outputStream);
      IOUtils.closeQuietly(inputStream);
      try {
        socket.close();
      }
      catch (final IOException ignore) {
      }
    }

  }

}
