/*
 * Names each transport message kind with its first-byte code and the fewest bytes a valid one may
 * have; DatagramBuffer uses that size to allocate buffers and to reject short datagrams.
 */
package com.talveno.mobilize.ddsclient.connection.udp.packets;

public enum TransportType {
    CONNECT((short) 0x0080, 24 + TransportConnect.HOSTNAME_SZ * 2),
    ACK((short) 0x0081, 20),
    NAK((short) 0x0082, 4),
    ACK2((short) 0x0083, 8),
    KEEPALIVE((short) 0x0084, 1),
    SHUTDOWN((short) 0x0085, 1),
    RESET((short) 0x0086, 1),
    REDIRECT((short) 0x0087, 8),
    PMTU((short) 0x0088, TransportPmtu.PMTU_HEADER_LEN + 8),
    RELAYCMD((short) 0x008e, 8),
    RELAYRESP((short) 0x008f, 8);

    private short code;
    private int minimumSize;

    TransportType(int code, int minimumSize) {
        this.code = (short) code;
        this.minimumSize = minimumSize;
    }

    /**
     * All codes are 0x80 or above, so DatagramBuffer masks the byte to 0..255 first; a
     * sign-extended -128 would match nothing.
     */
    public static TransportType code(short value) {
        for (TransportType t : TransportType.values()) {
            if (t.code == value)
                return t;
        }
        return null;
    }

    public short code() {
        return code;
    }

    public int minimumSize() {
        return minimumSize;
    }
}
