/*
 * Reads and writes the 8-byte connection packet header at fixed offsets of a DatagramBuffer, and
 * positions the buffer so payload bytes sit after the header. Header accessors use absolute
 * indexes and never move the position; the payload methods do, and DatagramBuffer.write flips at
 * that position to decide how many bytes are sent.
 */
package com.talveno.mobilize.ddsclient.connection.udp.packets;

import java.nio.ByteBuffer;

//   0                   1                   2                   3
//   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  | Sequence                                                      |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  | Type          | Flags         | Source ID     | Target ID     |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  |                                                               |
//  I                                                               I
//  |                                                               |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  |                                                               |
//  |                                                               |
//  I                                                               I
//  |                                                               |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//

public class ConnectionPacket {

    // Flags for ConnectionPacket
    public static final byte CPKT_INITIAL_MEASUREMENT_START = 0x01;
    /**
     * Distinct bits (1, 2, 4), so they can be combined in the one flags byte.
     */
    public static final byte CPKT_INITIAL_MEASUREMENT_STOP = 0x02;
    public static final byte CPKT_INITIAL_MEASUREMENT_PKT = 0x04;

    public static final int HEADER_LEN = 8;

    /**
     * A negative sequence sets the top bit of byte 0, which DatagramBuffer reads as a transport
     * packet instead.
     */
    public static int sequence(DatagramBuffer dgb) {
        return dgb.buffer.getInt(0);
    }

    public static void sequence(DatagramBuffer dgb, int value) {
        dgb.buffer.putInt(0, value);
    }

    public static byte type(DatagramBuffer dgb) {
        return dgb.buffer.get(4);
    }

    public static void type(DatagramBuffer dgb, byte value) {
        dgb.buffer.put(4, value);
    }

    public static byte flags(DatagramBuffer dgb) {
        return dgb.buffer.get(5);
    }

    public static void flags(DatagramBuffer dgb, byte value) {
        dgb.buffer.put(5, value);
    }

    public static byte src_id(DatagramBuffer dgb) {
        return dgb.buffer.get(6);
    }

    public static void src_id(DatagramBuffer dgb, byte value) {
        dgb.buffer.put(6, value);
    }

    public static byte tgt_id(DatagramBuffer dgb) {
        return dgb.buffer.get(7);
    }

    public static void tgt_id(DatagramBuffer dgb, byte value) {
        dgb.buffer.put(7, value);
    }

    /**
     * At position 0, as right after read(), counts everything past the header; otherwise counts
     * what remains after the position. A limit of 108 gives 100 at first and 60 after 40 payload
     * bytes are read.
     */
    public static int payloadLength(DatagramBuffer dgb) {
        if (dgb.buffer.position() > 0)
            return dgb.buffer.limit() - dgb.buffer.position();
        else
            return dgb.buffer.limit() - HEADER_LEN;
    }

    public static void setPayload(DatagramBuffer dgb) {
        dgb.buffer.position(HEADER_LEN);
    }

    /**
     * Copies from src's backing array, so src must be array-backed; src advances by len and this
     * buffer ends at position 8 + len, the length write() sends.
     */
    public static void setPayload(DatagramBuffer dgb, ByteBuffer src, int len) {
        dgb.buffer.position(HEADER_LEN);
        dgb.buffer.put(src.array(), src.position(), len);
        src.position(src.position() + len);
    }

    /**
     * Only a position of 0 jumps past the header, so repeated calls read consecutive chunks.
     */
    public static void getPayload(DatagramBuffer dgb, ByteBuffer dest, int len) {
        if (dgb.buffer.position() == 0)
            dgb.buffer.position(HEADER_LEN);
        dgb.buffer.get(dest.array(), dest.position(), len);
        dest.position(dest.position() + len);
    }
}
