/*
 * Accessors for an 8-byte redirect message: three unsigned 16-bit fields after the type byte, each
 * at an absolute offset that leaves the buffer position alone.
 */
package com.talveno.mobilize.ddsclient.connection.udp.packets;

public class TransportRedirect {

    /**
     * Matches TransportType.REDIRECT's minimum size of 8, where the last field at bytes 6 and 7
     * ends.
     */
    public static int SIZE = 8;

//   0                   1                   2                   3
//   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  | Transport     | Flags         | Connection Sequence Num       |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  | Redirected port               | original target port          |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+


    public static byte type(DatagramBuffer dgb) {
        return dgb.buffer.get(0);
    }

    public static void type(DatagramBuffer dgb, byte value) {
        dgb.buffer.put(0, value);
    }

    public static int cnct_seq(DatagramBuffer dgb) {
        return dgb.getUnsignedShort(2);
    }

    public static void cnct_seq(DatagramBuffer dgb, int value) {
        dgb.putUnsignedShort(2, value);
    }

    /**
     * Values come back as 0..65535; writing keeps only the low 16 bits, so 70000 would be stored
     * as 4464.
     */
    public static int redirected_port(DatagramBuffer dgb) {
        return dgb.getUnsignedShort(4);
    }

    public static void redirected_port(DatagramBuffer dgb, int value) {
        dgb.putUnsignedShort(4, value);
    }

    public static int original_tgt_port(DatagramBuffer dgb) {
        return dgb.getUnsignedShort(6);
    }

    public static void original_tgt_port(DatagramBuffer dgb, int value) {
        dgb.putUnsignedShort(6, value);
    }
}
