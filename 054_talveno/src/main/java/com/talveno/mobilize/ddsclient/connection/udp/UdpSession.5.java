package com.talveno.mobilize.ddsclient.connection.udp;

import com.talveno.interactivetransfer.engine.udp.exceptions.ConnectionAbortedException;
import com.talveno.interactivetransfer.engine.udp.exceptions.InvalidPacketException;
import com.talveno.mobilize.ddsclient.connection.udp.packets.ConnectionPacket;
import com.talveno.mobilize.ddsclient.connection.udp.packets.DatagramBuffer;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportConnect;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportType;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.locks.Condition;
import java.util.logging.Logger;

public class UdpSession {
    enum State {
        IDLE, 
        CONNECTING, 
        CONNECT_CMPLT_WAIT, 
        ACCEPTING, 
        ACCEPT_CMPLT_WAIT, 
        PMTU_DETERMINATION_SERVER,
        PMTU_DETERMINATION_CLIENT,
        PMTU_RESULT_WAIT_CLIENT,
        CONNECTED, 
        CLOSE_PENDING, 
        CLOSING, 
        CLOSE_WAIT, 
        TERMINATING        
    }

    protected static int SRI_ENTRY_VALID = 1;
    protected static int SRI_SENDS_COMPLETE = 8;

    UdpTrace traceCtx;
    Condition event;
    IOException lastError;
    State state;
    Logger sessionLog;
    long udpMaxBandwidth;
    int tickleCounter;                          // Tickle probe counter 
    int tickleInterval;                         // Tickle probe interval 
    double tickleThreshold;                     // Tickle probe threshold 
    int protocolVersion;
    int payloadSize;
    boolean negotiateMaxPayload;
    long cpktBytesReceived;
    long cpktsRejectedDuplicate;
    long cpktsRejectedLeft;
    long cpktsRejectedRight;
    int transportPktsReceived;
    /*
     * Receive Window Stuff
     */
    int recvWindowSize;
    int recvMissingCount;
    boolean recvStalled;
    DatagramBuffer [] recvWindow;
    int recvWindowArraySize;
    int recvWindowLeftIndex;
    int recvWindowLeftSeq;
    int recvWindowCount;
    int recvCurrentSeq;
    long nextAckTime;
    long ackInterval; 
    int connectRoundTripTime;
    int baseRoundTripTime;
    int averageRoundTripTime;
    int shortRoundTripTimeCounter;
    int shortRoundTripTimeAccumulator;
    int longRoundTripTimeCounter;
    int longRoundTripTimeAccumulator;
    long lastCpktRecvTime;
    protected send_rate_info[] sri_array;
    int sri_array_size;
    int sri_last_acked_idx;
    long cummulativeRtt;
    int rttCount;
    rtt_info [] rtt_info_array;               //array of round trip time infos 
    MicrosecondTimer usTimer;
    String id;

    class rtt_info {
        boolean entry_valid;
        int ack_sequence;
        int sequence;
        long send_time;

        public void reset() {
            entry_valid = false;
            ack_sequence = 0;
            sequence = 0;
            send_time = 0;
        }
    }

    DatagramBuffer process_received_cpkt(DatagramBuffer dgb) throws IOException {
        int cpktIndex;
        int currentGap;
        int sequence;
        long currTime;
        int seqGap;
        int windowIdx;
        DatagramBuffer returnBuf = dgb;

        /*
         * Extract the sequence number
         */
        sequence = ConnectionPacket.sequence(dgb);

        // Taken before any state checks so that every packet, even a discarded one, counts as sign
        // of life from the peer.
        lastCpktRecvTime = dgb.getReadAtTime();

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DGB_PKT_RECEIVED,
                (short) ConnectionPacket.tgt_id(dgb),
                (short) ConnectionPacket.src_id(dgb),
                (short) ConnectionPacket.type(dgb),
                dgb.getBufferId(),
                sequence,
                recvWindowSize);

