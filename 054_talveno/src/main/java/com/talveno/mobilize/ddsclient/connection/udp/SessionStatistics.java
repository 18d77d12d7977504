package com.talveno.mobilize.ddsclient.connection.udp;

/**
 * Structure to hold persistent session statistics.
 */
public class SessionStatistics {
    /**
     * These fields are package-private and unsynchronised, so any cross-thread access has to be
     * guarded by code in this package.
     */
    long pkts_acked; //!< Total packets acked so far
    long pkts_sent; //!< Total packets sent so far
    long pkts_resent; //!< Count of Tx packets resent
    long pkts_received; //!< Count of Rx packets received
    long pkts_rejected_dup; //!< Count of Rx duplicate packets
    long pkts_rejected_left; //!< Count of Rx packets beyond left window edge
    long pkts_rejected_right; //!< Count of Rx packets beyond right window edge
    /**
     * The window counters are int, while the packet and byte totals are long.
     */
    int send_window_filled_count; //!< # of times send window has filled up
    int recv_window_hwm; //!< Reorder window High Water Mark reached
    int send_window_hwm; //!< Send window High Water Mark reached
    long bytes_received; //!< Total bytes received
    long bytes_sent; //!< Total bytes sent (including retries)
    long bytes_resent; //!< Total bytes sent again
    long bytes_acked; //!< Total bytes acked so far
};
