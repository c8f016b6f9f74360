package org.evnovex.jaf.serverpush;

import static org.junit.Assert.assertEquals;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ServerPushListenerTest {

    @Test
    public void relaysCommandsAndMessagesUntilANullCommand() throws Exception {
        int port;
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
                dispatcher.postMessage("hello");
            }

            @Override
            public void unregister(ServerPushMessageDispatcher<String> dispatcher) {
            }
        });
        listener.start();

        Socket socket = null;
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
            socket.setSoTimeout(10000);
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            assertEquals("hello", in.readObject());
            out.writeObject(7);
            assertEquals("sent 7", in.readObject());
            out.writeObject(-3);
            assertEquals("posted -3", in.readObject());
            out.writeObject(null);
            try {
                in.readObject();
                throw new AssertionError("the connection stays open after a null command");
            } catch (java.io.EOFException closed) {
                // expected
            }
        } finally {
            socket.close();
        }
    }
}
