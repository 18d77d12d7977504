package com.talveno.mobilize.ddsclient.connection.udp;
import com.talveno.interactivetransfer.engine.udp.exceptions.TimedOutException;
import com.talveno.mobilize.ddsclient.connection.udp.packets.ConnectionPacket;
import com.talveno.mobilize.ddsclient.connection.udp.packets.DatagramBuffer;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportAck;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportAck2;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportConnect;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportNak;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportPmtu;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportType;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/*******************************************************************************
 *      Reliable Transport Session Class
 *******************************************************************************/

/**
 * UdpSession Class
 * <p>
 * Maintains context for a given datagram socket.
 * Supports reliable datagram service, management of reliable virtual circuits, send/recv datagram windows etc.
 */

public class UdpSession {
    /**
     * Payload size requested by the application.
     */
    private int requestedPayloadSize;

    /**
     * Trace context for this session.
     */
    UdpTrace traceCtx;

    /**
     * IP address of remote host.
     */
    InetSocketAddress remoteAddress;

    /**
     * Datagram socket channel.
     */
    DatagramChannel channel;

    /**
     * Outbound transport datagram packet - ack.
     */
    private final DatagramBuffer ackPkt;

    /**
     * Outbound transport datagram packet - ack2.
     */
    private final DatagramBuffer ack2Pkt;

    /**
     * Outbound transport datagram packet - nack.
     */
    private final DatagramBuffer nakPkt;

    /**
     * Outbound transport datagram packet - connect.
     */
    private final DatagramBuffer cnctPkt;

    /**
     * Outbound transport datagram packet - keep-alive.
     */
    private final DatagramBuffer kpalvPkt;

    /**
     * Outbound transport datagram packet - shutdown.
     */
    private final DatagramBuffer shtdnPkt;

    /**
     * Outbound transport datagram packet - reset.
     */
    private final DatagramBuffer rstPkt;

    /**
     * Outbound transport datagram packet - pmtu.
     */
    private final DatagramBuffer pmtuPkt;

    /**
     * Datagram session state.
     */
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

    /**
     * Datagram session state.
     */

    State state;

    /**
     * Connection table. The index of a connection context is also its local connection ID.
     */
    UdpConnection[] connectionTable;

    /**
     * Per-session logger for tracking connection activity.
     */
    Logger connectionLog;

    /*******************************************************************************
     *        Connection Event & Control Counters
     *******************************************************************************/

    /**
     * Transport protocol version used in this connection.
     */
    int protocolVersion;

    /**
     * Negotiated payload size, same for both directions
     */
    int payloadSize;

    /**
     * Attempt to re-negotiate payload (initiator only)
     */
    boolean negotiateMaxPayload;

    /**
     * Current ACK control sequence. Matches ACKACKs and ACKs.
     */
    int curr_ack_seq;

    /**
     * Current connect control sequence. Increment with each attempt.
     */
    int curr_cnct_seq;

    /**
     * ACK sequence number of last acknowledgement.
     */
    int last_ack_seq;

    /**
     * Number of reliable packets received for this session.
     */
    long cpktsReceived;

    /*******************************************************************************
     *   Transport Packet Statistics are kept for each Transport Packet Type
     *******************************************************************************/

    /**
     * Number of transport packets sent for this session.
     */
    int transportPktsSent;

    /**
     * Number of ACK packets sent.
     */
    int ackPktsSent;

    /**
     * Number of ACK2 packets sent.
     */
    int ack2PktsSent;

    /**
     * Number of CONNECT packets sent.
     */
    int cnctPktsSent;

    /**
     * Number of NAK packets sent.
     */
    int nakPktsSent;

    /**
     * Number of KEEPALIVE packets sent.
     */
    int kpalvPktsSent;

    /**
     * Number of SHUTDOWN packets sent.
     */
    int shtdnPktsSent;

    /**
     * Number of RESET packets sent.
     */
    int rstPktsSent;

    /**
     * Number of PMTU packets sent.
     */
    int pmtuPktsSent;

