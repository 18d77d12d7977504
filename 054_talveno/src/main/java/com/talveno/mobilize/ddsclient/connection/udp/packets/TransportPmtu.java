/*
 * Accessors for a path-MTU probe: an 8-byte header whose length field gives the number of padding
 * bytes that follow, which also sets the probe's datagram size.
 */
package com.talveno.mobilize.ddsclient.connection.udp.packets;

public class TransportPmtu {

    /**
     * Counted into TransportType.PMTU's minimum size of 16.
     */
    public static final int PMTU_HEADER_LEN = 8;

    // Header + data fields
    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //| Transport     | Flags         | Sequence number               |
    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //| Length                        | Padding to length of buffer   |
    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //|                                                               |
    //:                                                               :
    //|                                                               |
    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+

    public static byte type(DatagramBuffer dgb) {
        return dgb.buffer.get(0);
    }

    public static void type(DatagramBuffer dgb, byte value) {
        dgb.buffer.put(0, value);
    }

    public static byte flags(DatagramBuffer dgb) {
        return dgb.buffer.get(1);
    }

    public static void flags(DatagramBuffer dgb, byte value) {
        dgb.buffer.put(1, value);
    }

    public static int sequence(DatagramBuffer dgb) {
        return dgb.getUnsignedShort(2);
    }

    public static void sequence(DatagramBuffer dgb, int value) {
        dgb.putUnsignedShort(2, value);
    }

    public static int payload_len(DatagramBuffer dgb) {
        return dgb.getUnsignedShort(4);
    }

    /**
     * Besides storing the length, opens the limit to capacity and puts the position at value + 8,
     * so write() sends header plus value bytes; 1000 gives a 1008-byte datagram. A value + 8
     * beyond capacity (1488 for PMTU buffers) makes position() throw IllegalArgumentException.
     */
    public static void payload_len(DatagramBuffer dgb, int value) {
        dgb.putUnsignedShort(4, value);
        dgb.buffer.limit(dgb.buffer.capacity());
        dgb.buffer.position(value + PMTU_HEADER_LEN);
    }
}
