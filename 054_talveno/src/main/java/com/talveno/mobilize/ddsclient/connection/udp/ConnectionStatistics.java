/*
 * Holds a fixed pair of packet counts for a connection, set once by the constructor and readable
 * only through its two getters.
 */
package com.talveno.mobilize.ddsclient.connection.udp;

/**
 * Statistical information on UDP DDS Connection.
 */
public class ConnectionStatistics {

    private long packetsReceived;

    private long packetsSent;

    /**
     * Stores both counts as given, with no range check.
     */
    public ConnectionStatistics(long packetsReceived, long packetsSent) {
        this.packetsReceived = packetsReceived;
        this.packetsSent = packetsSent;
    }

    public long getPacketsReceived() {
        return packetsReceived;
    }

    public long getPacketsSent() {
        return packetsSent;
    }
}