    /**
     * Number of PMTU bytes sent.
     */
    int pmtuBytesTransferred;

    /*******************************************************************************
     *        Receive Packet Window
     *******************************************************************************/

    /**
     * Allocated receive window size for this session (in packets).
     */
    int recvWindowSize;

    /**
     * The number of reliable packets waiting to be sent up to the application.
     */
    AtomicInteger recvCpktQueueCount;

    /**
     * Receive window stalled condition flag.
     */
    boolean recvStalled;

    /**
     * Cumulative flow window buffer full count.
     */
    int recvQueueFilledCount;

    /**
     * Receive window of datagrams.
     * List of incoming datagram packets, arranged in order by internally tagged 'session sequence'.
     * This window allows for out of order datagram delivery.
     * If the datagram matches the current window-left packet then the window slides (delivering dgrams to the app).
     */
    DatagramBuffer[] recvWindow;

    /**
     * Fixed size of recvWindow array.
     */
    int recvWindowArraySize;

    /**
     * current recvWindow index of datagram at window left edge (leftSeq).
     */
    int recvWindowLeftIndex;

    /**
     * session seq number of earliest buffered datagram.
     */
    int recvWindowLeftSeq;

    /**
     * Number of datagrams held in the receive window.
     */

    int recvWindowCount;

    /**
     * Initial receive sequence number assigned by the remote peer for this virtual circuit.
     */
    int recvInitialSeq;

    /**
     * Most recent current receive sequence received and processed for this virtual circuit.
     */
    int recvCurrentSeq;

    /**
     * Sequence number advertised in the last ACK sent.
     */
    int lastAckSentSeq;

    /**
     * Set while the receive rate is measured during quickstart.
     */

    boolean quickstartRecvRateMeasurement;

    /**
     * Receive window index where the quickstart measurement starts.
     */
    int quickstartStartWindowIdx;

    /*******************************************************************************
     *        Application to Transport Connection Statistics
     *******************************************************************************/

    /**
     * Total number of reliable packets transferred from the IP buffers to the application buffer
     */
    long cpktsToApplication;

    /*******************************************************************************
     *        Transmit Packet Window
     *******************************************************************************/

    /**
     * Sequence number of first datagram in the send window awaiting ACK.
     */
    int sendWindowLeftSeq;

    /**
     * Initial transmit sequence number generated by us for this virtual circuit.
     */
    int sendInitialSeq;

    /**
     * Last transmitted sequence number for this virtual circuit.
     */
    int sendCurrentSeq;

    /**
     * Number of packets received since the last ACK.
     */
    int pktsInLastAckInterval;

    /**
     * Receive sequence at the time of the last ACK.
     */
    int lastAckRecvSeq;

    /**
     * Next ACK timer expiration processing time for this virtual circuit.
     */
    long nextAckTime;

    /**
     * Next send timer expiration time.
     */
    long nextSendTime;

    /**
     * Time interval between receive statistics reports
     */
    long reportInterval;

    /**
     * Time when the next recv stats will be reported
     */
    long nextRecvReportTime;

    /**
     * Time of last recv stats report
     */
    long lastRecvReportTime;

    /**
     * Last received packets report count
     */
    long lastRecvPktCount;

    /**
     * Last received application packets report count
     */
    long lastRecvAppCount;

    /**
     * Last overflow count
     */
    int lastRecvQueueFilledCount;

    /**
     * Current interval between ACKs.
     */
    long ackInterval;

    /*******************************************************************************
     *   Round Trip Time Computation Statistics
     *******************************************************************************/
    /**
     * Round trip time measured for connection
     */
    int connectRoundTripTime;

    /**
     * Average round trip time.
     */
    int averageRoundTripTime;

    /**
     * Time stamp when receive rate was last computed.
     */
    long recvRateBaseTime;

    /**
     * Number of packets received at recvRateBaseTime
     */
    long recvRateBaseCpktCount;

    /**
     * Receive rate. Sent in acks.
     */
    int recvRate;

    /*  Cyclic array of round trip time entries, indexed by acknowledgement sequence number.
    */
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

