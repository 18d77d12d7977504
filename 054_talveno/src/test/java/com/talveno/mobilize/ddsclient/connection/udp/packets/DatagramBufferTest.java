/*
 * Tests DatagramBuffer and ConnectionPacket over two loopback datagram channels connected to each
 * other, opened before and closed after every test. One test writes a packet's header fields and
 * payload and reads them back. The other sends malformed datagrams and expects each receive to
 * throw InvalidPacketException.
 */
package com.talveno.mobilize.ddsclient.connection.udp.packets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talveno.interactivetransfer.engine.udp.exceptions.InvalidPacketException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DatagramBufferTest {

    private DatagramChannel sender;
    private DatagramChannel receiver;

    @BeforeEach
    void open() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        receiver = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        sender = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        sender.connect(receiver.getLocalAddress());
        // Connecting both ways lets the tests call write and read without addresses. A connected
        // channel only takes datagrams from its peer.
        receiver.connect(sender.getLocalAddress());
    }

    @AfterEach
    void close() throws Exception {
        sender.close();
        receiver.close();
    }

    @Test
    void connectionPacketPayloadSurvivesSendAndReceive() throws Exception {
        byte[] payload = "file data".getBytes("US-ASCII");
        DatagramBuffer out = new DatagramBuffer(null);
        ConnectionPacket.sequence(out, 42);
        ConnectionPacket.type(out, PacketType.DATA.code());
        ConnectionPacket.src_id(out, (byte) 1);
        ConnectionPacket.tgt_id(out, (byte) 2);
        ConnectionPacket.setPayload(out, ByteBuffer.wrap(payload), payload.length);
        // write returns the bytes sent: the fixed header length plus the 9 payload bytes.
        assertEquals(ConnectionPacket.HEADER_LEN + payload.length, out.write(sender));

        DatagramBuffer in = new DatagramBuffer(null);
        // read returns the same total, showing the whole datagram came in one receive.
        assertEquals(ConnectionPacket.HEADER_LEN + payload.length, in.read(receiver));
        assertEquals(PacketType.DATA, in.packetType());
        assertEquals(42, ConnectionPacket.sequence(in));
        assertEquals(2, ConnectionPacket.tgt_id(in));
        assertEquals(payload.length, ConnectionPacket.payloadLength(in));
        ByteBuffer received = ByteBuffer.allocate(payload.length);
        // The target buffer has exactly the payload's length, so received.array() holds only those
        // bytes.
        ConnectionPacket.getPayload(in, received, payload.length);
        assertArrayEquals(payload, received.array());
    }

    @Test
    void receivedPacketsWithUnknownTypeOrShortLengthAreRejected() throws Exception {
        // 8 bytes whose type byte the buffer is expected to reject.
        sender.write(ByteBuffer.wrap(new byte[] {(byte) 0x8a, 0, 0, 0, 0, 0, 0, 0}));
        // A new DatagramBuffer for each receive keeps the two checks independent.
        assertThrows(InvalidPacketException.class, () -> new DatagramBuffer(null).read(receiver));

        // an ACK needs 20 bytes
        sender.write(ByteBuffer.wrap(new byte[] {(byte) 0x81, 0, 0, 0}));
        // Four bytes fall short of that length, so this receive must fail as well.
        assertThrows(InvalidPacketException.class, () -> new DatagramBuffer(null).read(receiver));
    }
}
