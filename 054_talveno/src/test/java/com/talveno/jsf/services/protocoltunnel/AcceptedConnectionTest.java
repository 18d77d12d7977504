/*
 * Tests AcceptedConnection over a real loopback socket pair. A server channel binds an ephemeral
 * port, a peer channel connects to it, and the accepted side is wrapped in AcceptedConnection. The
 * tests check the input stream view up to end of stream and the size a single array read returns.
 */
package com.talveno.jsf.services.protocoltunnel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class AcceptedConnectionTest {

    @Test
    void theStreamViewReturnsEveryByteUpToTheEndOfTheStream() throws Exception {
        // (byte) 0xFF is -1 as a signed Java byte, the value read() uses for end of stream.
        // Getting all three bytes back shows it is delivered as data.
        byte[] sent = { 0x41, (byte) 0xFF, 0x42 };
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            try (SocketChannel peer = SocketChannel.open(server.getLocalAddress())) {
                AcceptedConnection connection = new AcceptedConnection(server.accept());
                peer.write(ByteBuffer.wrap(sent));
                // The peer closes after writing so the stream reaches its end and readAllBytes can
                // return.
                peer.close();

                assertArrayEquals(sent, connection.getInputStream().readAllBytes());
                connection.close();
            }
        }
    }

    @Test
    void aReadIntoAnArrayLargerThanTheBufferReturnsAFullBuffer() throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            try (SocketChannel peer = SocketChannel.open(server.getLocalAddress())) {
                AcceptedConnection connection = new AcceptedConnection(server.accept());
                // One byte more than the buffer holds, sent as zeros, with the peer left open.
                peer.write(ByteBuffer.allocate(AcceptedConnection.DEFAULT_BUFFER_SIZE + 1));

                byte[] dst = new byte[AcceptedConnection.DEFAULT_BUFFER_SIZE + 1];
                // A single read is expected to return exactly one buffer's worth. The preemptive
                // 10-second timeout turns a read that blocks instead into a failure rather than a
                // hang.
                assertEquals(AcceptedConnection.DEFAULT_BUFFER_SIZE,
                        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> connection.read(dst)));
                connection.close();
            }
        }
    }
}
