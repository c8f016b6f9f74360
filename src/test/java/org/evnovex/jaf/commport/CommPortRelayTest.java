/*
 * Checks that the comm port relay writes bytes from a client stream into a file under the
 * configured ports folder, and refuses every other request without answering. Each test gets its
 * own server on a free loopback port, with the ports folder system property set before the server
 * is built and cleared after it stops. Raw requests are built by hand, so the refusal test can
 * reach the server without going through the client.
 */
package org.evnovex.jaf.commport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.evnovex.jaf.commport.client.CommPortClient;
import org.evnovex.jaf.commport.server.CommPortServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommPortRelayTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CommPortServer server;
    private int port;

    @Before
    public void startServer() throws Exception {
        // Binding port 0 makes the OS choose a free port. The probe is closed before the server
        // binds that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        System.setProperty("jaf.commport.ports", folder.newFolder("ports").getPath());
        server = new CommPortServer("127.0.0.1", port);
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        System.clearProperty("jaf.commport.ports");
    }

    @Test
    public void writesTheBytesToThePort() throws Exception {
        File portFile = new File(folder.getRoot(), "ports/port");
        byte[] data = { 0, 1, 2, (byte) 255, 'x' };
        try (OutputStream out = CommPortClient.openOutputStream("127.0.0.1:" + port, portFile.getPath())) {
            out.write(data);
        }
        long deadline = System.currentTimeMillis() + 5000;
        // The client's write reaches the file asynchronously, so this polls for up to 5 s until
        // the file exists and holds at least as many bytes as were sent.
        while ((!portFile.exists() || portFile.length() < data.length) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // A short extra pause before the whole file is compared with the data.
        Thread.sleep(100);
        assertArrayEquals(data, Files.readAllBytes(portFile.toPath()));
    }

    @Test
    public void refusesReadingAnEmptyNameAndPathsOutsideThePortsFolder() throws Exception {
        File portFile = new File(folder.getRoot(), "ports/port");
        File outsideFile = new File(folder.getRoot(), "outside");
        // Four refused cases: READ mode on a valid port path, an empty name (length byte 0, then
        // 'a' as the mode byte), an absolute path outside the ports folder, and a relative name
        // that climbs out with "..".
        for (byte[] request : new byte[][] { request(portFile.getPath(), CommPortMode.READ), { 0, 'a' },
                request(outsideFile.getPath(), CommPortMode.WRITE), request("../outside", CommPortMode.WRITE) }) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.getOutputStream().write(request);
                // With the timeout, a server that leaves the connection open fails the read
                // instead of hanging the test.
                socket.setSoTimeout(5000);
                // The server closes the connection without writing anything.
                assertEquals(-1, socket.getInputStream().read());
            }
        }
        // Neither file exists, so the refused WRITE requests created nothing.
        assertFalse(portFile.exists());
        assertFalse(outsideFile.exists());
    }

    @Test
    public void anInterruptedStopStillStopsTheServer() throws Exception {
        // The interrupt flag is set before stop. Stop must still finish, and Thread.interrupted
        // then shows the flag survived, which also clears it for later tests.
        Thread.currentThread().interrupt();
        server.stop();
        assertTrue(Thread.interrupted());
        // The port is free again; the new server is the one the test ends with.
        server = new CommPortServer("127.0.0.1", port);
        server.start();
    }

    /**
     * Wire layout: one length byte, the name's bytes in the protocol encoding, then one mode byte
     * from the enum ordinal. For example "port" gives 6 bytes: 4, 'p', 'o', 'r', 't', ordinal.
     */
    private static byte[] request(String portName, CommPortMode mode) throws Exception {
        byte[] name = portName.getBytes(CommPortConstants.PROTOCOL_ENCODING);
        byte[] request = new byte[name.length + 2];
        request[0] = (byte) name.length;
        System.arraycopy(name, 0, request, 1, name.length);
        request[name.length + 1] = (byte) mode.ordinal();
        return request;
    }
}
