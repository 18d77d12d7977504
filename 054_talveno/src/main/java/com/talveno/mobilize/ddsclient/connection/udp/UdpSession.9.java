package com.talveno.mobilize.ddsclient.connection.udp;

import java.io.IOException;
import java.util.logging.Logger;

public class UdpSession {

    static enum SEND_RATE_INFO_TYPES {
        PACKET_SENT, PACKET_RESENT, SENDS_STALLED
    }

    static enum State {
        IDLE, CONNECTING, CONNECT_CMPLT_WAIT, ACCEPTING, ACCEPT_CMPLT_WAIT, PMTU_DETERMINATION_SERVER,
        PMTU_DETERMINATION_CLIENT, PMTU_RESULT_WAIT_CLIENT, CONNECTED, CLOSE_PENDING, CLOSING, CLOSE_WAIT,
        TERMINATING
    }

    static int[] pathMtuCheckSizeTable = { 528, 1024, 1352, 1430, 1464 };

    static int pathMtuCheckSizeTableSize = pathMtuCheckSizeTable.length;

    static double[] rateIncrementFactor = { 1.03, 1.04, 1.05 };

    static int[] probeDelay = { 8, 4, 2 };

    static double[] rateDecrementFactor = { .91, .93, 0.94 };

    protected static int SRI_ENTRY_VALID = 1;

    protected static int SRI_MEASUREMENT_ENTRY = 2;

    protected static int SRI_RATE_PROBE = 4;

    protected static int SRI_SENDS_COMPLETE = 8; //all packets have been sent

    UdpTrace traceCtx;

    Logger sessionLog;

    int udpAggressiveness;

    long udpMinBandwidth;

    long udpMaxBandwidth;

    int payloadSize;

    boolean negotiateMaxPayload;

    int pmtuBytesTransferred;

    long pmtuStartTime;

    int pmtuSequence;

    int pmtuMaxSequence;

    int recvWindowSize;

    boolean sendsPaused;

    int lastAckRecvdSeq;

    int sendCpktQueueCount;

    int quickstartBurstSize;

    int sendCurrentSeq;

    long nakDelay;

    long nextAckTime;

    long nextSendTime;

    long maxSendInterval;

    long minSendInterval;

    long minProbedInterval;

    long sendInterval;

    int baseRoundTripTime;

    int recvRate;

    protected send_rate_info[] sri_array;

    int sri_array_idx;

    int sri_array_size;

    int probeSupressCount;

    int sendRateCaptureInterval;

    boolean probesPaused;

    int probeInterval;

    boolean bandwidthMeasured;

    MicrosecondTimer usTimer;

    String id;

    void compute_new_recv_window_size(UdpTrace.RECV_WINDOW_CHANGE_TYPES changeType) {
        long maxSustainableWindow;
        long nominalWindowRate;
        long roundTripTime;
        long reqWinSize;
        int newWindowSize = recvWindowSize;
        if ((roundTripTime = baseRoundTripTime) < 20000) { //20 ms is consider minimum.
            roundTripTime = 20000;
        }
        if ((nominalWindowRate = recvRate) == 0) {
            nominalWindowRate = 4000;
        }
        // Packet rate at the slowest allowed send interval; maxSendInterval must be nonzero and
        // fit in an int or this divides badly. At 200000 us the floor is 5 pkt/s.
        int currentMinClientRate = 1000000 / (int) maxSendInterval;
        if (nominalWindowRate < currentMinClientRate) {
            nominalWindowRate = currentMinClientRate;
        }
        // Window in packets covers round trip plus NAK delay plus 10 ms slack, tripled, at the
        // nominal rate. Example: 20000 us RTT, 0 nakDelay, 4000 pkt/s gives (30000 * 4000 * 3) /
        // 1E06 = 360.
        reqWinSize = (int) (Math.ceil(((double) roundTripTime + nakDelay + 10000.0) * nominalWindowRate * 3.0 / 1E06));
        if (reqWinSize == 0) { //need to get moving from zero
            reqWinSize = 1;
        }
        switch (changeType) {
        case RWC_CONNECT:
            newWindowSize = 128;
            break;
        case RWC_MEASURE_START:
            // Open the window by 32 packets for the measurement burst, capped below 100000.
            newWindowSize += 32;
            if (newWindowSize >= 100000) {
                newWindowSize = 99999;
            }
            break;
        case RWC_MEASURE_COMPLETE:
        case RWC_PMTU_COMPLETE:
            // After a measurement or PMTU run the required window is added on top of the current
            // one, clamped to 32..99999.
            maxSustainableWindow = newWindowSize + reqWinSize;
            if ((newWindowSize = (int) maxSustainableWindow) >= 100000) {
                newWindowSize = 99999;
            }
            if (newWindowSize < 32) {
                newWindowSize = 32;
            }
            break;
        case RWC_NORMAL:
            // Growth to the required size is immediate, capped below 100000.
            if (reqWinSize >= newWindowSize) {
                if (reqWinSize >= 100000) {
                    reqWinSize = 99999;
                }
                newWindowSize = (int) reqWinSize;
            } else {
                //shrink by at most 10% per step
                int maxDecrement = (int) (Math.ceil(newWindowSize * 0.1 ));
                if ((newWindowSize - reqWinSize ) > maxDecrement) {
                    newWindowSize -= maxDecrement;
                }
                if (newWindowSize < 32) {
                    newWindowSize = 32;
                }
            }
            break;
        case RWC_IDLE:
            // Idle shrink rounds down and keeps at least 128, unlike the normal case which rounds
            // up and keeps at least 32.
            int maxDecrement = (int) (Math.floor(newWindowSize * 0.1 ));
            if ((newWindowSize - (int) reqWinSize ) > maxDecrement) {
                newWindowSize -= maxDecrement;
            } else {
                newWindowSize = (int) reqWinSize;
            }
            if (newWindowSize < 128) {
                newWindowSize = 128;
            }
            break;
        default:
        }
        setRecvWindowSize(newWindowSize, (short) changeType.ordinal());
    }

