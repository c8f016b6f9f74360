/*
 * Runs a TCP service that lets remote clients write byte streams into files under a ports folder.
 * start binds the server socket and launches an accept thread, which hands each connection to its
 * own ClientService thread. That thread reads a header of name length, name and mode, and checks
 * that the resolved file lies inside the ports folder. It then copies every following byte into
 * the file until the client closes. stop closes the server socket, which makes the blocked accept
 * fail and end the loop, then joins that thread; the serverSocket and serverThread fields mark
 * whether the server is running, so start and stop must alternate.
 */
package org.evnovex.jaf.commport.server;

import static org.evnovex.jaf.commport.CommPortConstants.DEFAULT_SERVICE_PORT;
import static org.evnovex.jaf.commport.CommPortConstants.PROTOCOL_ENCODING;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.MessageFormat;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.commport.CommPortMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CommPort server.
 */
public class CommPortServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommPortServer.class);

    private class ServerService implements Runnable {

        public void run() {
            info("Started communication port server");
            // The loop ends only when accept throws, which is how closing the server socket in
            // stop ends this thread.
            while (true) {
                try {
                    Socket socket = CommPortServer.this.serverSocket.accept();
                    // Each connection gets its own thread, so a slow client does not hold up
                    // further accepts. stop neither tracks nor joins these threads.
                    new Thread(new ClientService(socket)).start();
                    info(MessageFormat.format("Accepted connection with {0}", socket.getInetAddress()));
                } catch (IOException exception) {
                    info("Stopped communication port server");
                    break;
                }
            }
        }

    }

    private class ClientService implements Runnable {

        /**
         * This service owns the socket and closes it when run finishes, whatever the outcome.
         */
        private final Socket socket;

        public ClientService(Socket socket) {
            Validate.notNull(socket);
            this.socket = socket;
        }

        public void run() {
            try {
                InputStream inputStream = socket.getInputStream();
                try {
                    int portNameLength = inputStream.read();
                    // read returns -1 at end of stream and 0 for a zero length byte; both are
                    // refused.
                    if (portNameLength > 0) {
                        byte[] portNameBuffer = new byte[portNameLength];
                        // A single read may return fewer bytes than asked, so reads repeat until
                        // the whole name is in. At least one byte is always requested, so a result
                        // of 0 or less means the stream ended early.
                        for (int portNameOffset = 0; ; ) {
                            final int read = inputStream.read(portNameBuffer, portNameOffset, portNameLength - portNameOffset);
                            if (read <= 0) {
                                error("Unspecified or incorrect port name");
                                return;
                            }
                            portNameOffset += read;
                            if (portNameOffset == portNameLength) {
                                break;
                            }
                        }
                        CommPortMode mode;
                        try {
                            // The mode byte indexes the enum constants: 0 is READ and 1 is WRITE.
                            // A -1 at end of stream, or any higher value, throws out of bounds and
                            // leaves mode null.
                            mode = CommPortMode.class.getEnumConstants()[inputStream.read()];
                        } catch (Exception exception) {
                            mode = null;
                        }
                        if (mode != null) {
                            String portName = new String(portNameBuffer, PROTOCOL_ENCODING);
                            // A port is a file of the ports folder (a relative name is taken in it); any
                            // other path is refused.
                            File portFile = new File(portName).isAbsolute() ? new File(portName) : new File(portsFolder, portName);
                            // Canonical paths resolve "..": with folder /dev, the name "ttyS0"
                            // gives /dev/ttyS0 and is accepted, while "../etc/x" gives /etc/x and
                            // is refused. The added separator also refuses the folder itself and a
                            // sibling such as /devices.
                            if (!portFile.getCanonicalPath().startsWith(portsFolder.getCanonicalPath() + File.separator)) {
                                error(String.format("Port '%s' is outside the ports folder '%s'", portName, portsFolder));
                                return;
                            }
                            if (mode == CommPortMode.READ) {
                                error("Port reading is not implemented yet");
                                return;
                            } else {
                                info(String.format("Opening port '%s' for writting", portName));
                                // FileOutputStream creates a missing file and truncates an
                                // existing regular file.
                                OutputStream portOutputStream = new FileOutputStream(portFile);
                                try {
                                    info(String.format("Writting port '%s'", portName));
                                    // Copies byte by byte until the client closes its side, at
                                    // which point read returns -1.
                                    for (int c; (c = inputStream.read()) != -1; ) {
                                        portOutputStream.write(c);
                                    }
                                } finally {
                                    info(String.format("Closing '%s'", portName));
                                    portOutputStream.close();
                                }
                            }
                        } else {
                            error("Unspecified or incorrect port operation mode");
                            return;
                        }
                    } else {
                        error("Unspecified or incorrect port name length");
                        return;
                    }
                } finally {
                    inputStream.close();
                }
            } catch (IOException exception) {
                // Any I/O failure, including a failure to open the port file, is logged and ends
                // only this connection.
                failure(exception.getMessage(), exception);
            } finally {
                try {
                    socket.close();
                } catch (IOException exception) {
                    failure(exception.getMessage(), exception);
                }
            }
        }

    }

    private final InetSocketAddress serverAddress;

    /**
     * The folder that holds the ports: the system property jaf.commport.ports, else /dev.
     */
    private final File portsFolder = new File(System.getProperty("jaf.commport.ports", "/dev"));

    private ServerSocket serverSocket;

    private Thread serverThread;

    /**
     * Constructs server.
     * @param hostName Host name ot null.
     * @param servicePort Service port (if 0, use {@link org.evnovex.jaf.commport.CommPortConstants#DEFAULT_SERVICE_PORT}).
     */
    public CommPortServer(String hostName, int servicePort) {
        if (servicePort == 0) {
            servicePort = DEFAULT_SERVICE_PORT;
        }
        // A null or empty host binds the wildcard address, which covers all local interfaces.
        this.serverAddress = hostName != null && hostName.length() != 0 ? new InetSocketAddress(hostName, servicePort)
                : new InetSocketAddress(servicePort);
    }

    /**
     * Starts server. Method must not be called twice.
     * @throws IOException If I/O error happen.
     */
    public void start() throws IOException {
        // A non-null socket means the server is running, so calling start a second time without
        // stop throws.
        if (this.serverSocket != null) {
            throw new IllegalStateException();
        }
        info(String.format("Starting communication port server on address '%s:%d'", this.serverAddress.getHostName(),
                this.serverAddress.getPort()));
        ServerSocket serverSocket = new ServerSocket();
        try {
            // If binding fails, the socket is closed and the fields stay null, so start may be
            // called again.
            serverSocket.bind(this.serverAddress);
        } catch (IOException exception) {
            failure("Server socket binding failure", exception);
            serverSocket.close();
            throw exception;
        }
        // The fields are set only after a successful bind and before the thread starts, because
        // the accept loop reads serverSocket from this object.
        this.serverSocket = serverSocket;
        this.serverThread = new Thread(new ServerService());
        this.serverThread.start();
    }

    /**
     * Stops server. Method must not be called beore started.
     * @throws IOException If I/O error happen.
     */
    public void stop() throws IOException {
        // Calling stop while the server is not running throws.
        if (this.serverSocket == null) {
            throw new IllegalStateException();
        }
        info("Stopping communication port server");
        try {
            serverSocket.close();
        } catch (IOException exception) {
            failure("Server socket closing failure", exception);
            throw exception;
        } finally {
            // Cleared in finally, so the server counts as stopped even if closing failed and start
            // can run again.
            this.serverSocket = null;
            try {
                // Waits for the accept loop to see the closed socket and exit. Connection threads
                // that are already running carry on.
                this.serverThread.join();
            } catch (InterruptedException exception) {
                // The closed socket ends the server thread; the caller keeps its interrupt.
                Thread.currentThread().interrupt();
            } finally {
                this.serverThread = null;
            }
        }
    }

    private void info(String info) {
        LOGGER.info(info);
    }

    private void error(String error) {
        LOGGER.error(error);
    }

    private void failure(String error, Throwable exception) {
        LOGGER.error(error, exception);
    }

    /**
     * The main application method.
     * @param args Cmd line args = {Host name or address [, Port number = {@link org.evnovex.jaf.commport.CommPortConstants#DEFAULT_SERVICE_PORT}]}.
     * @throws Exception If an exception happen.
     */
    public static void main(String[] args) throws Exception {
        int argumentsCount = args.length;
        if (argumentsCount == 0) {
            System.out.println(String.format("Using default command parameters. To specify custom command parameters use the following call format:\n"
                    + "<CALL> [HOST_NAME [PORT_NUMBER = %d]]", DEFAULT_SERVICE_PORT));
        }
        // The first argument is the host and the second the port; with no arguments, the wildcard
        // address and port 1973 are used.
        String hostName = argumentsCount > 0 ? args[0] : null;
        int servicePort = argumentsCount > 1 ? Integer.parseInt(args[1]) : DEFAULT_SERVICE_PORT;
        // start returns as soon as the accept thread is running. That thread is not a daemon, so
        // it keeps the JVM alive after main returns.
        new CommPortServer(hostName, servicePort).start();
    }

}