        // The first connection packet received while waiting proves the peer accepted the
        // connection and finishes the handshake from this side.
        if (state == State.CONNECT_CMPLT_WAIT) {
        // First clear any previous errors noting that we are connected now
            lastError = null;
            // Protocol version 6 and up runs path MTU discovery before the session counts as
            // connected; older peers go straight to CONNECTED with the current payload size.
            if (protocolVersion >= 6) {
                start_pmtu_determination(State.PMTU_DETERMINATION_CLIENT);
            } else {
                // Adds 8 bytes to payloadSize, the size of a UDP header, so the log shows the
                // datagram size.
                sessionLog.info("WAN Accelerated " + id + " Channel using UDP packet size of " + (payloadSize + 8) + " bytes");
                setState(State.CONNECTED);
                event.signalAll();
                enable_udp_send();
            }
        }

        /*
         * If the recv. engine was in a stalled condition, reset it.
         */
        if (recvStalled) {
            long startTime = usTimer.get();
            ackInterval = 10000;
            nextAckTime = dgb.getReadAtTime() + ackInterval;
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.ACK_TIMER_SET,
                    (short) -1,
                    (short) -1,
                    (short) -1,
                    nextAckTime - startTime,
                    0,
                    0);

            recvStalled = false;
        }

        // The sequence space holds 1073741824 numbers; gaps wrap around it
        seqGap = sequence - recvWindowLeftSeq;
        // Sequence numbers live in a space of 1073741824 (2^30) values, so a negative difference
        // is folded back into it; e.g. left edge 1073741820 and sequence 3 gives -1073741817 +
        // 1073741824 = 7.
        if (seqGap < 0) seqGap += 1073741824;

        if (seqGap < recvWindowSize) {

            currentGap = sequence - recvCurrentSeq;
            if (currentGap < 0) currentGap += 1073741824;
            // Only a packet less than half the sequence space ahead of the highest seen so far
            // advances recvCurrentSeq; a larger forward gap is taken as an older, late packet.
            if (currentGap < 536870912) recvCurrentSeq = sequence;

            // The window is a ring buffer; the slot is counted from the left edge's slot, so the
            // index stays below recvWindowArraySize whatever the sequence value.
            windowIdx = (recvWindowLeftIndex + seqGap) % recvWindowArraySize;
            /*=======================================================
             * Check for duplicate cpkts
             *=======================================================*/
            if (recvWindow[windowIdx] != null) {
                cpktsRejectedDuplicate++;

                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_CPKT,
                        (short) ConnectionPacket.tgt_id(dgb),
                        (short) ConnectionPacket.src_id(dgb),
                        (short) ConnectionPacket.type(dgb),
                        UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_DUPLICATE.ordinal(),
                        sequence,
                        recvWindowLeftSeq);

                check_recv_rate(0, dgb.getReadAtTime(), sequence, windowIdx);

            } else {

                cpktBytesReceived += dgb.length();

                recvWindow[windowIdx] = dgb;
                recvWindowCount++;

                /*=======================================================
                 * If running sequence number gap is larger than half
                 * the sequence space size, then subtract the
                 * sequence space size to make it negative.
                 *=======================================================*/
                cpktIndex = currentGap;
                // Turns the wrapped gap into a signed distance from the previous highest sequence:
                // 1 means the next packet in order, above 1 means packets were skipped, 0 or below
                // means a late one arrived.
                if (cpktIndex > 536870912) {
                    cpktIndex -= 1073741824;
                }

                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.CPKT_RECEIVED,
                        (short) ConnectionPacket.tgt_id(dgb),
                        (short) ConnectionPacket.src_id(dgb),
                        (short) ConnectionPacket.type(dgb),
                        sequence,
                        dgb.length(),
                        cpktIndex);

                /*=======================================================
                 *  If there is a gap in the sequence space.
                 *=======================================================*/
                if (cpktIndex > 1) {
                    // A jump of n past the previous highest leaves n - 1 sequences unreceived;
                    // e.g. highest 10 and new 14 adds 3 missing. A late packet that fills one of
                    // those gaps lowers the count by one.
                    recvMissingCount += (cpktIndex - 1);
                } else if (cpktIndex != 1) {
                    /*
                     * Filled in a gap, so bump the count down
                     */
                    recvMissingCount--;
                }

                check_recv_rate(ConnectionPacket.flags(dgb),
                        dgb.getReadAtTime(), sequence, windowIdx);
                // Returning null tells the caller the buffer now belongs to the receive window and
                // must not be reused or released by it.
                returnBuf = null;
            }

            /*
             * If the packet fills the receive window, then send an ack
             */
            if (seqGap == (recvWindowSize - 1)) {

                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.RECEIVE_WINDOW_FULL,
                        (short) ConnectionPacket.tgt_id(dgb),
                        (short) ConnectionPacket.src_id(dgb),
                        (short) ConnectionPacket.type(dgb),
                        recvWindowSize,
                        0,
                        0);

                send_transport_ack();
            }

        } else {
            /*=======================================================
             * Left of the receive window: already received
             *=======================================================*/
            if (seqGap > 536870912) {
                cpktsRejectedLeft++;

                check_recv_rate(
                        0, // cpkt flags
                        dgb.getReadAtTime(),
                        sequence,
                        -1); // indicates cummulative ack pkt

                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_CPKT,
                        (short) ConnectionPacket.tgt_id(dgb),
                        (short) ConnectionPacket.src_id(dgb),
                        (short) ConnectionPacket.type(dgb),
                        UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_LEFT_OF_RECV_WINDOW.ordinal(),
                        sequence,
                        recvWindowLeftSeq);

                /*
                 * If we aren't already trying to send an ACK then do it
                 */
                currTime = usTimer.get();
                // Acks only when the pending ack is more than 10 ms away, so a burst of old
                // retransmissions does not set off an ack per packet.
                if ((nextAckTime - currTime) > 10000) {
                    send_transport_ack();
                }
            } else {
                // Beyond the advertised window but still inside the backing array, the packet is
                // kept anyway; only packets past the array's end are dropped as right of the
                // window.
                if (seqGap < recvWindowArraySize) {
                    if ((currentGap = sequence - recvCurrentSeq) < 0) {
                        currentGap += 1073741824;
                    }
                    if (currentGap < 536870912) {
                        recvCurrentSeq = sequence;
                    }

                    windowIdx = (recvWindowLeftIndex + seqGap) % recvWindowArraySize;
                    /*=======================================================
                     * Check for duplicate cpkts
                     *=======================================================*/
                    if (recvWindow[windowIdx] != null) {
                        cpktsRejectedDuplicate++;

                        check_recv_rate(
                                0, // cpkt flags
                                dgb.getReadAtTime(),
                                sequence,
                                -1); // indicates cummulative ack pkt

                        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_CPKT,
                                (short) ConnectionPacket.tgt_id(dgb),
                                (short) ConnectionPacket.src_id(dgb),
                                (short) ConnectionPacket.type(dgb),
                                UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_DUPLICATE.ordinal(),
                                sequence,
                                recvWindowLeftSeq);

                    } else {

                        cpktBytesReceived += dgb.length();
                        recvWindow[windowIdx] = dgb;
                        recvWindowCount++;

                        check_recv_rate(
                                ConnectionPacket.flags(dgb), // cpkt flags
                                dgb.getReadAtTime(),
                                sequence,
                                windowIdx);

                        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.CPKT_RECEIVED,
                                (short) ConnectionPacket.tgt_id(dgb),
                                (short) ConnectionPacket.src_id(dgb),
                                (short) ConnectionPacket.type(dgb),
                                sequence,
                                dgb.length(),
                                currentGap);

                        returnBuf = null;
                    }
                } else
                {
                    cpktsRejectedRight++;

                    check_recv_rate(
                            0, // cpkt flags
                            dgb.getReadAtTime(),
                            sequence,
                            -1); // indicates cummulative ack pkt

                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_CPKT,
                            (short) ConnectionPacket.tgt_id(dgb),
                            (short) ConnectionPacket.src_id(dgb),
                            (short) ConnectionPacket.type(dgb),
                            UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_RIGHT_OF_RECV_WINDOW.ordinal(),
                            sequence,
                            recvWindowLeftSeq);
                }
            }

            /*
             * Shorten the ACK timer so that an ACK goes out soon
             */
            if (ackInterval > 10000) {
                long startTime = usTimer.get();

                ackInterval = 10000;
                nextAckTime = dgb.getReadAtTime() + ackInterval;

                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.ACK_TIMER_SET,
                        (short) -1,
                        (short) -1,
                        (short) -1,
                        nextAckTime - startTime,
                        0,
                        0);
            }
        }

        /*
         * Return packet back to engine if not put in window
         */
        return returnBuf;
    }
      
    private void process_received_transport_packet(
            DatagramBuffer dgb) throws IOException {
        transportPktsReceived++;

        TransportType transportPktType;
        try {
            // A packet whose type cannot be parsed is only traced and dropped; an invalid type
            // never reaches the dispatch below.
            transportPktType = dgb.transportType();
        } catch (InvalidPacketException discard) {
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                    (short) -1,
                    (short) -1,
                    (short) -1,
                    UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_INVALID.ordinal(),
                    0,
                    0);
            return;
        }

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DGB_PKT_RECEIVED,
                (short) -1,
                (short) -1,
                (short) dgb.transportType().code(),
                dgb.getBufferId(),
                0,
                0);

        switch (transportPktType) {
            case CONNECT:
                process_transport_connect(dgb);
                break;
            case ACK:
                process_transport_ack(dgb);
                break;
            case ACK2:
                process_transport_ack2(dgb);
                break;
            case NAK:
                process_transport_nak(dgb);
                break;
            case KEEPALIVE:
                process_transport_keepalive(dgb);
                break;
            case SHUTDOWN:
                process_transport_shutdown(dgb);
                break;
            case REDIRECT:
                process_transport_redirect(dgb);
                break;
            case RESET:
                process_transport_reset(dgb);
                break;
            case PMTU:
                process_transport_pmtu(dgb);
                break;

        }
    }

    void process_transport_connect(DatagramBuffer dgb) throws IOException {
        int addr;
        InetAddress inetAddress;
        long currTime;

        // CONNECT packets are handled only while in CONNECTING, ACCEPTING, ACCEPT_CMPLT_WAIT or
        // one of the PMTU states; in every other state they are dropped. Of the handled states,
        // only CONNECTING acts on them in the switch further down.
        switch (state) {
            case IDLE:
            case TERMINATING:
            case CLOSE_WAIT:
            case CONNECT_CMPLT_WAIT:
            case CONNECTED:
            case CLOSE_PENDING:
            case CLOSING:
                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                        (short) -1,
                        (short) -1,
                        (short) TransportType.CONNECT.code(),
                        UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_WRONG_STATE.ordinal(),
                        0,
                        0);
                return;
        }

        /*
         * check for protocol compatibility
         */

        /*
         * Make sure that the packet length is at least long enough to check
         * the protocol version
         */
        if (dgb.length() > 2) {
            /* 
             * check we have no issues with this pktvers
             */
            if (TransportConnect.protocol_version(dgb) < 3) // check  the protocol version will work
            {
                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                        (short) -1,
                        (short) -1,
                        (short) TransportType.CONNECT.code(),
                        UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_UNSUPPORTED_VERSION.ordinal(),
                        0,
                        0);
                send_transport_rejection();
                return;
            }
        }

        // Guards every later TransportConnect field read from running past the end of the received
        // packet.
        if (dgb.length() < TransportConnect.SIZE) {
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                    (short) -1,
                    (short) -1,
                    (short) TransportType.CONNECT.code(),
                    UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_INVALID.ordinal(),
                    0,
                    0);
            return;
        }

        currTime = usTimer.get();

        /*
         * Flag 2 in the connect packet marks a peer that negotiates the
         * maximum payload size.
         */
        if (negotiateMaxPayload) {
            if ((TransportConnect.flags(dgb) & 2) != 0) {
                /*
                 * Save our max possible size...
                 */
                TransportConnect.max_payload(dgb, (short) 1430);
            } else {
                negotiateMaxPayload = false;
            }
        } else // If the peer negotiates the max payload, our larger payload size overrides its own
        {
            if ((TransportConnect.flags(dgb) & 2) != 0) {
                // When this side does not negotiate, the packet's value is only ever raised, to
                // payloadSize, and never lowered.
                if (payloadSize > TransportConnect.max_payload(dgb)) {
                    TransportConnect.max_payload(dgb, (short) payloadSize);
                }
            }
        }

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRANSPORT_PKT_RECEIVED,
                (short) TransportConnect.seq_number(dgb),
                (short) TransportConnect.flags(dgb),
                (short) TransportType.CONNECT.code(),
                TransportConnect.protocol_version(dgb),
                TransportConnect.initial_sequence(dgb),
                TransportConnect.bandwidth(dgb));

        /*
         * Pack the target IPv4 address into an int for tracing
         */
        if ((inetAddress = TransportConnect.tgt(dgb).getAddress()) != null) {
            byte[] byteAddr = inetAddress.getAddress();
            // The lower three bytes are masked because Java bytes are signed and would
            // sign-extend; e.g. byte -64 (0xC0) at index 1 would otherwise fill the top bits. This
            // reads four bytes, so only IPv4 addresses fit.
            addr = (byteAddr[0] << 24) |
                    (byteAddr[1] << 16 & 0xff0000) |
                    (byteAddr[2] << 8 & 0xff00) |
                    (byteAddr[3] & 0xff);
        } else {
            addr = 0;
        }

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.ADDITIONAL_TRANSPORT_PKT_INFO,
                TransportConnect.max_payload(dgb),
                (short) -1,
                (short) TransportType.CONNECT.code(),
                TransportConnect.flow_window_size(dgb),
                addr,
                TransportConnect.src_port(dgb));

        switch (state) {
            case CONNECTING:

                // The echoed sequence number selects the rtt_info entry for the matching connect
                // probe, so it is range-checked before indexing the array.
                if (TransportConnect.seq_number(dgb) < 0
                        || TransportConnect.seq_number(dgb) >= rtt_info_array.length) {
                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                            (short) -1,
                            (short) -1,
                            (short) TransportType.CONNECT.code(),
                            UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_INVALID.ordinal(),
                            0,
                            0);
                    return;
                }

                // Parameters the peer offers that are not acceptable reject and abort the
                // connection; the session never moves on to CONNECT_CMPLT_WAIT.
                if (!set_negotiated_parameters(
                        TransportConnect.protocol_version(dgb),
                        TransportConnect.max_payload(dgb),
                        TransportConnect.flow_window_size(dgb),
                        TransportConnect.initial_sequence(dgb))) {

                    send_transport_rejection();
                    abort(new ConnectionAbortedException());
                    return;
                }

                /*
                 * Update the round trip time information
                 */
                {
                    rtt_info rttip = rtt_info_array[TransportConnect.seq_number(dgb)];

                    // Measured in microseconds from the connect probe's send time; the raw value
                    // is stored, but every estimator is seeded with at least 20000 (20 ms) so a
                    // very short first sample does not make the later timers too tight.
                    int rtt = (int) (currTime - rttip.send_time);
                    connectRoundTripTime = rtt;
                    if (rtt < 20000) {
                        rtt = 20000;
                    }

                    baseRoundTripTime = rtt;
                    averageRoundTripTime = rtt;
                    cummulativeRtt = rtt;
                    rttCount = 1;
                    shortRoundTripTimeAccumulator = rtt;
                    shortRoundTripTimeCounter = 1; // 1 sample
                    longRoundTripTimeAccumulator = rtt;
                    longRoundTripTimeCounter = 1; // 1 sample

                    // Clears the entry so a duplicate reply to the same probe cannot be matched
                    // again.
                    rttip.entry_valid = false;
                }
                
                /*
                 * Set the initial recv window size for the new connection.
                 */
                compute_new_recv_window_size(UdpTrace.RECV_WINDOW_CHANGE_TYPES.RWC_CONNECT);

                // Acks the CONNECT only after the state change, so that the peer's next connection
                // packet is caught by the CONNECT_CMPLT_WAIT branch in process_received_cpkt.
                setState(State.CONNECT_CMPLT_WAIT);
                send_transport_ack();
                break;
            default:
                break;
        }
    }

    /**
     * Credits the reported receive bandwidth to every send-rate block from the last acked one up
     * to the block holding ackedSequence, going round the ring. A sequence with no matching block
     * is ignored.
     */
    void process_acked_sequence(int ackedSequence, int ackedBandwidth) {
        /*
         * Make the state point to the block containing the last of acked
         * cpkts...
         */
        int idx;

        if ((idx = find_appropriate_sri_block(ackedSequence)) >= 0) {
            int idxGap = idx - sri_last_acked_idx;
            // The ring index wraps; e.g. size 8, last acked 6 and found 1 gives 1 - 6 + 8 = 3
            // blocks to step through.
            if (idxGap < 0) {
                idxGap += sri_array_size;
            }

            /*
             * Credit the send rate info blocks skipped since the last ack...
             */
            for (; idxGap > 0; idxGap--) {
                send_rate_info srip = sri_array[sri_last_acked_idx];
                if ((srip.sri_flags & SRI_ENTRY_VALID) != 0) {
                    /*
                     * accumulate the receive bandwidth in this block...
                     */
                    srip.sri_recv_bandwidth_accumulator += ackedBandwidth;
                    srip.sri_recv_bandwidth_counter++;

                    check_send_rate(sri_last_acked_idx);
                }

                // Round robin in the series of send rate info blocks...
                //
                sri_last_acked_idx = (sri_last_acked_idx + 1) % sri_array_size;
            }

            // The loop has already stepped onto idx; the assignment keeps that in place even when
            // idxGap was 0.
            sri_last_acked_idx = idx;

            /*
             * Found the appropriate block
             */
            {
                send_rate_info srip = sri_array[idx];

                /*
                 * accumulate the receive bandwidth in this block...
                 */
                srip.sri_recv_bandwidth_accumulator += ackedBandwidth;
                srip.sri_recv_bandwidth_counter++;

                // A block's rate is checked here only when its sends are complete and the ack
                // covers its final sequence; earlier blocks were checked as the loop passed them.
                if (   0 != (srip.sri_flags & SRI_SENDS_COMPLETE)
                    && ackedSequence == srip.sri_last_sequence) {

                    check_send_rate(sri_last_acked_idx);                    
                }
            }
        }
    }

    /*
     * Checks whether the receive rate stays below the tickle threshold.  If it
     * does for tickleInterval checks in a row, the send interval limits are
     * recomputed.
     */
    void perform_tickle_check(double recvBandwidth) {
        // Converts bytes per second to kilobits per second, e.g. 125000 B/s gives 1000 kbps.
        double recvBandwidthKbps = recvBandwidth * 8 / 1000;
        double kbps_tickle_threshold = tickleThreshold;
        double maxRecvBandwidthKbps;

        // When a bandwidth cap is set below the tickle threshold, the cap becomes the threshold,
        // so a session held at its cap is not taken as stalled.
        if ((udpMaxBandwidth > 0) &&
                (maxRecvBandwidthKbps = udpMaxBandwidth * 8.0 / 1000.0) < kbps_tickle_threshold) {
            kbps_tickle_threshold = maxRecvBandwidthKbps;
        }

        if (recvBandwidthKbps < kbps_tickle_threshold) {
            /*
             * If we are below our tickle bandwidth threashold...
             * And have not seen a decent rate since tickleInterval packets ...
             */
            if ((++tickleCounter % tickleInterval) == 0) {
                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TICKLE_PROBE,
                        (short) -1,
                        (short) -1,
                        (short) -1,
                        (long) recvBandwidthKbps,
                        tickleInterval,
                        (int) kbps_tickle_threshold);

                recompute_send_interval_limits();
            }
        } else {
            tickleCounter = 0;
        }
    }
}
