/*
 * Starts a ServerPushListener on a free loopback port with a command consumer and a message
 * producer. A client then talks to it over a socket using Java object streams. The client expects
 * a greeting on connect, a reply to each command, and end of stream after a null command. The
 * second test runs serialized objects through ServerPushDataReaderImpl: a SecurityContext is read
 * back, and a File is refused with InvalidClassException.
 */
package org.evnovex.jaf.serverpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.core.userdetails.User;

public class ServerPushListenerTest {

    @Test
    public void relaysCommandsAndMessagesUntilANullCommand() throws Exception {
        int port;
        // Binding to port 0 gets a free port from the system; it is released before the listener
        // binds it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        ServerPushListener<Integer, String> listener = new ServerPushListener<Integer, String>();
        listener.setPort(port);
        listener.setBindAddress("127.0.0.1");
        listener.setDaemon(true);
        listener.setCommandConsumer(new ServerPushCommandConsumer<Integer, String>() {
            @Override
            public void consumeCommand(Integer command, ServerPushMessageDispatcher<String> dispatcher) {
                // Negative commands go through postMessage and others through sendMessage; the
                // client receives both kinds.
                if (command < 0) {
                    dispatcher.postMessage("posted " + command);
                } else {
                    dispatcher.sendMessage("sent " + command);
                }
            }
        });
        listener.setMessageProducer(new ServerPushMessageProducer<String>() {
            @Override
            public void register(ServerPushMessageDispatcher<String> dispatcher) {
                // register posts "hello" when the client connects, so it is the first object read.
                dispatcher.postMessage("hello");
            }

            @Override
            public void unregister(ServerPushMessageDispatcher<String> dispatcher) {
            }
        });
        listener.start();

        Socket socket = null;
        // Retries every 50 ms until the listener accepts connections. After attempt 101 fails, the
        // next refusal is rethrown, which allows about 5 seconds.
        for (int attempt = 0; socket == null; attempt++) {
            try {
                socket = new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException notYetListening) {
                if (attempt > 100) {
                    throw notYetListening;
                }
                Thread.sleep(50);
            }
        }
        try {
            // Each read waits at most 10 seconds, so a missing reply fails the test instead of
            // hanging it.
            socket.setSoTimeout(10000);
            // ObjectInputStream's constructor reads the stream header, so it waits for the
            // listener to open its output stream; only then does the client open its own output
            // stream.
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            assertEquals("hello", in.readObject());
            out.writeObject(7);
            assertEquals("sent 7", in.readObject());
            out.writeObject(-3);
            assertEquals("posted -3", in.readObject());
            // A null command ends the session; the listener is then expected to close the
            // connection.
            out.writeObject(null);
            try {
                // Reading past the close gives EOFException, which is the expected outcome.
                in.readObject();
                throw new AssertionError("the connection stays open after a null command");
            } catch (java.io.EOFException closed) {
                // expected
            }
        } finally {
            socket.close();
        }
    }

    @Test
    public void readerTakesTheSecurityContextAndRefusesOtherClasses() throws Exception {
        SecurityContextImpl securityContext = new SecurityContextImpl();
        User user = new User("admin", "admin", AuthorityUtils.createAuthorityList("ADMIN"));
        securityContext.setAuthentication(new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
        assertEquals("admin", ((SecurityContext) read(securityContext)).getAuthentication().getName());
        try {
            // File is Serializable, but the reader rejects its class.
            read(new File("port"));
            fail("a file was read");
        } catch (InvalidClassException expected) {
            // refused
        }
    }

    /**
     * Serializes the object to bytes and reads it back through the reader under test.
     */
    private static Serializable read(Serializable data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(data);
        }
        return new ServerPushDataReaderImpl(new ByteArrayInputStream(bytes.toByteArray())).readData();
    }
}
