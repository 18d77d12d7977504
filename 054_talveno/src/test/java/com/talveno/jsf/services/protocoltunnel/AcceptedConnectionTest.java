package com.talveno.jsf.services.protocoltunnel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.jupiter.api.Test;

class AcceptedConnectionTest {

    @Test
    void theStreamViewReturnsEveryByteUpToTheEndOfTheStream() throws Exception {
        // 0xFF is read back as 255. If it were taken as a signed -1, it would look like end of
        // stream and cut the read short.
        byte[] sent = { 0x41, (byte) 0xFF, 0x42 };
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            // Port 0 lets the system pick a free port.
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            try (SocketChannel peer = SocketChannel.open(server.getLocalAddress())) {
                AcceptedConnection connection = new AcceptedConnection(server.accept());
                peer.write(ByteBuffer.wrap(sent));
                // Closing the peer ends the stream, so readAllBytes returns instead of blocking.
                peer.close();

                assertArrayEquals(sent, connection.getInputStream().readAllBytes());
                connection.close();
            }
        }
    }
}
