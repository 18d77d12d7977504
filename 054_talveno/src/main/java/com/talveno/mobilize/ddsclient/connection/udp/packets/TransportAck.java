/*
 * Field accessors for the 20-byte transport acknowledgement, each reading or writing one field at
 * a fixed offset without moving the buffer position. Multi-byte fields use ByteBuffer's default
 * big-endian order.
 */
package com.talveno.mobilize.ddsclient.connection.udp.packets;

public class TransportAck {

    //  0                   1                   2                   3
    //  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //|      type     |     flags     |      ack sequence num.        |
    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //|                  connection sequence number                   |
    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //|                       round-trip time                         |
    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //|                   flow receive window size                    |
    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //|                    bandwidth  (bits/sec)                      |
    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+

    // First two fields are single byte fields (type and flags).
    public static byte type(DatagramBuffer dgb) {
        return dgb.buffer.get(0);
    }

    public static void type(DatagramBuffer dgb, byte value) {
        dgb.buffer.put(0, value);
    }

    /**
     * The byte is sign-extended into the int, so a flags byte with the top bit set reads as a
     * negative number.
     */
    public static int flags(DatagramBuffer dgb) {
        return dgb.buffer.get(1);
    }

    public static void flags(DatagramBuffer dgb, byte value) {
        dgb.buffer.put(1, value);
    }

    // Next 2-byte field is unsigned ack sequence number.
    public static int ack_seq(DatagramBuffer dgb) {
        // Masked to 0..65535 by getUnsignedShort; the setter keeps only the low 16 bits, so 70000
        // is stored as 4464.
        return dgb.getUnsignedShort(2);
    }

    public static void ack_seq(DatagramBuffer dgb, int value) {
        dgb.putUnsignedShort(2, value);
    }

    // Now back to 4-bytes for the rest of the fields.
    public static int cpkt_sequence(DatagramBuffer dgb) {
        // Unlike ack_seq, this and the following 32-bit fields are read signed, so values of
        // 0x80000000 and above come back negative.
        return dgb.buffer.getInt(4);
    }

    public static void cpkt_sequence(DatagramBuffer dgb, int value) {
        dgb.buffer.putInt(4, value);
    }

    public static int round_trip_time(DatagramBuffer dgb) {
        return dgb.buffer.getInt(8);
    }

    public static void round_trip_time(DatagramBuffer dgb, int value) {
        dgb.buffer.putInt(8, value);
    }

    public static int window_size(DatagramBuffer dgb) {
        return dgb.buffer.getInt(12);
    }

    public static void window_size(DatagramBuffer dgb, int value) {
        dgb.buffer.putInt(12, value);
    }

    /**
     * Bytes 16 to 19 end at 20, the minimum size of TransportType.ACK, so checkPacket ensures a
     * received ack holds this field.
     */
    public static int bandwidth(DatagramBuffer dgb) {
        return dgb.buffer.getInt(16);
    }

    public static void bandwidth(DatagramBuffer dgb, int value) {
        dgb.buffer.putInt(16, value);
    }
}