    rtt_info[] rtt_info_array;
    int rtt_info_array_size;

    /**
     * Microsecond timer used by session to cycle and control packet stream
     */
    MicrosecondTimer usTimer;


    //////////////////////////////////////////////////////////////////////////
    //
    //   Connection Packet Transmission
    //
    // This method is used by the protocol thread to send a CONNECT packet.
    // After too many attempts the session is aborted with a timeout.
    //
    //////////////////////////////////////////////////////////////////////////

    void send_transport_connect()
            throws IOException {

        // Connect gives up once the attempt counter passes 6; only the initiating side increments
        // it.
        int maxConnectSeq = 6;

        /**
         * Timed out on connect
         */
        if (curr_cnct_seq > maxConnectSeq) {
            abort(new TimedOutException());
            return;
        }

        long currTime;
        rtt_info rttip;

        // Each connect attempt starts the ACK control sequence again at 0, and the RTT entry for
        // the connect is kept in slot 0.
        curr_ack_seq = 0;

        DatagramSocket sock = channel.socket();
        // The socket's own local address and port are written into the packet as the source
        // endpoint.
        InetSocketAddress local = new InetSocketAddress(sock.getLocalAddress(), sock.getLocalPort());

        /**
         * Construct a transport connection packet
         */
        cnctPkt.rewind();

        TransportConnect.protocol_version(cnctPkt, (byte) protocolVersion);
        TransportConnect.max_payload(cnctPkt, (short) payloadSize);
        TransportConnect.initial_sequence(cnctPkt, sendInitialSeq);
        TransportConnect.flow_window_size(cnctPkt, recvWindowSize);
        TransportConnect.seq_number(cnctPkt, curr_cnct_seq);
        // Bandwidth is always sent as the fixed value 4000.
        TransportConnect.bandwidth(cnctPkt, 4000);
        // Flags are cleared first so bits set on an earlier attempt do not carry over.
        TransportConnect.flags(cnctPkt, 0);

        // Flag 0x02: renegotiate payload
        if (negotiateMaxPayload)
            TransportConnect.flags(cnctPkt, TransportConnect.flags(cnctPkt) | 2);

        // Flag 0x01: accepting side
        if (state != State.CONNECTING)
            TransportConnect.flags(cnctPkt, TransportConnect.flags(cnctPkt) | 1);

        TransportConnect.src(cnctPkt, local);
        TransportConnect.tgt(cnctPkt, remoteAddress);

        currTime = usTimer.get();

        /**
         * Send the connection packet
         */
        cnctPkt.write(channel);

        transportPktsSent++;
        cnctPktsSent++;

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRANSPORT_PKT_SENT, (short) curr_cnct_seq,
                (short) TransportConnect.flags(cnctPkt), TransportType.CONNECT.code(), protocolVersion, recvRate, sendInitialSeq);

