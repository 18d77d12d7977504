/*
 * Builds and parses a negative acknowledgement: a 4-byte header holding a 16-bit entry count,
 * followed by that many 32-bit sequence numbers from byte 4.
 */
package com.talveno.mobilize.ddsclient.connection.udp.packets;

import java.nio.IntBuffer;

public class TransportNak {

//  Header + data fields
//   0                   1                   2                   3
//   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  | Transport     | Flags         | Sequence count                |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  | Sequence to NAK                                               |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  | Sequence to NAK                                               |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  :                                                               :
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+

    public static byte type(DatagramBuffer dgb) {
        return dgb.buffer.get(0);
    }

    public static void type(DatagramBuffer dgb, byte value) {
        dgb.buffer.put(0, value);
    }

    public static short entry_count(DatagramBuffer dgb) {
        return dgb.buffer.getShort(2);
    }

    public static void entry_count(DatagramBuffer dgb, int value) {
        dgb.buffer.putShort(2, (short) value);
    }

    /**
     * The count is treated as unsigned and clamped to the whole ints between byte 4 and the limit,
     * so a count of 5 in a 12-byte packet yields 2 entries; the position is left at 4.
     */
    public static int[] sequences(DatagramBuffer dgb) {
        int sz = 0x0000ffff & entry_count(dgb);
        int available = Math.max(0, (dgb.buffer.limit() - 4) / 4);
        if (sz > available) {
            sz = available;
        }
        int[] result = new int[sz];
        dgb.buffer.position(4);
        (dgb.buffer.asIntBuffer()).get(result);
        return result;
    }

    /**
     * Opens the buffer to full capacity, writes the count and values, then sets position and limit
     * both to 4 + 4n, so 3 sequences give 16 and write() sends exactly that; rewind() also zeroes
     * the resend counter.
     */
    public static void sequences(DatagramBuffer dgb, int[] value) {
        dgb.rewind();
        dgb.buffer.limit(dgb.buffer.capacity());
        entry_count(dgb, (short) value.length);
        dgb.buffer.position(4);
        IntBuffer b = dgb.buffer.asIntBuffer();
        b.limit(b.capacity());
        b.put(value);

        // Now need to fixup DatagramBuffer pos & limit:
        dgb.buffer.position(value.length * 4 + 4);
        dgb.buffer.limit(value.length * 4 + 4);
    }
}
