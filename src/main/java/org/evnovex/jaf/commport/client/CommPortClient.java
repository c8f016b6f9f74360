/*
 * Opens a one-way write connection to a CommPort server. It splits the address into host and port,
 * connects, and sends a header naming the remote port and the write mode. It then returns a stream
 * whose bytes go straight to that port.
 */
package org.evnovex.jaf.commport.client;

import static org.evnovex.jaf.commport.CommPortConstants.DEFAULT_SERVICE_PORT;
import static org.evnovex.jaf.commport.CommPortConstants.PROTOCOL_ENCODING;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.lang.Validate;
import org.evnovex.jaf.commport.CommPortMode;

/**
 * CommPort client.
 */
public class CommPortClient {

    /**
     * Wraps the socket's stream so that closing it also closes the socket. Only single-byte write
     * is overridden, so array writes pass through the inherited OutputStream methods one byte at a
     * time.
     */
    private static class CommPortOutputStream extends OutputStream {

        private final Socket socket;

        private final OutputStream outputStream;

        public CommPortOutputStream(Socket socket, OutputStream outputStream) {
            Validate.notNull(socket);
            Validate.notNull(outputStream);
            this.socket = socket;
            this.outputStream = outputStream;
        }

        @Override
        public void write(int b) throws IOException {
            this.outputStream.write(b);
        }

        @Override
        public void close() throws IOException {
            // A second close finds the socket already closed and does nothing.
            if (!this.socket.isClosed()) {
                try {
                    this.outputStream.close();
                } finally {
                    this.socket.close();
                }
            }
        }

    }

    /**
     * Opens an output stream to remote port of CommPort server.
     * @param serverAddress Server address in the format &lt;host&gt;[:&lt;port = 1973&gt;].
     * @param portName Port name.
     * @return Output stream.
     * @throws IOException If I/O error happen.
     */
    public static OutputStream openOutputStream(String serverAddress, String portName) throws IOException {
        Validate.notNull(serverAddress);
        Validate.notNull(portName);
        int portIndex = serverAddress.indexOf(':');
        String host = portIndex != -1 ? serverAddress.substring(0, portIndex) : serverAddress;
        // For example, "host:1974" gives host "host" and port 1974, while "host" alone gives port
        // 1973.
        int port = portIndex != -1 ? Integer.parseInt(serverAddress.substring(portIndex + 1)) : DEFAULT_SERVICE_PORT;
        byte[] portNameBuffer = portName.getBytes(PROTOCOL_ENCODING);
        int portNameLength = portNameBuffer.length;
        // The length is sent as a single byte, so it must fit in 0..255.
        Validate.isTrue(portNameLength <= 255, "Port name is too long");
        Socket socket = new Socket(host, port);
        try {
            OutputStream outputStream = socket.getOutputStream();
            try {
                // Header layout: one length byte, then the UTF-8 name bytes, then one mode byte
                // holding the WRITE ordinal.
                outputStream.write(portNameLength);
                outputStream.write(portNameBuffer);
                outputStream.write(CommPortMode.WRITE.ordinal());
                return new CommPortOutputStream(socket, outputStream);
            } catch (IOException exception) {
                // On failure the inner handler closes the stream and rethrows, so the outer
                // handler also closes the socket before the exception leaves.
                outputStream.close();
                throw exception;
            }
        } catch (IOException exception) {
            socket.close();
            throw exception;
        }
    }

}
