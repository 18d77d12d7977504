/*
 * Accessors for the 8-byte second-stage acknowledgement: type at byte 0, an unsigned 16-bit ack
 * sequence at 2 and a signed 32-bit connection sequence at 4, all at absolute offsets.
 */
package com.talveno.mobilize.ddsclient.connection.udp.packets;

public class TransportAck2 {

//   0                   1                   2                   3
//   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  | Transport     | Flags         | New Ack Seq number            |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  | Next connection sequence number                               |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//
    public static int HOSTNAME_SZ = 128;

    public static byte type(DatagramBuffer dgb) {
        return dgb.buffer.get(0);
    }

    public static void type(DatagramBuffer dgb, byte value) {
        dgb.buffer.put(0, value);
    }

    /**
     * Bytes 2 and 3 are masked to 0..65535; writing keeps only the low 16 bits.
     */
    public static int ack_seq(DatagramBuffer dgb) {
        return dgb.getUnsignedShort(2);
    }

    public static void ack_seq(DatagramBuffer dgb, int value) {
        dgb.putUnsignedShort(2, value);
    }

    /**
     * Bytes 4 to 7 end exactly at ACK2's minimum size of 8.
     */
    public static int next_cnct_seq(DatagramBuffer dgb) {
        return dgb.buffer.getInt(4);
    }

    public static void next_cnct_seq(DatagramBuffer dgb, int value) {
        dgb.buffer.putInt(4, value);
    }
}
