/*
 * Lays out a 280-byte connection request: numeric fields in the first 24 bytes, then two 128-byte
 * hostname fields, with helpers that pack or unpack an InetSocketAddress as hostname plus port.
 * Numeric accessors use absolute offsets and leave the buffer position alone, but the hostname
 * accessors move it, which changes how many bytes DatagramBuffer.write sends.
 */
package com.talveno.mobilize.ddsclient.connection.udp.packets;

import java.net.InetSocketAddress;

public class TransportConnect {

    public static int HOSTNAME_SZ = 128;

    /**
     * 24 + 2 × 128 = 280, the same value TransportType.CONNECT uses as its minimum size.
     */
    public static int SIZE = HOSTNAME_SZ * 2 + 24;

//   0                   1                   2                   3
//   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  | Transport     | Version       | Max Payload Size              |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  | Initial Seq Num                                               |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  | Flow Window Size                                              |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  | Bandwidth                                                     |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  | Sequence Number               | Flags                         |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  | Source port                   | Target port                   |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  | Source hostname (HOSTNAME_SZ bytes)                           |
//  I                                                               I
//  |                                                               |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  | Target hostname (HOSTNAME_SZ bytes)                           |
//  I                                                               I
//  |                                                               |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+


    public static byte type(DatagramBuffer dgb) {
        return dgb.buffer.get(0);
    }

    public static void type(DatagramBuffer dgb, byte value) {
        dgb.buffer.put(0, value);
    }

    public static byte protocol_version(DatagramBuffer dgb) {
        return dgb.buffer.get(1);
    }

    public static void protocol_version(DatagramBuffer dgb, byte value) {
        dgb.buffer.put(1, value);
    }

    /**
     * Read as a signed short, so a maximum payload above 32767 comes back negative, unlike the
     * masked port and sequence fields.
     */
    public static short max_payload(DatagramBuffer dgb) {
        return dgb.buffer.getShort(2);
    }

    public static void max_payload(DatagramBuffer dgb, short value) {
        dgb.buffer.putShort(2, value);
    }

    public static int initial_sequence(DatagramBuffer dgb) {
        return dgb.buffer.getInt(4);
    }

    public static void initial_sequence(DatagramBuffer dgb, int value) {
        dgb.buffer.putInt(4, value);
    }

    public static int flow_window_size(DatagramBuffer dgb) {
        return dgb.buffer.getInt(8);
    }

    public static void flow_window_size(DatagramBuffer dgb, int value) {
        dgb.buffer.putInt(8, value);
    }

    public static int bandwidth(DatagramBuffer dgb) {
        return dgb.buffer.getInt(12);
    }

    public static void bandwidth(DatagramBuffer dgb, int value) {
        dgb.buffer.putInt(12, value);
    }

    public static int seq_number(DatagramBuffer dgb) {
        return dgb.getUnsignedShort(16);
    }

    public static void seq_number(DatagramBuffer dgb, int value) {
        dgb.putUnsignedShort(16, value);
    }

    public static int flags(DatagramBuffer dgb) {
        return dgb.getUnsignedShort(18);
    }

    public static void flags(DatagramBuffer dgb, int value) {
        dgb.putUnsignedShort(18, value);
    }

    public static int src_port(DatagramBuffer dgb) {
        return dgb.getUnsignedShort(20);
    }

    public static void src_port(DatagramBuffer dgb, int value) {
        dgb.putUnsignedShort(20, value);
    }

    public static int tgt_port(DatagramBuffer dgb) {
        return dgb.getUnsignedShort(22);
    }

    public static void tgt_port(DatagramBuffer dgb, int value) {
        dgb.putUnsignedShort(22, value);
    }

    /**
     * Reads from byte 24 up to the first zero byte or the buffer limit, decodes with the platform
     * default charset, and leaves the position at the limit.
     */
    public static String src_host_name(DatagramBuffer dgb) {
        return dgb.getNullTerminatedString(24);
    }

    /**
     * Writes at most 128 US-ASCII characters and zero-fills the rest of the field, leaving the
     * position at 152; write() flips at the position, so a packet whose last hostname write is
     * this one goes out as 152 bytes.
     */
    public static void src_host_name(DatagramBuffer dgb, String value) {
        dgb.putString(24, HOSTNAME_SZ, value);
    }

    public static String tgt_host_name(DatagramBuffer dgb) {
        return dgb.getNullTerminatedString(24 + HOSTNAME_SZ);
    }

    /**
     * Ends the field at 280, so writing the target hostname after the source one leaves the
     * position at the full packet length for write().
     */
    public static void tgt_host_name(DatagramBuffer dgb, String value) {
        dgb.putString(24 + HOSTNAME_SZ, HOSTNAME_SZ, value);
    }

    /**
     * The InetSocketAddress constructor tries to resolve the hostname; the port is already within
     * 0..65535 because src_port masks it.
     */
    public static InetSocketAddress src(DatagramBuffer dgb) {
        return new InetSocketAddress(src_host_name(dgb), src_port(dgb));
    }

    /**
     * getHostName may do a reverse lookup for an address built from an IP; the port write does not
     * move the position, so the hostname write decides it.
     */
    public static void src(DatagramBuffer dgb, InetSocketAddress address) {
        src_host_name(dgb, address.getHostName());
        src_port(dgb, address.getPort());
    }

    public static InetSocketAddress tgt(DatagramBuffer dgb) {
        return new InetSocketAddress(tgt_host_name(dgb), tgt_port(dgb));
    }

    public static void tgt(DatagramBuffer dgb, InetSocketAddress address) {
        tgt_host_name(dgb, address.getHostName());
        tgt_port(dgb, address.getPort());
    }
}
