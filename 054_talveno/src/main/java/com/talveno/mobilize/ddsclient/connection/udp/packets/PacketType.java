/*
 * Maps the type byte at offset 4 of a connection packet to a named kind; code() returns null for
 * an unknown byte, which DatagramBuffer.checkPacket rejects.
 */
package com.talveno.mobilize.ddsclient.connection.udp.packets;

public enum PacketType {
    CONNECT((byte) 0x00),
    DATA((byte) 0x01),
    SHUTDOWN((byte) 0x02),
    RESET((byte) 0x03),
    MEASUREMENT((byte) 0x04);

    private byte code;

    PacketType(int code) {
        this.code = (byte) code;
    }

    public static PacketType code(byte value) {
        for (PacketType t : PacketType.values()) {
            if (t.code == value)
                return t;
        }
        return null;
    }

    public byte code() {
        return code;
    }
}