        int addr = 0;
        InetAddress inetAddress;
        if ((inetAddress = remoteAddress.getAddress()) != null) {
            byte[] byteAddr8 = inetAddress.getAddress();
            // Packs the four IPv4 octets big-endian into one int for tracing; the masks stop sign
            // extension of the lower bytes. It reads the first four bytes, so an IPv6 address
            // contributes only its leading bytes.
            addr = (byteAddr8[0] << 24) | (byteAddr8[1] << 16) & 0xFF0000 | (byteAddr8[2] << 8) & 0xFF00 | (byteAddr8[3]) & 0xFF;
        }

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.ADDITIONAL_TRANSPORT_PKT_INFO, (short) payloadSize,
                (short) (0xffff), TransportType.CONNECT.code(), recvWindowSize, addr, remoteAddress.getPort());

        /**
         * If connecting, place current sequence control number in round trip time array.
         */
        if (state == State.CONNECTING) {
            rttip = rtt_info_array[curr_ack_seq];
            curr_cnct_seq++;

            rttip.entry_valid = true;
            rttip.sequence = sendInitialSeq;
            rttip.ack_sequence = 0;
            rttip.send_time = currTime;
        }

        /**
         * Set the send and ack timers to expire in three seconds
         */
        nextSendTime = currTime + 3000000L;
        nextAckTime = nextSendTime;

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.ACK_TIMER_SET,
                (short) 0xffff, (short) 0xffff, (short) 0xffff, 3000000L, 0, 0);
    }


    //////////////////////////////////////////////////////////////////////////
    //
    //   ACK Packet Transmission
    //
    // This method is used by the protocol thread to send an ACK packet.
    //
    //////////////////////////////////////////////////////////////////////////

    /**
     * Advances the receive window, sends an ACK for this session and resets the ACK timer.
     *
     * @throws IOException if the packet cannot be written
     */
    void send_transport_ack()
            throws IOException {

        boolean lostPackets = false;
        boolean recvQueueFull = false;
        short pktBlocked = 0;
        int ackSequence;
        int ackedCount = 0;
        byte ackFlags = 0;
        int seqGap;
        long currTime = usTimer.get();
        DatagramBuffer dgbp;
        rtt_info rttip;

        switch (state) {
            // No ACK is sent while our own CONNECT is still unanswered.
            case CONNECTING:
                return;

            // Falls through to the connected-state handling; a FIN that arrives after ours still
            // has to be acknowledged.
            case CLOSE_WAIT: {
                // We still need to send the ACK for FINs received after sending our FIN
            }

            case CONNECTED:
            case CLOSE_PENDING:
            case CLOSING: {
                // Compute sequence gap since the last ack sent
                if ((seqGap = recvCurrentSeq - lastAckSentSeq) < 0) {
                    // Session sequence numbers run modulo 2^30 (1073741824), so a negative
                    // difference means the counter wrapped; e.g. current 5, last acked 1073741820
                    // gives a gap of 9.
                    seqGap += 1073741824;
                }
                // Compute packets recvd since last ack
                if ((pktsInLastAckInterval = recvCurrentSeq - lastAckRecvSeq) < 0) {
                    pktsInLastAckInterval += 1073741824;
                }
                lastAckRecvSeq = recvCurrentSeq;

                // Determine ack sequence and current rtt
                int lastAckAckSeq;
                // ACK control sequences run modulo 65536, so the ACK before sequence 0 is 65535.
                if ((lastAckAckSeq = curr_ack_seq - 1) < 0)
                    lastAckAckSeq += 65536;

                // Get rtt entry for our last ack packet.
                rttip = rtt_info_array[lastAckAckSeq % rtt_info_array_size];

                // Now move the window left edge forward by as many packets as we can and
                // compute ack sequence
                if ((ackSequence = recvWindowLeftSeq - 1) < 0) {
                    // The ACK advertises the last in-order sequence delivered, one below the
                    // window left edge, wrapping modulo 2^30 so a left edge of 0 acknowledges
                    // 1073741823.
                    ackSequence += 1073741824;
                }

                // Nothing new to acknowledge: only recompute the receive window size
                if (seqGap == 0 && lastAckSentSeq == recvCurrentSeq && !rttip.entry_valid) {
                    compute_new_recv_window_size(UdpTrace.RECV_WINDOW_CHANGE_TYPES.RWC_IDLE);
                    break;
                }

                // Only contiguous packets at the left edge are delivered; the first empty slot
                // stops the slide, so out-of-order packets stay buffered until the gap is filled.
                while (null != (dgbp = recvWindow[recvWindowLeftIndex])) {
                    // A false result means the packet could not be delivered; it stays in its slot
                    // and the window does not advance past it.
                    if (demux_received_connection_packet(dgbp)) {
                        // Increment the ack count
                        ackedCount++;

                        // Clear the window left slot
                        recvWindow[recvWindowLeftIndex] = null;

                        // Update the valid count
                        recvWindowCount--;

                        // Update ackSequence since we just accepted a packet
                        ackSequence = recvWindowLeftSeq;

                        // Keep the quickstart start index ahead of the window left edge
                        if (quickstartRecvRateMeasurement &&
                                recvWindowLeftIndex == quickstartStartWindowIdx) {
                            // The quickstart start index must not fall behind the left edge, or
                            // the measurement would count slots that have already been freed.
                            quickstartStartWindowIdx = (quickstartStartWindowIdx + 1) % recvWindowArraySize;
                        }

                        // Increment received window index
                        recvWindowLeftIndex = (recvWindowLeftIndex + 1) % recvWindowArraySize;

                        // And then increment the window left sequence
                        recvWindowLeftSeq = (recvWindowLeftSeq + 1) % 1073741824;
                    } else {
                        recvQueueFull = true;
                        // Packet could not be delivered; increment cumulative overflow count
                        recvQueueFilledCount++;

                        // Flag a full receive window
                        if ((seqGap = recvCurrentSeq + 1 - recvWindowLeftSeq) < 0)
                            seqGap += 1073741824;

                        if (seqGap >= recvWindowSize)
                            ackFlags |= 0x01;

                        break;
                    }
                }

                /*
                Set the lostPackets boolean to true if we still have
                packets to advance over and the recv queue is not full.
                */
                if (ackSequence != recvCurrentSeq) {
                    if (!recvQueueFull)
                        lostPackets = true;
                }

            }
            break;

            case CONNECT_CMPLT_WAIT: {
                // If the transport pkt version is less than 5 use the current receive sequence
                if (protocolVersion < 5) {
                    ackSequence = recvCurrentSeq;
                } else {
                    ackSequence = recvInitialSeq;
                }

            }
            break;

            default: {
                ackSequence = recvCurrentSeq;
            }
            break;
        }

    /*
        Construct ACK packet
    */
        ackPkt.rewind();

        TransportAck.flags(ackPkt, ackFlags);
        TransportAck.ack_seq(ackPkt, curr_ack_seq);
        TransportAck.cpkt_sequence(ackPkt, ackSequence);

        // Until the connection completes, only the RTT measured on the connect exchange is
        // available.
        if (state == State.CONNECT_CMPLT_WAIT) {
            TransportAck.round_trip_time(ackPkt, connectRoundTripTime);
        } else {
            TransportAck.round_trip_time(ackPkt, averageRoundTripTime);
        }
        TransportAck.bandwidth(ackPkt, recvRate);
        TransportAck.window_size(ackPkt, recvWindowSize);

	    /*
	        Last sequence advertised. Used to determine packet loss.
	    */
        if (state != State.CONNECT_CMPLT_WAIT) {
            lastAckSentSeq = ackSequence;
        }

        // Each ACK's send time is stored in a cyclic slot keyed by its control sequence, so the
        // matching ACK2 can give a round trip time.
        rttip = rtt_info_array[curr_ack_seq % rtt_info_array_size];

	    /*
	        Record the RTT timer info in the current rtt entry.
	    */
        rttip.entry_valid = true;
        rttip.sequence = ackSequence;
        rttip.ack_sequence = curr_ack_seq;
        rttip.send_time = usTimer.get();

        // A write that returns 0 means the non-blocking channel did not take the datagram; it is
        // only traced, not retried here.
        if (ackPkt.write(channel) == 0) {
            pktBlocked = 1;
        }

        /*
            Bump statistics
        */
        transportPktsSent++;
        ackPktsSent++;

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRANSPORT_PKT_SENT, (short) pktBlocked,
                (short) -1, TransportType.ACK.code(), curr_ack_seq, ackSequence, averageRoundTripTime);
        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.ADDITIONAL_TRANSPORT_PKT_INFO,
                (short) 0xffff, (short) 0x0000, TransportType.ACK.code(), ackedCount, recvWindowSize, recvRate);

	    /*
	        Bump acknowledgement control sequence
	    */
        curr_ack_seq = (++curr_ack_seq) % 65536;

        //	Output the receive statistics once the report time has passed
        if (currTime > nextRecvReportTime) {
            long elapsedTime;
            long pktsToApp;
            long pktsRcvd;
            int recvQueueFilled;

            // Compute receive report parameters here
            elapsedTime = currTime - lastRecvReportTime;
            // Compute packets transferred to application
            pktsToApp = cpktsToApplication - lastRecvAppCount;
            // Compute packets received
            pktsRcvd = cpktsReceived - lastRecvPktCount;
            // Compute receive buffer queue filled
            recvQueueFilled = recvQueueFilledCount - lastRecvQueueFilledCount;

            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.STATS_REPORT,
                    (short) 1, (short) 0xffff, (short) 0, elapsedTime, (int) pktsRcvd, recvWindowCount);
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.STATS_REPORT,
                    (short) 1, (short) 0xffff, (short) 1, elapsedTime, (int) pktsToApp, recvCpktQueueCount.get());
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.STATS_REPORT,
                    (short) 1, (short) -1, (short) 2, 0, recvQueueFilled, recvWindowSize);

            // Update these statistics so the next report is ready
            lastRecvReportTime = currTime;
            nextRecvReportTime = currTime + reportInterval;

            lastRecvPktCount = cpktsReceived;
            lastRecvAppCount = cpktsToApplication;
            lastRecvQueueFilledCount = recvQueueFilledCount;
        }

    /*
        Send a NAK if packets were lost.
    */
        if (lostPackets) {
            send_transport_nak();
        }

        // Notify connected connections of received data
        for (int i = 0; i < connectionTable.length; i++) {
            UdpConnection cnp = connectionTable[i];

            if (cnp != null && cnp.isInternalConnected()) {
                cnp.post_recv_event();
            }
        }


		/*
			Reset the AckTimer after an ACK is sent.
		*/
        currTime = usTimer.get();
        // During connect completion the ACK is repeated every 3 seconds until the peer responds.
        if (state == State.CONNECT_CMPLT_WAIT) {
            ackInterval = 3000000L;
            nextAckTime = currTime + ackInterval;

            recvStalled = true;
        } else {

        /*
            Determine which ACK interval to set; a fixed long interval if our recv window is
            completely acknowledged, or a fixed short interval otherwise.
        */
            if (lastAckSentSeq == recvCurrentSeq) {
                ackInterval = 3000000L;
                nextAckTime = currTime + ackInterval;
                // Receive window is completely acknowledged so set the stalled boolean
                recvStalled = true;
            } else {
                ackInterval = 10000L;

                nextAckTime = currTime + ackInterval;
            }
        }
        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.ACK_TIMER_SET,
                (short) -1, (short) -1, (short) -1, nextAckTime - currTime, 0, 0);
    }


    //////////////////////////////////////////////////////////////////////////
    //
    //   ACK2 Packet Transmission
    //
    // This method is used by the protocol thread to send an ACK2 packet.
    //
    //////////////////////////////////////////////////////////////////////////

    void send_transport_ack2(int ack_sequence)
            throws IOException {

        short pktBlocked = 0;

        ack2Pkt.rewind();

        TransportAck2.ack_seq(ack2Pkt, ack_sequence);
        TransportAck2.next_cnct_seq(ack2Pkt, sendCurrentSeq);

        // Update the last_ack_seq before we attempt to write
        last_ack_seq = ack_sequence;

        // Try to write the ack2Pkt
        if (ack2Pkt.write(channel) == 0) {
            pktBlocked = 1;
        }

        /**
         * Bump sent statistics
         */
        transportPktsSent++;
        ack2PktsSent++;

        // Unacknowledged send span, corrected for wrap modulo 2^30.
        int seqGap = sendCurrentSeq - sendWindowLeftSeq;

        if (seqGap < 0) {
            seqGap += 1073741824;
        }

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRANSPORT_PKT_SENT, pktBlocked, (short) -1,
                TransportType.ACK2.code(), ack_sequence, sendCurrentSeq, seqGap);
    }


    //////////////////////////////////////////////////////////////////////////
    //
    //   PMTU Packet Transmission
    //
    // This method is used by the protocol thread to send a PMTU packet.
    //
    //////////////////////////////////////////////////////////////////////////

    void send_transport_pmtu(int flags, int sequence, int length)
            throws IOException {
        short pktBlocked = 0;

        pmtuPkt.rewind();

        TransportPmtu.flags(pmtuPkt, (byte) flags);
        TransportPmtu.sequence(pmtuPkt, sequence);
        TransportPmtu.payload_len(pmtuPkt, length);

        if (pmtuPkt.write(channel) == 0) {
            pktBlocked = 1;
        }

        // If this is a data packet (flag 0x04 clear) account for bytes transferred
        if ((flags & 4) == 0) {
            pmtuBytesTransferred += (8 + length);
        }

        /**
         * Bump sent statistics
         */
        transportPktsSent++;
        pmtuPktsSent++;

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRANSPORT_PKT_SENT, pktBlocked,
                (short) -1, TransportType.PMTU.code(), sequence, length, (((flags & 4) != 0) ? 1 : 0));
    }


    //////////////////////////////////////////////////////////////////////////
    //
    //   NAK Packet Transmission
    //
    // This method is used by the protocol thread to construct and send a NAK
    // listing the lost packet sequences, if there are any.
    //
    //////////////////////////////////////////////////////////////////////////

    void send_transport_nak()
            throws IOException {

        AtomicInteger lostPktCount = new AtomicInteger(0);
        short pktBlocked = 0;
        int[] sequences = get_lost_packet_sequences(
                (Math.min(250, payloadSize / 4)), lostPktCount);

        // Only send sequence pairs if there are any to send
        if (sequences != null && sequences.length > 0) {
            nakPkt.rewind();
            TransportNak.sequences(nakPkt, sequences);

            // Send the pairs data
            if (nakPkt.write(channel) == 0) {
                pktBlocked = 1;
            }


            /**
             * Bump sent statistics
             */
            transportPktsSent++;
            nakPktsSent++;

            // The high bit of an entry is a marker, not part of the sequence, so it is masked off
            // for the trace.
            int firstLost = sequences[0] & 0x7fffffff;
            int lastLost = sequences[sequences.length - 1];

            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRANSPORT_PKT_SENT, pktBlocked,
                    (short) -1, TransportType.NAK.code(), lostPktCount.get(), firstLost, lastLost);
        }
    }


    //////////////////////////////////////////////////////////////////////////
    //
    //   Keep-Alive Packet Transmission
    //
    // This method is used by the protocol thread to send a KEEPALIVE packet.
    //
    //////////////////////////////////////////////////////////////////////////

    void send_transport_keepalive()
            throws IOException {

        short pktBlocked = 0;
        /**
         * Send Keepalive
         */

        kpalvPkt.rewind();

        if (kpalvPkt.write(channel) == 0) {
            pktBlocked = 1;
        }

        /**
         * Bump sent statistics
         */
        transportPktsSent++;
        kpalvPktsSent++;

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRANSPORT_PKT_SENT,
                (short) pktBlocked, (short) 0xffff, TransportType.KEEPALIVE.code(), 0, 0, 0);
    }


    //////////////////////////////////////////////////////////////////////////
    //
    //   SHUTDWN Packet Transmission
    //
    //////////////////////////////////////////////////////////////////////////

    void send_transport_shutdown()
            throws IOException {

        short pktBlocked = 0;

        shtdnPkt.rewind();

        if (shtdnPkt.write(channel) == 0) {
            pktBlocked = 1;
        }

        /**
         * Bump sent statistics
         */
        transportPktsSent++;
        shtdnPktsSent++;

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRANSPORT_PKT_SENT, pktBlocked,
                (short) 0xffff, TransportType.SHUTDOWN.code(), 0, 0, 0);
    }

    //////////////////////////////////////////////////////////////////////////
    //
    //   RESET Packet Transmission
    //
    // This method is used by the protocol thread to send a RESET packet.
    //
    //////////////////////////////////////////////////////////////////////////

    void send_transport_rejection()
            throws IOException {

        short pktBlocked = 0;

        rstPkt.rewind();

        if (rstPkt.write(channel) == 0) {
            pktBlocked = 1;
        }

        /**
         * Bump sent statistics
         */
        transportPktsSent++;
        rstPktsSent++;

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRANSPORT_PKT_SENT, pktBlocked,
                (short) 0xffff, TransportType.RESET.code(), 0, 0, 0);
    }


    //////////////////////////////////////////////////////////////////////////////
    //
    //  Returns the connection entry for the given slot, allocating one if the
    //  slot is empty, and resets it to IDLE.
    //
    //////////////////////////////////////////////////////////////////////////////

    UdpConnection find_free_connection(byte hint) {

        UdpConnection cnp = null;

        if (connectionTable[hint] != null) {
            cnp = connectionTable[hint];
        }

        if (cnp == null) {
            cnp = new UdpConnection(this);
        }

        // Put connection back in table at access slot
        connectionTable[hint] = cnp;

        cnp.lclCid = hint;
        cnp.state = UdpConnection.State.IDLE;

        if (connectionLog.isLoggable(Level.FINER))
            connectionLog.finer("Connection " + cnp.lclCid + " has been allocated");

        return cnp;
    }

    /**
     * Every state change is traced by its ordinal, so reordering the State constants changes the
     * traced values.
     */
    private void setState(State newState) {
        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.NEW_SESSION_STATE,
                (short) 0xffff, (short) 0xffff, (short) 0xffff, newState.ordinal(), 0, 0);

        state = newState;

        // The receive-rate baseline starts at the moment the session connects, so handshake
        // packets are left out of the rate.
        if (newState == State.CONNECTED) {
            recvRateBaseTime = usTimer.get();
            recvRateBaseCpktCount = cpktsReceived;
        }
    }

    public int getRequestedPayload() {
        return requestedPayloadSize;
    }

    public void setRequestedPayload(int requestedPayload) {
        // Values outside 300 to 1480 are ignored silently and the previous requested size is kept.
        if ((requestedPayload <= 1480) && (requestedPayload >= 300))
            requestedPayloadSize = requestedPayload;
    }


    /**
     * This routine processes a datagram when it has been received. Transport packets are
     * handed to the transport packet handler. Connection packets are discarded if their
     * header is too short or the session is in a state that does not accept them;
     * otherwise they are processed.
     *
     * @param dgb the received datagram
     * @return the datagram buffer to reuse
     */
    private DatagramBuffer process_received_datagram(DatagramBuffer dgb)
            throws IOException {

        /**
         * Interpret packet first for connection handshaking.
         */

        if (dgb.isTransportPacket()) {
            process_received_transport_packet(dgb);
        }

    /**
     * Connection packet being received. Verify the packet length and the session state.
     */
        else {

            /**
             * Test connection packet length.
             */

            if (dgb.length() < 8) {
                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_CPKT,
                        (short) 0xffff, (short) 0xffff, (short) 0xffff,
                        UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_SHORT_HEADER.ordinal(), 0, 0);

                return dgb;
            }

            // Connection packets are handled only once the session is connected, closing, or in
            // PMTU determination; handshake, idle and terminal states drop them. Unlisted states
            // fall to default and are processed.
            switch (state) {
                // Do nothing with connection packets received.
                case IDLE:
                case CONNECTING:
                case ACCEPTING:
                case TERMINATING:
                case CLOSE_WAIT:
                case ACCEPT_CMPLT_WAIT:
                    // Discard connection packet
                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_CPKT,
                            (short) ConnectionPacket.tgt_id(dgb),
                            (short) ConnectionPacket.src_id(dgb),
                            (short) ConnectionPacket.type(dgb),
                            UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_WRONG_STATE.ordinal(),
                            ConnectionPacket.sequence(dgb), 0);

                    return dgb;

                case CONNECTED:
                case PMTU_RESULT_WAIT_CLIENT:
                case PMTU_DETERMINATION_CLIENT:
                case PMTU_DETERMINATION_SERVER:
                case CLOSE_PENDING:
                case CLOSING:
                default:
                    // Process the connection packet
                    dgb = process_received_cpkt(dgb);
            }
        }

        return dgb;
    }

/**
 * End Class UdpSession
 */
}