    void recompute_send_interval_limits() {
        long origInterval = minSendInterval;
        if (udpMaxBandwidth == 0) {
            minSendInterval = 1;
        } else {
            // Interval in microseconds per packet at the bandwidth ceiling. Example: 1464 byte
            // payload at 1464000 B/s gives 1000 us. Zero bandwidth means no ceiling.
            minSendInterval = (long) (Math.ceil(1E06 / (udpMaxBandwidth / (double) payloadSize) ));
        }
        if (minSendInterval != origInterval) {
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.RATE_PARAMETER_SET, (short) -1,
                    (short) -1, (short) UdpTrace.RATE_PARAMETER_TYPES.CEILING.ordinal(),
                    minSendInterval, (int) udpMaxBandwidth, payloadSize);
        }
        origInterval = maxSendInterval;
        if (udpMinBandwidth == 0) {
            maxSendInterval = 200000L;
        } else {
            // Same conversion for the floor; zero bandwidth leaves the slowest interval at 200 ms.
            maxSendInterval =
                    (long) (Math.ceil(1E06 / (udpMinBandwidth / (double) payloadSize) ));
        }
        if (maxSendInterval != origInterval) {
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.RATE_PARAMETER_SET, (short) -1,
                    (short) -1, (short) UdpTrace.RATE_PARAMETER_TYPES.FLOOR.ordinal(),
                    maxSendInterval, (int) udpMinBandwidth, payloadSize);
        }
        origInterval = sendInterval;
        // Changing the limits invalidates any earlier measurement, so the quickstart measurement
        // runs again.
        bandwidthMeasured = false;
        if (sendInterval < minSendInterval) {
            sendInterval = minSendInterval;
        } else if (sendInterval > maxSendInterval) {
            sendInterval = maxSendInterval;
        }
        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE, (short) -1,
                (short) -1,
                (short) UdpTrace.SEND_RATE_CHANGE_REASONS.INITIAL_NEGOTIATED_RATE.ordinal(), sendInterval,
                (int) origInterval, 0);
    }

    void set_payload_size(int newPayloadSize) {
        payloadSize = newPayloadSize;
        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DATAGRAM_BUFFER_PAYLOAD,
                (short) -1, (short) -1, (short) -1,
                newPayloadSize, 0, 0);
        sessionLog.info("WAN Accelerated " +  id + " Channel using UDP packet size of "
                + (payloadSize + 8) + " bytes");
    }

    void set_send_rate_packet_counts(send_rate_info srip) {
        if (((srip.sri_flags & SRI_MEASUREMENT_ENTRY) != 0) || !bandwidthMeasured) {
            //not yet measured!
            srip.sri_pkts_send_count = quickstartBurstSize;
        } else {
            // Aim for 100 to 199 packets per capture, adjusting the capture interval in 100 ms
            // steps between 100 ms and 1 s.
            if ((srip.sri_pkts_send_count = (int) (sendRateCaptureInterval / srip.sri_send_interval)) < 100) {
                //too few packets per capture: widen the capture interval
                while (((srip.sri_pkts_send_count =
                                (int) (sendRateCaptureInterval / srip.sri_send_interval)) < 100)
                        && (sendRateCaptureInterval < 1000000)) {
                    sendRateCaptureInterval += 100000;
                }
                // Longer captures probe every second entry; a return to the 100 ms minimum probes
                // every fifth.
                if (sendRateCaptureInterval > 100000) {
                    probeInterval = 2;
                }
            } else if (srip.sri_pkts_send_count >= 200) {
                //too many packets per capture: narrow the capture interval
                while (((srip.sri_pkts_send_count =
                                (int) (sendRateCaptureInterval / srip.sri_send_interval)) >= 100)
                        && (sendRateCaptureInterval > 100000)) {
                    sendRateCaptureInterval -= 100000;
                }
                if (sendRateCaptureInterval == 100000) {
                    probeInterval = 5;
                }
            }
        }
        srip.sri_pkts_remaining = srip.sri_pkts_send_count;
        srip.sri_pkts_resent_count = 0;
        srip.sri_pkts_lost_count = 0;
        srip.sri_stalled_count = 0;
    }

    void initialize_send_rate_info() {
        short startType = 2;
        send_rate_info srip;
        long currTime;
        srip = sri_array[sri_array_idx];
        currTime = usTimer.get();
        // probeInterval must be nonzero. Entries whose index is a multiple of it are skipped for
        // probing.
        boolean probeCheck = ( ( sri_array_idx % probeInterval ) == 0);
        srip.sri_flags = SRI_ENTRY_VALID;
        srip.sri_first_sequence = sendCurrentSeq;
        srip.sri_last_sequence = 0;
        srip.sri_start_time = currTime;
        srip.sri_capture_time = 0;
        srip.sri_send_interval = sendInterval;
        srip.sri_recv_bandwidth_accumulator = 0;
        srip.sri_recv_bandwidth_counter = 0;
        if (sendsPaused) {
            //sends are paused, no probe and no capture setup
            return;
        } else if (!bandwidthMeasured) {
            if (sendCpktQueueCount >= quickstartBurstSize) {
                int lastSentSeq;
                if (((lastSentSeq = sendCurrentSeq - 1) < 0)) {
                    // A sequence one before zero wraps to the top of the 2^30 sequence space, so
                    // seq 0 compares against 1073741823.
                    lastSentSeq += 1073741824;
                }
                // The measurement burst starts only once every earlier packet is acked; otherwise
                // sends pause here and the entry stays plain valid.
                if (lastSentSeq == lastAckRecvdSeq) {
                    //only go when last packet before this window has been acked
                    srip.sri_flags |= SRI_MEASUREMENT_ENTRY;
                    srip.sri_send_interval = minSendInterval;
                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE, (short) 0,
                            (short) -1,
                            (short) UdpTrace.SEND_RATE_CHANGE_REASONS.RATE_MEASUREMENT.ordinal(),
                            srip.sri_send_interval, quickstartBurstSize, 0);
                    startType = 0;
                } else {
                    // waiting for the rest of the quickstart to be acked
                    sendsPaused = true;
                }
            } else {
                //waiting for more sends before going for quickstart measurement mode.
                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE, (short) 1,
                        (short) -1,
                        (short) UdpTrace.SEND_RATE_CHANGE_REASONS.RATE_MEASUREMENT.ordinal(), 0,
                        quickstartBurstSize, 0);
            }
        } else if (!probeCheck) {
            // Each non probe entry uses up one unit of suppression set by a rate decrement;
            // probing resumes once it goes negative and no probe is outstanding.
            probeSupressCount--;
            if (probeSupressCount >= 0) {
                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE, (short) 0,
                        (short) -1,
                        (short) UdpTrace.SEND_RATE_CHANGE_REASONS.RATE_PROBE_SUPRESSED.ordinal(),
                        probeSupressCount + 1, 0, 0);
            } else if (probesPaused) {
                //waiting for remaining probe to be acked
                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE, (short) 1,
                        (short) -1,
                        (short) UdpTrace.SEND_RATE_CHANGE_REASONS.RATE_PROBE_SUPRESSED.ordinal(), 0, 0, 0);
            } else {
                long proposedInterval;
                // Probe by speeding up one aggressiveness step, never past the ceiling set by
                // minSendInterval.
                if (((proposedInterval =
                                (long) Math.floor(sendInterval / rateIncrementFactor[udpAggressiveness])) <
                        minSendInterval)) {
                    proposedInterval = minSendInterval;
                }
                if (proposedInterval < sendInterval) {
                    double oldSendRate = 1E06 / sendInterval;
                    double newSendRate = 1E06 / proposedInterval;
                    // When the factor raises the rate by under one packet per second, force a rise
                    // of exactly one packet per second so probes always make progress at very slow
                    // rates.
                    if ((newSendRate - oldSendRate) < 1) {
                        proposedInterval = (long) (1E06 / (oldSendRate + 1));
                    }
                    srip.sri_send_interval = proposedInterval;
                    srip.sri_flags |= SRI_RATE_PROBE;
                    startType = 1;
                    if (srip.sri_send_interval < minProbedInterval) {
                        minProbedInterval = srip.sri_send_interval;
                    }
                    // Only one probe is outstanding at a time; further probes wait until this flag
                    // is cleared.
                    probesPaused = true;
                } else {
                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE, (short) 2,
                            (short) -1,
                            (short) UdpTrace.SEND_RATE_CHANGE_REASONS.RATE_PROBE_SUPRESSED.ordinal(), 0, 0,
                            0);
                }
            }
        }
        set_send_rate_packet_counts(srip);
        if (sendsPaused) {
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE, startType, (short) sri_array_idx,
                    (short) UdpTrace.SEND_RATE_CHANGE_REASONS.START_CAPTURE_DELAY.ordinal(),
                    srip.sri_first_sequence, srip.sri_pkts_send_count, sendRateCaptureInterval);
        } else {
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE, startType, (short) sri_array_idx,
                    (short) UdpTrace.SEND_RATE_CHANGE_REASONS.START_CAPTURE_INTERVAL.ordinal(),
                    srip.sri_first_sequence, srip.sri_pkts_send_count, sendRateCaptureInterval);
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE, (short) -1,
                    (short) -1,
                    (short) UdpTrace.SEND_RATE_CHANGE_REASONS.CAPTURE_INTERVAL_RATE.ordinal(),
                    srip.sri_send_interval, 0, 0);
        }
    }

    void start_pmtu_determination(State state) throws IOException {
        long currTime = usTimer.get();
        nextAckTime = nextSendTime = currTime + 18000000L;
        //timers set 18 s out while path MTU determination runs
        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.ACK_TIMER_SET, (short) -1,
                (short) -1, (short) -1, nextAckTime - currTime, 0, 0);
        sendInterval = 200000L;
        setState(state);
        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.PATH_MTU_DETERMINATION, (short) -1,
                (short) -1, (short) UdpTrace.PATH_MTU_CODES.PMTU_STARTING.ordinal(), 0, 0,
                0);
        pmtuBytesTransferred = 0;
        pmtuStartTime = currTime;
        if (state == State.PMTU_DETERMINATION_SERVER) {
            if (negotiateMaxPayload) {
                // Payload starts at the smallest probe size and grows only as larger probes
                // succeed.
                payloadSize = pathMtuCheckSizeTable[0];
                // start off with the smallest size!
                for (int i = 0; i < pathMtuCheckSizeTableSize; i++) {
                    // Two probes go out for each candidate size, so losing one still lets that
                    // size be confirmed.
                    send_transport_pmtu(1, pmtuSequence++, pathMtuCheckSizeTable[i]);
                    send_transport_pmtu(1, pmtuSequence++, pathMtuCheckSizeTable[i]);
                }
            } else {
                for (int i = 0; i < pathMtuCheckSizeTableSize; i++) {
                    send_transport_pmtu(1, pmtuSequence++, payloadSize);
                    send_transport_pmtu(1, pmtuSequence++, payloadSize);
                }
            }
            // Highest probe sequence sent, used to recognise the end of this probe run.
            pmtuMaxSequence = pmtuSequence - 1;
        }
    }

    send_rate_info capture_send_rate_info(SEND_RATE_INFO_TYPES infoType, int seqNumber) {
        send_rate_info srip = sri_array[sri_array_idx];
        switch (infoType) {
        case PACKET_SENT:
            // Earlier packets in the interval only count down; the summary and rollover happen on
            // the last one.
            if (--srip.sri_pkts_remaining > 0) {
                return srip;
            }
            //last packet of this capture interval has gone out
            srip.sri_last_sequence = seqNumber;
            srip.sri_capture_time = usTimer.get();
            srip.sri_flags |= SRI_SENDS_COMPLETE;
            long elapsedUs = srip.sri_capture_time - srip.sri_start_time;
            // Achieved rate includes resends. Example: 150 sent plus 10 resent over 160000 us is
            // 1000 pkt/s.
            double sendRate = ((double) srip.sri_pkts_send_count + srip.sri_pkts_resent_count) * 1E06
                    / elapsedUs;
            double nominalSendRate = 1E06 / srip.sri_send_interval;
            if ((srip.sri_flags & SRI_MEASUREMENT_ENTRY) != 0) {
                // After the measurement burst, sending waits for its acks before rates are
                // computed.
                sendsPaused = true;
                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE, (short) 0,
                        (short) sri_array_idx,
                        (short) UdpTrace.SEND_RATE_CHANGE_REASONS.END_CAPTURE_INTERVAL.ordinal(),
                        srip.sri_last_sequence, srip.sri_pkts_send_count, (int) sendRate);
            } else {
                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE,
                        (short) ((srip.sri_flags & SRI_RATE_PROBE) != 0 ? 1 : 2), (short) sri_array_idx,
                        (short) UdpTrace.SEND_RATE_CHANGE_REASONS.END_CAPTURE_INTERVAL.ordinal(),
                        srip.sri_last_sequence, srip.sri_pkts_send_count, (int) sendRate);
            }
            if ((srip.sri_flags & SRI_RATE_PROBE) != 0) {
                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE, (short) -1,
                        (short) -1,
                        (short) UdpTrace.SEND_RATE_CHANGE_REASONS.RATE_PROBE_OVER.ordinal(), sendInterval, 0, 0);
            }
            // The entry array is a ring; the next entry is set up immediately so sends continue
            // without a gap.
            if (++sri_array_idx == sri_array_size) {
                sri_array_idx = 0;
            }
            initialize_send_rate_info();
            return sri_array[sri_array_idx];
        case PACKET_RESENT:
            srip.sri_pkts_resent_count++;
            return srip;
        case SENDS_STALLED:
            srip.sri_stalled_count++;
            return srip;
        default:
            return srip;
        }
    }

    protected void decrement_send_rate(int sriIdx, UdpTrace.RATE_DECREMENT_REASONS reason, double reasonParm) {
        send_rate_info srip = sri_array[sriIdx];
        int traceValue = 0;
        // Larger interval means slower sending. Example: 10000 us / 0.91 rounds up to 10990 us.
        // The cast to int truncates intervals above the int range.
        long proposedInterval = (int) (Math.ceil(srip.sri_send_interval / rateDecrementFactor[udpAggressiveness]));
        switch (reason) {
        case UNSUSTAINABLE_SEND_RATE:
        case LOW_BANDWIDTH:
            traceValue = (int) (Math.ceil(reasonParm * 100.0));
            break;
        case PACKET_LOSS:
            traceValue = (int) (Math.ceil(reasonParm * 1000.0));
            break;
        default:
        }
        if (proposedInterval > maxSendInterval) {
            proposedInterval = maxSendInterval;
        }
        // Only slow down when the new interval is slower than the current one, so several late
        // reports for older entries do not compound the cut.
        if (proposedInterval > sendInterval) {
            //hold off further probes for a number of capture intervals
            if (probeSupressCount <= 0
                    && (probeSupressCount = probeDelay[udpAggressiveness] / (sendRateCaptureInterval / 100000)) == 0) {
                probeSupressCount = 1;
            }
            sendInterval = proposedInterval;
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE, (short) reason.ordinal(),
                    (short) -1,
                    (short) UdpTrace.SEND_RATE_CHANGE_REASONS.RATE_DECREMENT.ordinal(), sendInterval, traceValue,
                    probeSupressCount);
        } else {
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE,
                    (short) UdpTrace.RATE_UNCHANGED_REASONS.REGULAR_ALREADY_DECREASED.ordinal(), (short) -1,
                    (short) UdpTrace.SEND_RATE_CHANGE_REASONS.RATE_UNCHANGED.ordinal(), sendInterval,
                    (int) srip.sri_send_interval, 0);
        }
    }

}
