package com.talveno.mobilize.ddsclient.connection.udp;
import com.talveno.interactivetransfer.engine.udp.exceptions.UdpBaseException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UdpSession {
    static enum State {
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

    static int  probeDelay[] =       { 8, 4, 2 };                                   // The number of maximums sampling intervals to wait before re-attempting a probe.
    static double  oldReceiveRateDegradationTolerance[] = { .80, .75, .70 };        // If the measured receive rate falls below this factor of the send rate, the send rate is treated as too high.
    static double  newReceiveRateDegradationTolerance[] = { .90, .85, .80 };        // If the measured receive rate falls below this factor of the send rate, the send rate is treated as too high.
    static double  packetLossTolerance[] =           { .01, .02, .03 };             // Packet loss above this fraction fails a probe or lowers the send rate.
    static double  sustainableSendRateThreshold[] =  { .95, .925, .9};              // Sustainable send rate threshold for trying and staying on the this rate.

    protected static int    SRI_ENTRY_VALID = 0x01;
    protected static int    SRI_MEASUREMENT_ENTRY = 0x02;
    protected static int    SRI_RATE_PROBE = 0x04;
    protected static int    SRI_SENDS_COMPLETE = 0x08;

    UdpTrace         traceCtx;
    ReentrantLock    lock;
    IOException lastError;

    InetSocketAddress remoteAddress;
    InetSocketAddress relayAddress;
    boolean   relayedConnection;
    State     state;

    boolean    udpTerminating;

    UdpConnection []connectionTable;

    UdpThread udpThread;

    Logger sessionLog;

    int udpAggressiveness;

    int    protocolVersion;

    int payloadSize;

    int    curr_ack_seq, curr_cnct_seq, last_ack_seq;
    boolean    sendsPaused;

    int    recvCurrentSeq, lastAckAcknowlegedSeq;
    int nextSenderSeq, quickstartBurstSize, sendWindowLeftSeq, sendCurrentSeq;

    long maxSendInterval;
    long minSendInterval;
    long bestSustainedInterval;

    double[] runningLossRate;
    long ackInterval;
    long sendInterval;
    double[] runningIntervalLossRate;       // Loss rates of the last 10 measurement intervals, used as a ring.
    int runningIntervalLossCount;


    protected send_rate_info[]    sri_array;
    int sri_array_idx, sri_array_size;
    int sri_last_acked_idx;
    int probeSupressCount;
    int    sendRateCaptureInterval;
    boolean probesPaused;

    boolean    bandwidthMeasured;

    int    pktLossTolerance;

    /**
     * Evaluates one completed send-rate capture. A measurement entry sets the initial rate, a
     * probe entry decides whether to adopt a faster rate, and a regular entry may lower the rate.
     */
    void check_send_rate(int idx) {
        double recvRate;
        double sendRate;
        double lossRate;            // loss rate for this interval - may be averaged with previous captures.
        double nominalSendRate;
        double lossTolerance;
        long actualInterval;

        int startCount;

        send_rate_info srip = sri_array[idx];

        if ((srip.sri_flags & SRI_ENTRY_VALID) == 0)
            return;

        // A nonzero pktLossTolerance is a whole-number percent and overrides the
        // per-aggressiveness table, so 5 means 0.05.
        if (pktLossTolerance == 0)
            lossTolerance = packetLossTolerance[udpAggressiveness];
        else
            lossTolerance = (double)pktLossTolerance / 100.0;

        // Rates are per second with times in microseconds, so counts are multiplied by 1000000. If
        // the capture and start times are equal, sendRate becomes infinite or NaN.
        actualInterval = srip.sri_capture_time - srip.sri_start_time;

        sendRate = (((double)srip.sri_pkts_send_count +
                        (double)srip.sri_pkts_resent_count) * 1000000) / (double)actualInterval;

        nominalSendRate = 1000000 / (double)srip.sri_send_interval;

        // Loss is measured against packets sent plus lost. With no sends and no losses this is
        // 0/0, which gives NaN, and every comparison with NaN is false.
        lossRate = (double)srip.sri_pkts_lost_count /
            ((double)srip.sri_pkts_send_count + (double)srip.sri_pkts_lost_count);

        // An accumulator of zero falls through to the ack-based estimate, which also avoids
        // dividing by a zero counter.
        if (protocolVersion >= 5 && srip.sri_recv_bandwidth_accumulator != 0)
            recvRate = (double)srip.sri_recv_bandwidth_accumulator / (double)srip.sri_recv_bandwidth_counter;
        else {
            long    nominalAcksPerSecond;

            // Without a receiver-reported bandwidth, the receive rate is estimated from how many
            // acks arrived compared with the nominal count. If fewer packets were sent than the
            // nominal ack count, the estimate is meaningless and the nominal send rate is used
            // instead.
            nominalAcksPerSecond = sendRateCaptureInterval / 10000;
            if (nominalAcksPerSecond > srip.sri_pkts_send_count)
                recvRate = nominalSendRate;
            else
                recvRate = ((double)nominalAcksPerSecond / 
                    (double)srip.sri_recv_bandwidth_counter) *
                        nominalSendRate;
        }

        double    lowRecvRateTolerance;

        if (protocolVersion < 5)
            lowRecvRateTolerance = oldReceiveRateDegradationTolerance[udpAggressiveness];
        else
            lowRecvRateTolerance = newReceiveRateDegradationTolerance[udpAggressiveness];

        if ((srip.sri_flags & SRI_MEASUREMENT_ENTRY) != 0) {
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE,
                (short)0,
                (short)idx,
                (short)UdpTrace.SEND_RATE_CHANGE_REASONS.CAPTURE_INTERVAL_COMPLETE.ordinal(),
                srip.sri_last_sequence,
                (int)Math.ceil(recvRate * 100.0 / sendRate),
                (int)Math.ceil(lossRate * 1000.0));

            if (srip.sri_pkts_lost_count > 0) {
                // Each lossy measurement halves the quickstart burst. Once it drops below 4,
                // measurement is abandoned: the burst resets to 32, and the rate falls back to a
                // fixed 100000 us interval, or maxSendInterval if that is smaller. Otherwise the
                // measurement restarts with the smaller burst.
                if ((quickstartBurstSize >>= 1) < 4) {
                    quickstartBurstSize = 32;
                    sendInterval = 100000;

                    if (sendInterval > maxSendInterval)
                        sendInterval = maxSendInterval;

                    bandwidthMeasured = true;

                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE,
                        (short)UdpTrace.RATE_DECREMENT_REASONS.PACKET_LOSS.ordinal(),
                        (short)0,
                        (short)UdpTrace.SEND_RATE_CHANGE_REASONS.RATE_DECREMENT.ordinal(),
                        sendInterval,
                        (int)Math.ceil(lossRate * 1000.0),
                        0);
                } else {
                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE,
                        (short)0,
                        (short)-1,
                        (short)UdpTrace.SEND_RATE_CHANGE_REASONS.RESTART_MEASUREMENT_INTERVAL.ordinal(),
                        (long)0,
                        0,
                        0 );
                }
            } else {
                // Before protocol 6, a measurement whose sends stalled cannot be trusted, so it is
                // restarted instead of applied.
                if (protocolVersion < 6 && srip.sri_stalled_count > 0)
                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE,
                        (short)1,
                        (short)-1,
                        (short)UdpTrace.SEND_RATE_CHANGE_REASONS.RESTART_MEASUREMENT_INTERVAL.ordinal(),
                        (long)0,
                        0,
                        0 );
                else {
                    quickstartBurstSize = 32;
                    // A measured receive rate in packets per second becomes a send interval in
                    // microseconds. For example, 2000 pkt/s gives 500 us, which is then clamped to
                    // the min/max interval range.
                    sendInterval = (long)Math.ceil(1000000 / recvRate);

                    if (sendInterval > maxSendInterval)
                        sendInterval = maxSendInterval;
                    else if (sendInterval < minSendInterval)
                        sendInterval = minSendInterval;

                    bandwidthMeasured = true;

                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE,
                        (short)1,
                        (short)-1,
                        (short)UdpTrace.SEND_RATE_CHANGE_REASONS.RATE_MEASURED.ordinal(),
                        sendInterval,
                        0,
                        0 );
                }
            }

            probeSupressCount = 1;
            sendsPaused = false;
            initialize_send_rate_info();
            enable_udp_send();
        } else {
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE,
                (short)(((srip.sri_flags & SRI_RATE_PROBE) != 0) ? 1 : 2),
                (short)idx,
                (short)UdpTrace.SEND_RATE_CHANGE_REASONS.CAPTURE_INTERVAL_COMPLETE.ordinal(),
                srip.sri_last_sequence,
                (int)Math.ceil(recvRate * 100.0 / sendRate),
                (int)Math.ceil(lossRate * 1000.0));

            if ((srip.sri_flags & SRI_RATE_PROBE) != 0) {
                // Probe checks run in priority order: stalled with a low receive rate, then an
                // unsustainable send rate, then a low receive rate, then loss. The probe rate is
                // adopted only if all of these pass and no suppression is pending.
                if ( srip.sri_stalled_count > 0 && (recvRate / sendRate) < lowRecvRateTolerance)
                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE,
                        (short)UdpTrace.RATE_UNCHANGED_REASONS.PROBE_SENDING_STALLED.ordinal(),
                        (short)-1,
                        (short)UdpTrace.SEND_RATE_CHANGE_REASONS.RATE_UNCHANGED.ordinal(),
                        sendInterval,
                        (int)srip.sri_send_interval,
                        0);
                else if ((sendRate / nominalSendRate) < sustainableSendRateThreshold[udpAggressiveness])             // Not sustainable.
                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE,
                        (short)UdpTrace.RATE_UNCHANGED_REASONS.PROBE_SENDING_UNSUSTAINABLE.ordinal(),
                        (short)-1,
                        (short)UdpTrace.SEND_RATE_CHANGE_REASONS.RATE_UNCHANGED.ordinal(),
                        sendInterval,
                        (int)srip.sri_send_interval,
                        0);
                else if (recvRate / sendRate < lowRecvRateTolerance) {
                    // The suppress count is probeDelay capture intervals scaled by the capture
                    // length. With a 200000 us interval and aggressiveness 0, this is 8 / 2 = 4
                    // intervals. Integer division can give 0, which the next check raises to 1. A
                    // capture interval under 100000 us makes the divisor 0 and throws
                    // ArithmeticException.
                    probeSupressCount = probeDelay[udpAggressiveness] / (sendRateCaptureInterval / 100000);

                    if (probeSupressCount == 0)
                        probeSupressCount = 1;

                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE,
                        (short)0,
                        (short)-1,
                        (short)UdpTrace.SEND_RATE_CHANGE_REASONS.RATE_PROBE_FAILS.ordinal(),
                        srip.sri_send_interval,
                        (int)Math.ceil(recvRate * 100.0 / sendRate),
                        probeSupressCount);
                } else if (lossRate > lossTolerance) {
                    probeSupressCount = probeDelay[udpAggressiveness] / (sendRateCaptureInterval / 100000);
                    if (probeSupressCount == 0)
                        probeSupressCount = 1;

                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE,
                        (short)1,
                        (short)-1,
                        (short)UdpTrace.SEND_RATE_CHANGE_REASONS.RATE_PROBE_FAILS.ordinal(),
                        srip.sri_send_interval,
                        (int)Math.ceil(recvRate * 100.0 / sendRate),
                        probeSupressCount);
                } else if (probeSupressCount > 0)
                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE,
                        (short)UdpTrace.RATE_UNCHANGED_REASONS.PROBE_ALREADY_DECREASED.ordinal(),
                        (short)-1,
                        (short)UdpTrace.SEND_RATE_CHANGE_REASONS.RATE_UNCHANGED.ordinal(),
                        sendInterval,
                        (int)srip.sri_send_interval,
                        0);
                else {
                    // The probe passed, so its faster interval becomes the current send interval.
                    sendInterval = srip.sri_send_interval;
                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE,
                        (short)(-1),
                        (short)-1,
                        (short)UdpTrace.SEND_RATE_CHANGE_REASONS.RATE_INCREMENT.ordinal(),
                        srip.sri_send_interval,
                        (int)Math.ceil(recvRate * 100.0 / sendRate),
                        (int)Math.ceil(lossRate * 1000.0));
                }

                probesPaused = false;
            } else {
                int lossIntervalCount, index, itemCount;
                double runningLossRate;                 // Average packet loss rate over the last second.

                runningLossRate = lossRate;

                // Number of capture intervals in one second; with a 100000 us capture interval
                // this is 10, which fills the whole 10-entry ring. Intervals shorter than 100000
                // us would give more than 10, so the average could never cover a full second.
                lossIntervalCount = 1000000 / sendRateCaptureInterval;
                index = runningIntervalLossCount % 10;
                itemCount = 1;
                runningIntervalLossRate[index] = lossRate;
                ++runningIntervalLossCount;

                // The loop below averages entries from the oldest interval still inside the
                // one-second window up to, but not including, the slot just written, which is
                // already counted in runningLossRate. Early on, before that many intervals exist,
                // it starts from slot 0.
                if ((startCount = runningIntervalLossCount - lossIntervalCount) <= 0)
                    startCount = 0;

                startCount %= 10;

                // When startCount already equals index, for example with only one sample, the
                // average is just this interval's loss rate.
                while (startCount != index) {
                    runningLossRate += runningIntervalLossRate[startCount];
                    ++itemCount;
                    startCount = (startCount + 1) % 10;
                }

                runningLossRate /= (double)itemCount;

                // Checks run in order: unsustainable send rate, then low receive rate, then the
                // one-second average loss. Only the first failing reason lowers the rate.
                if ((sendRate / nominalSendRate) < sustainableSendRateThreshold[udpAggressiveness])             // Not sustainable.
                    decrement_send_rate(idx, UdpTrace.RATE_DECREMENT_REASONS.UNSUSTAINABLE_SEND_RATE, sendRate / nominalSendRate);
                else if ((recvRate / sendRate) < lowRecvRateTolerance)
                    decrement_send_rate(idx, UdpTrace.RATE_DECREMENT_REASONS.LOW_BANDWIDTH, recvRate / sendRate);
                else if (runningLossRate > lossTolerance) {
                    decrement_send_rate(idx, UdpTrace.RATE_DECREMENT_REASONS.PACKET_LOSS, runningLossRate);
                    // A loss-driven decrement clears the ring count, so the next average covers
                    // only intervals at the new rate.
                    runningIntervalLossCount = 0;
                } else {
                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE,
                            (short)UdpTrace.RATE_UNCHANGED_REASONS.REGULAR_ACCEPTABLE.ordinal(),
                            (short)-1,
                            (short)UdpTrace.SEND_RATE_CHANGE_REASONS.RATE_UNCHANGED.ordinal(),
                            sendInterval,
                            (int)srip.sri_send_interval,
                            0);
                    if (srip.sri_send_interval < bestSustainedInterval)
                        bestSustainedInterval = srip.sri_send_interval;
                }
            }

            // If sends were paused waiting on this capture, they resume with fresh rate tracking.
            if (sendsPaused) {
                sendsPaused = false;
                initialize_send_rate_info();
                enable_udp_send();
            }
        }

        // Clearing VALID lets a later call skip this entry and lets the slot be reused.
        srip.sri_flags &= ~SRI_ENTRY_VALID;                 // It's ready to be reclaimed.
    }

    /**
     * Sequences live in a 30-bit space (0x40000000). Differences are taken modulo that, and
     * anything over half the space (0x20000000) counts as behind.
     */
    int find_appropriate_sri_block(int sequence) {
        int work_idx;
        int diff;

        work_idx = sri_last_acked_idx;

        send_rate_info srip;
        srip = sri_array[work_idx];

        if ((srip.sri_flags & SRI_MEASUREMENT_ENTRY) != 0) {
            if ( (diff = sequence - srip.sri_first_sequence) < 0)
                diff += 0x40000000;

            if (diff > 0x20000000)              // More than 0x20000000 behind. Assume wrapped and ignore packet loss.
                return(-1);
        }

        // Moves forward from the last acked entry past finished entries whose last sequence is
        // behind the given one, wrapping at sri_array_size. The search stops at sri_array_idx, the
        // entry currently being filled.
        while (work_idx != sri_array_idx && (srip.sri_flags & SRI_SENDS_COMPLETE) != 0) {
            if ((diff = srip.sri_last_sequence - sequence) < 0)
                diff += 0x40000000;

            if (diff < 0x20000000)
                break;

            ++work_idx;

            if (work_idx == sri_array_size)
                work_idx = 0;

            srip = sri_array[work_idx];
        }

        return(work_idx);
    }

    void update_send_rate_loss_info(int lostSeq) {
        int sribIdx;

        // A negative index means the loss belongs to a sequence before the measurement window, so
        // it is not counted.
        if ((sribIdx = find_appropriate_sri_block(lostSeq)) < 0)
            return;

        sri_array[sribIdx].sri_pkts_lost_count++;
    }

    public void shutdown() throws IOException {
        // States not listed, such as the PMTU and closing states, are left unchanged.
        switch (state) {

            case ACCEPTING:
                reset();
                break;

            case CONNECTING:
                send_transport_rejection();
                relayedConnection = false;
                reset();
                break;

            case CONNECT_CMPLT_WAIT:
            case ACCEPT_CMPLT_WAIT:
            case CONNECTED:
                setState(State.CLOSE_PENDING);
                enable_udp_send();
                break;

            case CLOSE_WAIT:
                setState(State.TERMINATING);
                break;

            case IDLE:
                break;
        }
    }

    /**
     * Expects the caller to hold the lock and always releases it on return. The lock is also
     * dropped while joining the UDP thread, so the thread can finish work that needs the lock.
     */
    void reset() throws IOException {
        if (sessionLog.isLoggable(Level.FINEST)) {
            sessionLog.finest("Invoked UdpSession 'reset()' method for address: " + getAgentAddress());
        }
        udpTerminating = true;

        if (udpThread != null) {
            // Joining from the UDP thread itself would deadlock, so that case skips the join.
            if (udpThread.isAlive() && Thread.currentThread() != udpThread) {
                enable_udp_send();
                sessionLog.finer("Joining the UDP thread.");

                unlock();

                udpThread.terminate();
                try {
                    udpThread.join();
                } catch(InterruptedException e) {
                }

                lock();
            }
        }
        sessionLog.finer("The UDP thread has joined the main thread.");
        udpThread = null;

        udpTerminating = false;

        sendCurrentSeq = 0;
        sendWindowLeftSeq = 0;
        recvCurrentSeq = 0;
        nextSenderSeq = 0;
        lastAckAcknowlegedSeq = 0;
        curr_ack_seq = 0;
        last_ack_seq = 0;
        // Session defaults for the next connection: protocol 6, 1024-byte payloads, and 128-packet
        // windows.
        protocolVersion = 6;
        payloadSize = 1024;

        setRecvWindowSize(128, (short)UdpTrace.RECV_WINDOW_CHANGE_TYPES.RWC_CONNECT.ordinal());
        setSendWindowSize(128, (short)UdpTrace.SEND_WINDOW_CHANGE_TYPES.SWC_CONNECT.ordinal());

        ackInterval = 10000;                            // 10ms

        curr_cnct_seq = 0;

        lastError = null;

        send_transport_rejection();

        remoteAddress = null;
        relayAddress = null;

        relayedConnection = false;

        setState(State.IDLE);

        terminate_connections();

        drainBuffers();

        unlock();
    }

    /**
     * Connections that were past LISTENING or CLOSED also get a rejection sent to the peer.
     * Failures while sending it are ignored so that every entry is still released.
     */
    void terminate_connections() {
        UdpConnection        cnp;

        if (connectionTable == null)
            return;

        for (int i = 0; i < connectionTable.length; ++i) {
            cnp = connectionTable[i];

            if (cnp != null) {
                switch (cnp.state) {
                    case IDLE:
                        break;

                    case LISTENING:
                    case CLOSED:
                        cnp.release_resources();
                        break;

                    default:
                        cnp.release_resources();

                        try {
                            cnp.send_rejection();
                        } catch(UdpBaseException ignored) {}
                }
            }
        }
    }

    /**
     * Returns null, rather than throwing, when maxConnections is outside 1 to 32.
     */
    public static UdpSession initialize(int maxConnections, String logInstance, String id, int traceMask) throws UdpBaseException {
        if (maxConnections < 1 || maxConnections > 32)
            return(null);

        return new UdpSession(maxConnections, logInstance, id, traceMask);
    }

    public static boolean isThisMyIpAddress(InetAddress addr) {
        // Check if the address is a valid special local or loop back
        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
            return true;

        // Check if the address is defined on any interface
        try {
            // A SocketException while looking up interfaces is treated as "not local".
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
            return false;
        }
    }
}
