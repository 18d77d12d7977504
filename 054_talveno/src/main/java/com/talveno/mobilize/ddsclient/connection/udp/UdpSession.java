package com.talveno.mobilize.ddsclient.connection.udp;

import com.talveno.interactivetransfer.engine.udp.exceptions.ConnectionAbortedException;
import com.talveno.interactivetransfer.engine.udp.exceptions.ConnectionRefusedException;
import com.talveno.interactivetransfer.engine.udp.exceptions.ConnectionResetException;
import com.talveno.interactivetransfer.engine.udp.exceptions.InvalidPacketException;
import com.talveno.interactivetransfer.engine.udp.exceptions.PacketResentCountExceededException;
import com.talveno.interactivetransfer.engine.udp.exceptions.TimedOutException;
import com.talveno.interactivetransfer.engine.udp.exceptions.UdpBaseException;
import com.talveno.interactivetransfer.engine.udp.exceptions.WouldBlockException;
import com.talveno.mobilize.ddsclient.connection.udp.packets.ConnectionPacket;
import com.talveno.mobilize.ddsclient.connection.udp.packets.DatagramBuffer;
import com.talveno.mobilize.ddsclient.connection.udp.packets.PacketType;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportAck;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportAck2;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportConnect;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportNak;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportPmtu;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportRedirect;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportType;
import com.talveno.mobilize.ddsclient.util.DCLoggerWrapper;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FileWriter;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;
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
@SuppressWarnings("UnusedDeclaration")
public class UdpSession {

    /**
     * Trace recorder built in the constructor from the caller's trace mask; state changes, packet
     * events and timer decisions below are all reported through udp_trace.
     */
    UdpTrace traceCtx;

    /**
     * Created fair in the constructor; UdpThread holds it for its whole loop and releases it only
     * inside udp_event_wait.
     */
    ReentrantLock lock;   // Lock held for all access to the UDP/IO data structures
    /**
     * Condition of the session lock that connect, finishConnect and disconnect await; handlers
     * call signalAll on it when the session reaches CONNECTED or TERMINATING.
     */
    Condition event;      // Individual select/wait event

    /**
     * Set up by connect; the socket view is used for buffer sizing and local address lookups.
     */
    DatagramSocket socket;
    /**
     * Switched to non-blocking in connect, so a read in the reader loop returns at once when no
     * datagram is waiting.
     */
    DatagramChannel channel;
    /**
     * Changed through setState so every transition is traced; the send path, the ack timer and
     * every handler branch on it.
     */
    State state;

    // The handle to our independent receiver thread
    UdpThread udpThread;

    // Logger
    Logger sessionLog;

    // PMTU-related variables
    int payloadSize;
    /**
     * Count of connection packets taken in, incremented once per packet by check_recv_rate,
     * including duplicates and rejected ones.
     */
    long cpktsReceived;
    /**
     * Count of new connection packets sent; resends are counted separately in cpktsResent.
     */
    long cpktsSent;


    // Queue of events waiting on the selector event (one instance of this per select call / wait will exist to be 
    // able to notify them) 
    LinkedList<select_wait_blk> udpSelectWaitList;

    // Per-socket info
    boolean tracedSocketFull;

    // the count of packets in the current send queue
    int sendCpktQueueCount;

    // The timing for control af ack and send intervals
    long nextAckTime;
    /**
     * Absolute microsecond deadline for the next udp_send_check pass; enable_udp_send moves it to
     * now.
     */
    long nextSendTime;
    /**
     * Microseconds between acks: 10 ms while data is unacknowledged, IDLE_ACK_TIMER when
     * everything received has been acked.
     */
    long ackInterval;
    /**
     * Microsecond budget for one send burst; 0 sends one packet per pass and makes udp_event_wait
     * spin instead of selecting.
     */
    int burstQuantum;

    /**
     * Datagram buffer pool; null between drainBuffers and the next connect, which recreates it
     * under bufferLock.
     */
    Buffers buffers;

    /**
     * Microsecond clock shared by all timers; every deadline in this class is a value from it.
     */
    MicrosecondTimer usTimer;

    /**
     * Capacity passed to the UdpTrace built in the constructor.
     */
    public static final int TRACE_BUFFER_SIZE = 50000;
    /**
     * Same value as the property name abort fires, so listeners can compare against this constant.
     */
    public static final String UDP_EXCEPTION = "exception";

    /**
     * Protocol version bounds: peers below 3 are rejected when connecting and versions above 6 are
     * refused or clamped in set_negotiated_parameters.
     */
    static final int PRF_PRTCL_VERSION = 6;

    static final int MIN_PRTCL_VERSION = 3;
    static final int MAX_PRTCL_VERSION = 6;

    // simple protocol version values

    static final int PRTCL_SANE = 5;
    /**
     * Version 6 is the first that runs path MTU determination after the handshake; version 5
     * changes the sequence carried in handshake acks and enables NAK descriptor pacing.
     */
    static final int PRTCL_PMTU = 6;

    /**
     * Target of the doubling loop in UdpThread.run that grows the socket send and receive buffers.
     */
    static final int UDP_MAX_BUFF_SIZE = 0x1000000;  // 16MB

    static final int UDP_MIN_BUFF_SIZE = 0x08000;


    /**
     * initialize returns null for a connection count outside 1..32.
     */
    static final int MAX_UDP_CONNECTIONS = 32;  // We allow 32 concurrent UDP connections

    // Related bandwidth configuration constants

    static final int MAX_AGGRESSIVENESS = 2;
    static final int DEF_AGGRESSIVENESS = 1;

    /**
     * Upper clamp, in packets per second, for the first computation in setMaximumBandwidth; the
     * byte-rate clamp that follows there replaces that value.
     */
    static final int MAX_BANDWIDTH = 100000;
    static final int DEF_MAX_BANDWIDTH = 0;

    static final int MIN_BANDWIDTH = 1;
    static final int DEF_MIN_BANDWIDTH = 0;

    // Timing-related constants (in microseconds)

    static final int MIN_SEND_INTERVAL = 1;
    /**
     * Slowest pacing, 200 ms between packets (5 packets per second), used as maxSendInterval when
     * no minimum bandwidth is set.
     */
    static final int MAX_SEND_INTERVAL = 200000;
    /**
     * Samples below this are raised to it in compute_moving_averages and the handshake handlers,
     * and window sizing uses it as a floor.
     */
    static final int MIN_ROUND_TRIP_TIME = 20000; // Guess at absolutely shortest possible RTT
    static final long BASIC_INTERVAL = 10000;  // Interval for main loop control
    /**
     * Starting pacing of 250 us, i.e. 4000 packets per second, until measurements replace it.
     */
    static final long INITIAL_SEND_INTERVAL = 250;
    /**
     * Gap between CONNECT retransmissions, set by send_transport_connect.
     */
    static final long CONNECT_INTERVAL = 3000000;
    /**
     * 18 s timer set by start_pmtu_determination so ordinary ack and send deadlines do not fire
     * during the PMTU exchange.
     */
    static final long CONNECT_TIMEOUT = 18000000;

    // Related constants for sequence numbers

    static final int SEQ_NUM_MAXIMUM = 0x40000000;   // 30 bits in the UDP wire packet
    /**
     * Half of the 2^30 sequence space, written as 536870912 in the code below: a modular gap under
     * it means ahead, at or above it means behind.
     */
    static final int SEQ_NUM_THRESHOLD = 0x20000000;
    /**
     * curr_ack_seq wraps here; because 65536 is a multiple of RTT_INFO_ARRAY_SIZE (1024), the rtt
     * slot for a control sequence stays continuous across the wrap.
     */
    static final int ACK_SEQ_NUM_MAX = 65536;   // 16 bits in the UDP wire packets
    /**
     * process_transport_ack accepts an ack only if it is 1 to 32768 ahead of the last one
     * answered.
     */
    static final int ACK_SEQ_NUM_THRESHOLD = ACK_SEQ_NUM_MAX / 2;

    // Flow Window sizing constants

    static final int MAX_FLOW_WIN_SIZE = 100000;
    /**
     * Floor applied by both window setters; the ceiling is enforced as 99999 once a size reaches
     * MAX_FLOW_WIN_SIZE.
     */
    static final int MIN_FLOW_WIN_SIZE = 32;

    /**
     * Receive window used at connect and reset and as the RWC_CONNECT size.
     */
    static final int INITIAL_RECV_WIN_SIZE = 128;

    // Payload size variables

    static final int INITIAL_PAYLOAD = 1024;
    /**
     * Payload written into a peer's CONNECT by process_transport_connect when both sides negotiate
     * payload size.
     */
    public static final int MAX_V5_PAYLOAD = 1430;
    /**
     * Largest payload accepted by setRequestedPayload and from a peer CONNECT while connecting.
     */
    public static final int MAX_PAYLOAD = 1480;
    /**
     * Smallest payload accepted by setRequestedPayload.
     */
    public static final int MIN_PAYLOAD = 300;
    /**
     * Payload proposed by the next connect, and the ceiling applied when accepting; starts at
     * INITIAL_PAYLOAD.
     */
    private int requestedPayloadSize;

    // Tickle heartbeat constants

    public static final int DEF_TICKLE_INTERVAL = 16;
    /**
     * Clamp limits for setTickleInterval; the interval counts consecutive low-rate send reports in
     * perform_tickle_check.
     */
    public static final int MIN_TICKLE_INTERVAL = 5;
    public static final int MAX_TICKLE_INTERVAL = 60;
    /**
     * Default tickle threshold, compared in kilobits per second.
     */
    public static final int DEF_TICKLE_THRESHOLD = 5000;
    public static final int MIN_TICKLE_THRESHOLD = 1;
    public static final int MAX_TICKLE_THRESHOLD = 10000;
    /**
     * Default burst budget in microseconds: udp_send_check sends burstQuantum / sendInterval + 1
     * packets per pass.
     */
    public static final int DEF_BURST_QUANTUM = 2000;
    /**
     * setBurstQuantum caps values here.
     */
    public static final int MAX_BURST_QUANTUM = 10000;

    /**
     * Period in microseconds of the send and receive statistics traces, one second.
     */
    static final int DEFAULT_REPORT_INTERVAL = 1000000;
    /**
     * Number of report periods averaged into the running send, application and loss rates.
     */
    static final int DEFAULT_RUNNING_INTERVALS = 10;

    public static final int MAX_SEND_COUNT = 500;
    /**
     * Size of the first quickstart measurement burst; check_send_rate halves it after each lossy
     * measurement and restores it afterwards.
     */
    static final int QUICKSTART_BURST = 32;
    static final int MIN_QUICKSTART_BURST = 4;     // Smallest number of quick start segs to send
    static final int FAILED_QUCIKSTART_INTERVAL = 100000;  // Minimum interval between probe cycles when quick start fails (usec)
    static final int MIN_PKTS_PER_SR_CAPTURE_EXP = 100;

    /**
     * Bounds for sendRateCaptureInterval, which set_send_rate_packet_counts moves in 100 ms steps.
     */
    static final int MIN_SR_CAPTURE_INTERVAL = 100000;
    static final int MAX_SR_CAPTURE_INTERVAL = 1000000;

    /**
     * Length of the sri_array ring; the constructor writes the same figure as a literal.
     */
    static final int SEND_RATE_INFO_ARRAY_SIZE = 1000;
    /**
     * probeInterval after set_negotiated_parameters and again when the capture interval returns to
     * its minimum.
     */
    static final int DEFAULT_PROBE_INTERVAL = 5;
    static final int MIN_PROBE_INTERVAL = 2;
    static final int PACKET_LOSS_AVERAGING_INTERVALS = 10;
    /**
     * Length of rtt_info_array, indexed by ack control sequence modulo this size.
     */
    static final int RTT_INFO_ARRAY_SIZE = 1024;

    // Remote ack processing delay

    static final int DEFAULT_NAK_DELAY = 10000;  // 10ms delay before sending conclusive nak

    // Constants used for queue sizing

    static final int MIN_RECV_QUEUE = 1;
    /**
     * Queue sizing bounds; the live limits returned by getMaxRecvQueue and getMaxSendQueue come
     * from MAX_RECV_QUEUE_LEN and MAX_SEND_QUEUE_LEN.
     */
    static final int MAX_RECV_QUEUE = 70;
    static final int DEFAULT_RECV_QUEUE = 35;
    static final int MIN_SEND_QUEUE = 1;
    static final int MAX_SEND_QUEUE = 35;
    static final int DEFAULT_SEND_QUEUE = 35;

    /**
     * Initial recvQueueSize, returned by getMaxRecvQueue.
     */
    static final int MAX_RECV_QUEUE_LEN = 47297;
    /**
     * Initial sendQueueSize; udp_send_check posts a connection's send event only while fewer than
     * half this many packets are queued.
     */
    static final int MAX_SEND_QUEUE_LEN = 23648;

    /**
     * Batch size for pool growth; Buffers uses the same figure as a literal.
     */
    static final int DGBS_PER_ALLOCATION = 1000;

    /**
     * Buffers stops growing once totalCount reaches this many buffers.
     */
    static final int MAX_DGB_ALLOCATIONS = 341890;

    /**
     * Payload bytes per connection packet, excluding the 8-byte header that log lines and byte
     * counters add or subtract.
     */
    public int getCurrentPayloadSize() {
        return payloadSize;
    }

    private int recvQueueSize = MAX_RECV_QUEUE_LEN;

    private int sendQueueSize = MAX_SEND_QUEUE_LEN;

    /**
     * Used once everything received has been acknowledged, and after handshake acks.
     */
    static final long IDLE_ACK_TIMER = 3000000;   // 3 second idle ack timer interval

    /**
     * CONNECT flag values; send_transport_connect and process_transport_connect test the literals
     * 1 (accepting side) and 2 (negotiate payload).
     */
    static final int CNCT_RESPONSE = 1;
    static final int CNCT_MAX_PAYLOAD = 2;
    static final int CNCT_PORT_CHANGE_OK = 4;

    /**
     * send_transport_ack sets it when delivery is blocked and the window is full;
     * process_transport_ack turns it into remoteRecvStalled.
     */
    static final int ACK_RECV_STALLED = 1;    // Ack flags field -- used to signal the remote end that a protocol failure has occurred

    // PMTU-related constants used to determine if the conn_pmtu_chk protocol packet
    // is a probe, response, or confirmation packet.

    static final int PMTU_PROBE = 1;
    /**
     * process_transport_pmtu and udp_send_check write these flags as the literals 1, 2 and 4.
     */
    static final int PMTU_RESPONSE = 2;
    static final int PMTU_CONFIRMATION = 4;

    public int getMaxRecvQueue() {
        return recvQueueSize;
    }

    public int getMaxSendQueue() {
        return sendQueueSize;
    }

    // PMTU-related structures and variables

    static int[] pathMtuCheckSizeTable = {
            528,
            1024,
            1352,
            1430,
            1464
    };

    /**
     * Number of probe sizes; the server sends two probes per entry.
     */
    static int pathMtuCheckSizeTableSize = pathMtuCheckSizeTable.length;
    static int pathMtuDefault = 1024;

    // The following arrays are indexed by the administratively assigned aggressiveness -- values range from 0 to 2.

    static double[] rateIncrementFactor = {1.03, 1.04, 1.05};
    /**
     * Capture blocks of probe suppression per aggressiveness level, divided by the capture
     * interval in 100 ms units.
     */
    static int[] probeDelay = {8, 4, 2};
    /**
     * The send interval is divided by these on a decrement, e.g. 250 us / 0.93 rounds up to 269
     * us.
     */
    static double[] rateDecrementFactor = {0.91, 0.93, 0.94};
    /**
     * Minimum acceptable received/sent ratio for peers below protocol 5.
     */
    static double[] oldReceiveRateDegradationTolerance = {0.80, 0.75, 0.70};
    /**
     * Same ratio for protocol 5 and later.
     */
    static double[] newReceiveRateDegradationTolerance = {0.90, 0.85, 0.80};
    /**
     * Loss fraction allowed before a decrement or a failed probe, unless pktLossTolerance
     * overrides it as a percentage.
     */
    static double[] packetLossTolerance = {0.01, 0.020, 0.03};
    /**
     * Fraction of the nominal rate the sender must actually reach for a block to count as
     * sustainable.
     */
    static double[] sustainableSendRateThreshold = {0.95, 0.925, 0.90};

    // Timing-related variables

    private long finestParkNanos = 0;
    /**
     * Measured Thread.sleep(1) duration in nanoseconds from connect; udp_event_wait spins rather
     * than selecting when the wait is at most about two thirds of it.
     */
    private long finestSleepNanos = 0;

    // Event driven flow control variables

    private boolean useLockSupport = false;
    /**
     * Enables the in-burst rate check in udp_send_check; initialised false here.
     */
    private boolean useInterpacketDelay = false;

    // Working storage for accumulators for reporting event driven IO performance

    private int eventWaitCount = 0;
    /**
     * Short waits (under 20 ms) that ended without readable data, averaged and logged when
     * UdpThread exits.
     */
    private long eventWaitCummulativeTimeActual = 0L;
    private long eventWaitCummulativeTimeRequested = 0L;
    /**
     * Per-100-wait accumulators for the TIMER_PERFORMANCE trace, reset after each report.
     */
    private long desiredWaitTimeAccumulator = 0L;
    private long actualWaitTimeAccumulator = 0L;
    private int waitTimeCounter = 0;
    /**
     * Burst totals added in udp_send_check and averaged in the JAVA_BURST_PERFORMANCE trace; they
     * keep growing across reports.
     */
    private long burstCountAccumulator = 0L;
    private long burstPacketsAccumulator = 0L;
    private long burstTimeAccumulator = 0L;
    /**
     * Number of timer performance reports emitted.
     */
    private int timerTraceCounter = 0;


    /**
     * Guards creation of the buffer pool in connect and its disposal in drainBuffers.
     */
    private final Object bufferLock = new Object();


    /**
     * Session lifecycle. A client goes CONNECTING, CONNECT_CMPLT_WAIT, then
     * PMTU_DETERMINATION_CLIENT and PMTU_RESULT_WAIT_CLIENT for version 6, to CONNECTED; an
     * accepting side goes ACCEPT_CMPLT_WAIT and PMTU_DETERMINATION_SERVER. Closing passes through
     * CLOSE_PENDING and CLOSING, or CLOSE_WAIT when the peer shuts down first, and ends in
     * TERMINATING.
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
        /**
         * create compares ordinals against CONNECTED, so every closing state must stay declared
         * after it.
         */
        CONNECTED,
        CLOSE_PENDING,
        CLOSING,
        CLOSE_WAIT,
        TERMINATING
    }

    /**
     * The single I/O thread: it owns the selector, reads all datagrams, sends acks and data on
     * their timers and runs the protocol handlers, holding the session lock except while waiting.
     */
    protected class UdpThread extends Thread {
        private Selector readSelector;
        private SelectionKey selectionKey;
        /**
         * Set by terminate or by fatal read errors; checked at each turn of both loops in run.
         */
        private boolean terminating;
        private boolean wakeup;

        /**
         * Opens the selector only; the channel is registered later in run, after connect has
         * opened it.
         */
        public UdpThread() throws IOException {
            terminating = false;
            wakeup = false;
            try {
                readSelector = Selector.open();
            } catch (IOException e) {
                sessionLog.severe("Unable to create selector: " + e.getMessage());
                throw e;
            }
        }

        boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");

        /**
         * Called with the session lock held; it releases the lock for the wait so other threads
         * can enqueue data or change state, and retakes it before returning. The wait lasts until
         * the earlier of nextSendTime and nextAckTime, e.g. now 1000, next send 1300 and next ack
         * 9000 gives 300 us.
         */
        protected void udp_event_wait() {
            int nFound = 0;
            long endTime;
            long startTime;
            long waitTime;
            long nextSendDelay;
            long nextAckDelay;

            // Start and end begin at the same reading, so a wait that is already due reports zero
            // elapsed time.
            startTime = endTime = usTimer.get();

            nextSendDelay = nextSendTime - startTime;    // Decide which control timer is delaying next
            nextAckDelay = nextAckTime - startTime;      // and what the wait time should be

            if (nextAckDelay < nextSendDelay) {
                waitTime = nextAckDelay;
            } else {
                waitTime = nextSendDelay;
            }

            // Returning here keeps the lock held, which run expects when it re-checks terminating.
            if (terminating) return;

            unlock();

            // Sleep granularity in microseconds times two thirds (nanoseconds / 1500): a measured
            // 1.2 ms sleep gives 800, and waits that short are spun instead of handed to select.
            int threshold = (int) (finestSleepNanos / 1500);

            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_PAUSE, (short) -1, (short) -1, (short) 0, waitTime, (int) nextSendDelay, (int) nextAckDelay);

            // Sleep until the next time we must send a packet or transport ack

            if (waitTime > 0) {
                // Only the spin path repeats; the select path breaks after one call.
                while (endTime - startTime < waitTime) {
                    // Spin when bursting is disabled, the wait is under 1 ms, or it is under the
                    // sleep threshold; select takes whole milliseconds and a 0 ms timeout blocks
                    // with no limit, so sub-millisecond waits cannot go to select.
                    if ((burstQuantum <= 0) || (waitTime < 1000) || (waitTime <= threshold)) {
                        // parkNanos is used only when connect found parking finer than sleeping
                        // and the requested wait exceeds that park granularity; otherwise the
                        // thread yields.
                        if (useLockSupport && (waitTime * 1000) > finestParkNanos) {
                            LockSupport.parkNanos(1000);
                        } else {
                            Thread.yield();
                        }

                        endTime = usTimer.get();
                    } else {
                        try {
                            // Converts microseconds to milliseconds by truncation, e.g. 2999 us
                            // becomes 2 ms, so select can return up to a millisecond early;
                            // waitTime is at least 1000 here, so the result is never 0.
                            long wait = TimeUnit.MILLISECONDS.convert(waitTime, TimeUnit.MICROSECONDS);

                            // Returns early when the channel is readable or when terminate or
                            // wakeup calls readSelector.wakeup.
                            nFound = readSelector.select(wait);

                        } catch (IOException e) {
                            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SELECT_ERROR, (short) -1, (short) -1, (short) -1, 0, 0, 0);
                            sessionLog.severe("Error from select:  " + e.getMessage());
                            // Abort marks the session TERMINATING; nFound of -1 keeps the
                            // statistics below from counting this wait.
                            abort(e);
                            nFound = -1;
                        }

                        endTime = usTimer.get();
                        break;
                    }
                }

                // Trace code 2 marks a wake-up caused by readable data; 0 marks a timeout or a
                // spin.
                if (nFound > 0) {
                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RESUME, (short) -1, (short) -1, (short) 2, cpktsSent, (int) (endTime - startTime), sendCpktQueueCount);
                } else {
                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RESUME, (short) -1, (short) -1, (short) 0, cpktsSent, (int) (endTime - startTime), sendCpktQueueCount);
                }

            } else {
                // Deadline already passed: yield once so another thread can take the released
                // lock, then record no wait.
                Thread.yield();

                endTime = usTimer.get();

                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RESUME, (short) -1, (short) -1, (short) 0, cpktsSent, (int) (endTime - startTime), sendCpktQueueCount);

                waitTime = 0;
            }


            // Only short waits (under 10 ms), and only with bursting enabled, feed the timer
            // accuracy statistics.
            if ((burstQuantum != 0) && (waitTime < 10000)) {
                desiredWaitTimeAccumulator += waitTime;
                actualWaitTimeAccumulator += (endTime - startTime);

                // Every 100 samples, trace the mean requested and actual waits and their ratio in
                // tenths: 400 us asked and 600 us taken gives 15.
                if (++waitTimeCounter >= 100) {
                    double ratio;

                    if (desiredWaitTimeAccumulator == 0) {
                        desiredWaitTimeAccumulator = 1; // Avoid divide by 0
                    }

                    ratio = ((double) actualWaitTimeAccumulator / (double) desiredWaitTimeAccumulator) * 10.0;

                    timerTraceCounter++;

                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TIMER_PERFORMANCE, (short) waitTimeCounter, (short) -1, (short) -1,
                            (desiredWaitTimeAccumulator / waitTimeCounter), (int) (actualWaitTimeAccumulator / waitTimeCounter),
                            (int) Math.ceil(ratio));

                    desiredWaitTimeAccumulator = 0;
                    actualWaitTimeAccumulator = 0;
                    waitTimeCounter = 0;

                    // Burst figures come from udp_send_check: average duration and packets per
                    // burst since the thread started.
                    if (burstCountAccumulator > 0) {
                        long avgBurstTime;
                        long avgPktsPerBurst;

                        avgBurstTime = burstTimeAccumulator / burstCountAccumulator;

                        avgPktsPerBurst = burstPacketsAccumulator / burstCountAccumulator;

                        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.JAVA_BURST_PERFORMANCE, (short) -1, (short) -1, (short) -1, burstCountAccumulator,
                                (int) (avgBurstTime), (int) (avgPktsPerBurst));
                    }
                }
            }

            // Waits under 20 ms that saw no readable data are counted for the averages logged when
            // the thread exits.
            if ((waitTime < 20000) && (nFound == 0)) {
                eventWaitCount++;
                eventWaitCummulativeTimeActual += (endTime - startTime);
                eventWaitCummulativeTimeRequested += waitTime;
            }

            // run and the handlers it calls assume the lock is held again from here.
            lock();


        }

        /**
         * Main loop: prepare the socket, then alternate between draining readable datagrams,
         * sending acks and data when their timers expire, and waiting. It holds the session lock
         * for the whole loop apart from the wait, and on exit wakes every select waiter so no
         * caller stays blocked.
         */
        public void run() {
            DatagramBuffer dgbp = null;
            int packetsCounter;
            long currTime = usTimer.get();
            boolean tracedEmpty = false;

            tracedSocketFull = false;

            int socksize = 0;

            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.THREAD_START_STOP, (short) 0, (short) -1,
                    (short) UdpTrace.THREAD_TYPES.UDP_THREAD.ordinal(), Thread.currentThread().getId(), 0, 0);

            try {
                // Double each buffer size until it reaches 16 MB or the platform stops honouring
                // the request, e.g. 64 KB, 128 KB and so on until getReceiveBufferSize returns
                // less than asked.
                socksize = socket.getReceiveBufferSize();

                while (socksize < UDP_MAX_BUFF_SIZE) {
                    socksize = socksize * 2;

                    socket.setReceiveBufferSize(socksize);

                    if (socksize == socket.getReceiveBufferSize()) {
                        continue;
                    }

                    break;
                }

                // Same doubling for the send buffer.
                socksize = socket.getSendBufferSize();

                while (socksize < UDP_MAX_BUFF_SIZE) {
                    socksize = socksize * 2;

                    socket.setSendBufferSize(socksize);

                    if (socksize == socket.getSendBufferSize()) {
                        continue;
                    }

                    break;
                }

                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.UDP_SOCKET_BUFFER_SIZE, (short) -1, (short) -1, (short) 0,
                        socket.getReceiveBufferSize(), 0, 0);

                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.UDP_SOCKET_BUFFER_SIZE, (short) -1, (short) -1, (short) 1,
                        socket.getSendBufferSize(), 0, 0);

            } catch (SocketException e) {
                // Buffer tuning failures are not fatal; the socket keeps its current sizes.
                sessionLog.warning("Unable to set socket buffer sizes: " + e.getMessage());
            }

            try {
                // Registered for reads only: writes are attempted directly and a full socket
                // surfaces as WouldBlockException in send_data_pkt.
                selectionKey = channel.register(this.readSelector, SelectionKey.OP_READ);
            } catch (IOException e) {
                sessionLog.severe("Unable to register selector with UDP channel: " + e.getMessage());
                abort(e);
                return;
            }

            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.THREAD_START_STOP, (short) 0, (short) -1,
                    (short) UdpTrace.THREAD_TYPES.UDP_THREAD.ordinal(), Thread.currentThread().getId(), 0, 0);

            Thread t = Thread.currentThread();
            t.setName("UDP Processing");

            // Publishes this thread so enable_udp_send can wake it.
            udpThread = this;

            // The lock is taken only after setup, so connect, which starts this thread while
            // holding the lock, finishes initialising sequences and state before any packet is
            // sent.
            lock();

            try {
                while (!terminating) {
                    boolean socketEmpty = false;
                    // Datagrams read in this pass, reported in the trace records.
                    packetsCounter = 0;

                    // Reads until the socket is empty or the send deadline arrives, so heavy
                    // inbound traffic cannot hold off sending.
                    while (!terminating && !socketEmpty) {
                        // If we have no buffer yet, then acquire one from the buffer pool.
                        // If none could be acquired, abort the session.

                        if (dgbp == null) {
                            // A null from take means the pool hit its memory cap; without a buffer
                            // no datagram can be read, so the session aborts.
                            if ((dgbp = buffers.take()) == null) {
                                sessionLog.severe("Disabling the UDP socket receive events:  " +
                                        "No available datagram buffers.");

                                abort(new IOException("No available datagram buffers"));
                                terminating = true;
                                break;
                            }
                        }

                        int n;

                        try {
                            // A positive result is treated as one datagram read, anything else as
                            // an empty socket.
                            n = dgbp.read(channel);
                        } catch (IOException e) {
                            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.UDP_SOCKET_READ_ERROR, (short) -1, (short) -1, (short) -1, 0, 0, 0);
                            sessionLog.severe("Socket receive error: " + e.getMessage());
                            abort(e);
                            terminating = true;
                            break;
                        }

                        if (n > 0) {
                            tracedEmpty = false;
                            packetsCounter++;
                            // The handler returns the buffer for reuse, or null when it kept the
                            // packet in the receive window; a null makes the next iteration take a
                            // fresh buffer.
                            dgbp = process_received_datagram(dgbp);
                        } else {
                            // Trace the empty socket once per run of empty reads, and only when
                            // the buffer holds nothing.
                            if ((dgbp.length() == 0) && (!tracedEmpty)) {
                                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.UDP_SOCKET_EMPTY, (short) -1, (short) -1, (short) -1, cpktsReceived, packetsCounter, 0);
                                tracedEmpty = true;
                            }

                            socketEmpty = true;
                        }

                        currTime = usTimer.get();

                        // Send an ack if it's time.  

                        if (currTime >= nextAckTime) {
                            // Acks are skipped in IDLE, CONNECTING, ACCEPTING and TERMINATING and
                            // while the server measures PMTU; there the timer is only pushed on by
                            // ackInterval.
                            switch (state) {
                                // For these states an ack is not required
                                case IDLE:
                                case CONNECTING:
                                case ACCEPTING:
                                case TERMINATING:
                                case PMTU_DETERMINATION_SERVER:
                                    nextAckTime = currTime + ackInterval;
                                    break;

                                // For all other states an ack is required
                                default:
                                    send_transport_ack();

                                    // Update the time since it may have been some time since
                                    // we actually used currTime.

                                    currTime = usTimer.get();
                                    break;
                            }
                        }

                        // Break out of read loop if it's time to send

                        if (currTime >= nextSendTime) {
                            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.RECV_LOOP_EXIT, (short) -1, (short) -1,
                                    (short) -1, cpktsReceived, packetsCounter, 0);

                            break;
                        }

                    }

                    if (!terminating) {
                        // Call the send processing logic if it's time to send

                        if ((currTime - nextSendTime) >= 0) {
                            // udp_send_check returns how many packets it sent; the count is reused
                            // only for the trace.
                            packetsCounter = udp_send_check();

                            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_LOOP_EXIT, (short) -1, (short) -1,
                                    (short) -1, cpktsSent, packetsCounter, 0);
                        }


                        // Call our wait logic
                        udp_event_wait();
                    }

                }
            } catch (IOException oops) {
                // Checked I/O failures raised by the handlers abort the session with the original
                // exception.
                abort(oops);
                return;
            } catch (Throwable oops) {
                // Other errors while a close is under way end the thread quietly; outside a close
                // they abort the session with the message wrapped in an IOException.
                if ((state == UdpSession.State.CLOSE_PENDING) || (state == UdpSession.State.CLOSE_WAIT) ||
                        (state == UdpSession.State.CLOSING) || (state == UdpSession.State.TERMINATING) ||
                        (terminating)) {

                    return;
                }

                oops.printStackTrace();
                abort(new IOException(oops.getMessage()));
                return;
            } finally {
                // Cleanup on every exit: deregister and close the selector so the channel can be
                // closed later.
                selectionKey.cancel();

                try {
                    readSelector.close();
                } catch (IOException ignore) {
                }

                try {
                    // The lock may not be held here, e.g. when lock() was interrupted or an error
                    // escaped while it was released, so a monitor-state failure is ignored.
                    unlock();
                } catch (IllegalMonitorStateException ignore) {
                }

                // Wake every thread waiting in a select wait with posted set, iterating a copy of
                // the list; each signal needs the session lock that created the condition.
                synchronized (udpSelectWaitList) {
                    for (select_wait_blk b : (LinkedList<select_wait_blk>) udpSelectWaitList.clone()) {
                        lock();

                        b.posted = true;
                        b.event.signal();

                        unlock();
                    }

                    udpSelectWaitList.clear();
                }

                if (eventWaitCount > 0) {
                    long averageActWaitTime = eventWaitCummulativeTimeActual / eventWaitCount;
                    long averageReqWaitTime = eventWaitCummulativeTimeRequested / eventWaitCount;

                    sessionLog.fine("Average event short wait times: count=" + eventWaitCount +
                            ", requested=" + averageReqWaitTime +
                            ", actual=" + averageActWaitTime);
                }

                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.THREAD_START_STOP, (short) 1, (short) -1,
                        (short) UdpTrace.THREAD_TYPES.UDP_THREAD.ordinal(), Thread.currentThread().getId(), 0, 0);

            }

        }

        /**
         * Asks the loop to stop at its next check; the selector wakeup makes a select in progress
         * return at once. reset joins the thread afterwards.
         */
        public void terminate() {
            terminating = true;
            readSelector.wakeup();
        }

        /**
         * Cuts the current select short so a new deadline, such as an immediate nextSendTime, is
         * acted on.
         */
        public void wakeup() {
            wakeup = true;
            readSelector.wakeup();
        }
    }

    /**
     * Fixed 32-bit set of connection ids stored in one int: _intcnt is ceiling division, (32 + 32
     * - 1) / 32 = 1 word, and SET(5) sets bit 5 of word 0.
     */
    class cnct_set {
        static final int _NCNCTBITS = 32;

        int _intcnt(int x, int y) {
            return (x + y - 1) / y;
        }

        int[] cncts_bits = new int[_intcnt(32, _NCNCTBITS)];

        void SET(int n) {
            cncts_bits[(n / _NCNCTBITS)] |= (1 << (n % _NCNCTBITS));
        }

        void CLR(int n) {
            cncts_bits[(n / _NCNCTBITS)] &= ~(1 << (n % _NCNCTBITS));
        }

        boolean ISSET(int n) {
            return ((cncts_bits[(n / _NCNCTBITS)] & (1 << (n % _NCNCTBITS))) != 0);
        }

        void ZERO() {
            Arrays.fill(cncts_bits, 0);
        }
    }

    /**
     * Registration for a thread waiting on session events; its condition belongs to the session
     * lock, so it is signalled with that lock held. posted is set when the session ends, in run's
     * cleanup or in abort, so the waiter can tell a real wake-up.
     */
    class select_wait_blk {
        Thread thread;
        Condition event;
        cnct_set rdMask;
        cnct_set wrMask;
        cnct_set shMask;
        boolean posted;

        public select_wait_blk() {
            thread = Thread.currentThread();
            event = lock.newCondition();
            rdMask = new cnct_set();
            wrMask = new cnct_set();
            shMask = new cnct_set();
            posted = false;
        }
    }

    /**
     * One received NAK queued for retransmission. lrpt_entries holds the peer's entries, with the
     * high bit set on the first of a range whose last sequence is the next entry; lrpt_idx and
     * lrpt_offset are the cursor get_next_lost_packet advances. Nodes are recycled through
     * freeLossReports.
     */
    private class loss_report {
        loss_report lrpt_next;
        int lrpt_idx;
        int lrpt_offset;
        long lrpt_time;
        int lrpt_count;
        int[] lrpt_entries;

        loss_report() {
            // 370 entries; 370 × 4 bytes equals MAX_PAYLOAD, 1480.
            lrpt_entries = new int[370];
        }
    }

    /**
     * Record of a NAK this side sent: its first and last lost sequence and its send time.
     * get_lost_packet_sequences keeps a FIFO list of them so a range is not NAKed again before a
     * round trip has passed.
     */
    private class nak_descriptor {
        nak_descriptor nakd_next;
        long nakd_sendTime;
        int nakd_firstSequence;
        int nakd_lastSequence;
    }

    /**
     * sri_flags bits: VALID until check_send_rate consumes the block, MEASUREMENT for a quickstart
     * burst, RATE_PROBE for a faster trial interval, SENDS_COMPLETE once the block's last packet
     * is sent.
     */
    protected static int SRI_ENTRY_VALID = 1;
    protected static int SRI_MEASUREMENT_ENTRY = 2;
    protected static int SRI_RATE_PROBE = 4;
    protected static int SRI_SENDS_COMPLETE = 8;
    /**
     * Reason the session failed or closed; connect, finishConnect and disconnect rethrow it to the
     * caller.
     */
    IOException lastError;
    /**
     * Peer address; with a relay set, the channel connects to relayAddress while remoteAddress
     * stays the logical peer written into CONNECT packets.
     */
    InetSocketAddress remoteAddress;
    InetSocketAddress relayAddress;
    /**
     * Preallocated transport packets, rewound and refilled for each send, so control traffic takes
     * no buffers from the pool.
     */
    private final DatagramBuffer ackPkt;
    private final DatagramBuffer ack2Pkt;
    private final DatagramBuffer nakPkt;
    private final DatagramBuffer cnctPkt;
    private final DatagramBuffer kpalvPkt;
    private final DatagramBuffer shtdnPkt;
    private final DatagramBuffer rstPkt;
    private final DatagramBuffer pmtuPkt;
    /**
     * Set once the heap headroom check fails; Buffers never grows again in this session
     * afterwards.
     */
    private boolean memoryCapReached;
    boolean relayedConnection;
    boolean sendEnableSignalled;
    /**
     * Set by reset and terminate while the session is being torn down.
     */
    boolean udpTerminating;
    /**
     * Gates process_transport_redirect; false from the constructor.
     */
    boolean allowCnctPortChange;
    /**
     * Indexed by local connection id from packet headers; slots are filled by find_free_connection
     * and the whole table is dropped by terminate.
     */
    UdpConnection[] connectionTable;
    int cnctScanStartIdx;
    Logger protocolLog;
    Logger connectionLog;
    /**
     * Index 0..2 into the rate tables above.
     */
    int udpAggressiveness;
    /**
     * Bandwidth limits in bytes per second, 0 meaning none; they set maxSendInterval and
     * minSendInterval.
     */
    long udpMinBandwidth;
    long udpMaxBandwidth;
    int tickleCounter;
    int tickleInterval;
    double tickleThreshold;
    int localUdpPortNumber;
    int localUdpPortRange;
    int protocolVersion;
    boolean negotiateMaxPayload;
    int recvBandwidth;
    /**
     * Control sequence of the next ACK, 0..65535; the peer's ACK2 echoes it so the round trip can
     * be timed.
     */
    int curr_ack_seq;
    /**
     * CONNECT attempt number; once it passes 6, send_transport_connect aborts with a timeout.
     */
    int curr_cnct_seq;
    /**
     * Ack sequence answered by the last ACK2; acks not ahead of it are dropped.
     */
    int last_ack_seq;
    long cpktBytesReceived;
    long cpktBytesSent;
    long cpktsResent;
    long cpktBytesResent;
    long cpktsLost;
    long cpktsRejectedDuplicate;
    long cpktsRejectedLeft;
    long cpktsRejectedRight;
    int transportPktsReceived;
    int transportPktsSent;
    int ackPktsReceived;
    int ackPktsSent;
    int ack2PktsReceived;
    int ack2PktsSent;
    int cnctPktsReceived;
    int cnctPktsSent;
    int nakPktsReceived;
    int nakPktsSent;
    int kpalvPktsReceived;
    int kpalvPktsSent;
    int shtdnPktsReceived;
    int shtdnPktsSent;
    int rstPktsReceived;
    int rstPktsSent;
    int pmtuPktsReceived;
    int pmtuPktsSent;
    int pmtuBytesTransferred;
    long pmtuStartTime;
    long pmtuEndTime;
    int pmtuSequence;
    int pmtuMaxSequence;
    /**
     * Advertised receive window in packets, kept within 32..99999.
     */
    int recvWindowSize;
    /**
     * Packets queued for the application; atomic so it can change without the session lock.
     */
    AtomicInteger recvCpktQueueCount;
    int recvWindowHighWaterMark;
    int recvMissingCount;
    /**
     * Send window full; cleared by an ack that releases packets or enlarges the window.
     */
    boolean sendStalled;
    /**
     * Set while a quickstart measurement waits for its acks; new data is held back until
     * check_send_rate clears it.
     */
    boolean sendsPaused;
    /**
     * Set when everything received has been acked; the next data packet restores the 10 ms ack
     * timer.
     */
    boolean recvStalled;
    /**
     * Peer flagged its receive side full; the sender then waits instead of resending to provoke an
     * ack.
     */
    boolean remoteRecvStalled;
    int recvQueueFilledCount;
    /**
     * Circular receive window of MAX_FLOW_WIN_SIZE slots; slot recvWindowLeftIndex holds sequence
     * recvWindowLeftSeq, and a null slot is a packet not yet received.
     */
    DatagramBuffer[] recvWindow;
    int recvWindowArraySize;
    int recvWindowLeftIndex;
    int recvWindowLeftSeq;
    int recvWindowCount;
    int recvInitialSeq;
    /**
     * Highest sequence received so far, compared modulo 2^30.
     */
    int recvCurrentSeq;
    int lastAckSentSeq;
    int lastAckRecvdSeq;
    int lastAckRecvdSeqCount;
    int lastAckAcknowlegedSeq;
    /**
     * Peer's next send sequence from its last ACK2.
     */
    int nextSenderSeq;
    /**
     * Packets waiting to be sent, guarded by its own monitor so enqueuing does not need the
     * session lock.
     */
    LinkedList<DatagramBuffer> sendCpktQueue;
    boolean sendQueueWasEmptied;
    /**
     * A retransmission that hit a full socket; get_next_lost_packet returns it before anything
     * else.
     */
    DatagramBuffer blockedResendPacket;
    boolean quickstartRecvRateMeasurement;
    int quickstartStartWindowIdx;
    int quickstartEndWindowIdx;
    int quickstartBurstSize;
    int udpNegotiatedFlowWindowSize;
    /**
     * Peer-advertised window; udp_send_check stops new data when unackedPktCount reaches it.
     */
    int sendWindowSize;
    int sendWindowHighWaterMark;
    int sendWindowFilledCount;
    long sendStalledStartTime;
    long sendWindowStalledTime;
    /**
     * Packets in the send window not yet released by an ack.
     */
    int unackedPktCount;
    long cpktsAcked;
    long cpktsAckedStats;
    long cpktBytesAcked;
    long cpktBytesAckedStats;
    long cpktsFromApplication;
    long cpktsToApplication;
    /**
     * Circular store of sent, unacked packets by sequence, mirroring recvWindow; slots are cleared
     * and their buffers returned to the pool as acks arrive.
     */
    DatagramBuffer[] sendWindow;
    int sendWindowArraySize;
    int sendWindowLeftIndex;
    int sendWindowLeftSeq;
    int sendInitialSeq;
    int sendCurrentSeq;
    /**
     * Microseconds of recent arrivals that NAKs hold back from, scaled by packets per 10 ms ack
     * interval.
     */
    long nakDelay;
    int pktsInLastAckInterval;
    int lastAckRecvSeq;
    loss_report lossReportList;
    loss_report lossReportListEnd;
    loss_report freeLossReports;
    nak_descriptor nakDescriptorList;
    nak_descriptor nakDescriptorListEnd;
    nak_descriptor freeNakDescriptors;
    /**
     * Deadline for the peer's next ack; when it passes with packets unacked, the newest one is
     * resent.
     */
    long nextAckExpTime;
    /**
     * Earliest time a send may start after the queue ran empty; 0 when none applies.
     */
    long resumeSendTime;
    /**
     * Pacing bounds: sendInterval is kept between minSendInterval and this.
     */
    long maxSendInterval;
    long minSendInterval;
    long bestSustainedInterval;
    long minProbedInterval;
    long reportInterval;
    int runningReportIntervals;
    long nextRecvReportTime;
    long lastRecvReportTime;
    long lastRecvPktCount;
    long lastRecvAppCount;
    int lastRecvQueueFilledCount;
    long nextSendReportTime;
    long lastSendReportTime;
    long lastSendPktCount;
    long lastResendPktCount;
    long lastSendAppCount;
    long lastSendsStalledTime;
    int lastSendsStalledCount;
    int runningIdx;
    double[] runningRate;
    double[] runningApplRate;
    double[] runningLossRate;
    /**
     * Current microseconds between data packets.
     */
    long sendInterval;
    /**
     * SHUTDOWN transmissions left before the close times out.
     */
    int shutdownAttemptCount;
    /**
     * Raw handshake RTT, unclamped, sent in handshake acks and used by the server's PMTU rate
     * estimate.
     */
    int connectRoundTripTime;
    /**
     * Smallest clamped RTT seen since the last reset of the averages.
     */
    int baseRoundTripTime;
    /**
     * Long-term RTT average from compute_moving_averages.
     */
    int averageRoundTripTime;
    int shortRoundTripTimeCounter;
    int shortRoundTripTimeAccumulator;
    int longRoundTripTimeCounter;
    int longRoundTripTimeAccumulator;
    long packetsSentBaseline;
    int packetsSentCounter;
    long packetsSentAverage;
    long packetsReceivedBaseline;
    int packetsReceivedCounter;
    long packetsReceivedAverage;
    int remoteReceiveRate;
    long packetsAckedBaseline;
    long packetsLostBaseline;
    /**
     * Start of the current receive-rate measurement; 0 means none has started.
     */
    long recvRateBaseTime;
    long recvRateBaseCpktCount;
    long lastCpktRecvTime;
    /**
     * Measured receive rate in packets per second, advertised in acks.
     */
    int recvRate;
    /**
     * Ring of the last 10 capture-block loss rates.
     */
    double[] runningIntervalLossRate;
    int runningIntervalLossCount;
    /**
     * Ring of 1000 send capture blocks; sri_array_idx is the block being filled and
     * sri_last_acked_idx the oldest not yet evaluated.
     */
    protected send_rate_info[] sri_array;
    int sri_array_idx;
    int sri_array_size;
    int sri_last_acked_idx;
    /**
     * Capture blocks to skip before probing again.
     */
    int probeSupressCount;
    int sendRateCaptureInterval;
    /**
     * Set when a probe block starts and cleared when it is evaluated, so only one probe is
     * outstanding.
     */
    boolean probesPaused;
    int probeInterval;
    /**
     * False until a quickstart measurement finishes; recompute_send_interval_limits clears it
     * again.
     */
    boolean bandwidthMeasured;
    /**
     * Percent override of packetLossTolerance; 0 uses the table.
     */
    int pktLossTolerance;
    long cummulativeRtt;
    int rttCount;
    int receiverRoundTripTime;
    /**
     * Preallocated RTT timestamp entries, indexed by control sequence modulo rtt_info_array_size.
     */
    rtt_info[] rtt_info_array;
    int rtt_info_array_idx;
    int rtt_info_array_size;
    /**
     * Session label used in log lines.
     */
    String id;

    /**
     * One capture block: the packets sent at sri_send_interval from sri_first_sequence, the
     * resends, losses and stalls during it, and the bandwidth the peer reported in acks for it.
     * check_send_rate compares these to choose the next interval.
     */
    protected class send_rate_info {
            long sri_start_time;
            long sri_capture_time;
            long sri_send_interval;
            int sri_flags;
        int sri_first_sequence;
        int sri_last_sequence;

        int sri_pkts_resent_count;
        int sri_pkts_send_count;
        int sri_pkts_lost_count;
        int sri_pkts_remaining;
        int sri_stalled_count;
        int sri_recv_bandwidth_counter;
        int sri_recv_bandwidth_accumulator;

        public void reset() {
                sri_start_time = 0;
                sri_capture_time = 0;
                sri_send_interval = 0;
                sri_flags = 0;
                sri_first_sequence = 0;
                sri_last_sequence = 0;

                sri_pkts_resent_count = 0;
                sri_pkts_send_count = 0;
                sri_pkts_lost_count = 0;
                sri_pkts_remaining = 0;
                sri_stalled_count = 0;
                sri_recv_bandwidth_counter = 0;
                sri_recv_bandwidth_accumulator = 0;
        }
    }

    /**
     * Events capture_send_rate_info records against the current block.
     */
    enum SEND_RATE_INFO_TYPES {
        PACKET_SENT,
        PACKET_RESENT,
        SENDS_STALLED
    }

    enum RATE_PARAMETER_TYPES {
        AGGRESSIVENESS,
        CEILING,
        FLOOR,
        BURST_QUANTUM_MS,
        LOSS_TOLERANCE
    }

    /**
     * Timestamp of a sent ACK or CONNECT keyed by its control sequence; entry_valid stays true
     * until the reply that completes the RTT sample clears it.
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

    /**
     * Pool of DatagramBuffer objects shared by the reader and the send path. It grows in batches
     * of 1000 while at least 16 MB of heap headroom remains and stops for good once that check
     * fails; in and out count returns and takes.
     */
    class Buffers {
        private int totalCount = 0;
        private int in = 0;
        private int out = 0;
        private final static int reservedFreeMemory = 16 * 1048576;
        private final Queue<DatagramBuffer> freeDgbs = new LinkedList<DatagramBuffer>();

        public int expandFreeList(int size) {
            int i = 0;
            // Headroom is the heap not yet used: maxMemory - totalMemory + freeMemory.
            long memory = (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory());

            // Don't bother to allocate more if we already hit the limit
            if (!memoryCapReached && (totalCount < MAX_DGB_ALLOCATIONS)) {
                try {
                    for (; i < size; i++) {
                        // Checked per buffer so a large batch stops before eating into the
                        // reserve.
                        memory = (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory());
                        if (memory < reservedFreeMemory) {
                            // Thrown locally so the headroom limit leaves the loop through the
                            // same handler as a real allocation failure.
                            throw new OutOfMemoryError();
                        }

                        DatagramBuffer b = new DatagramBuffer(UdpSession.this);
                        freeDgbs.offer(b);
                        totalCount++;
                    }          // end for
                    if ( connectionLog.isLoggable(Level.FINE)) {
                        sessionLog.info(" Allocated " + size + " datagram buffers for a total of " + totalCount 
                                               + ". Send queue max: " + sendQueueSize + ", receive queue max: " + recvQueueSize 
                                               + ", Send queue length: " + sendCpktQueueCount 
                                               + ", Unacked count: " + unackedPktCount);
                    }
                }       // end try
                catch (OutOfMemoryError e) {
                    // Stops all later growth for this session; buffers already allocated stay in
                    // use.
                    memoryCapReached = true;
                    sessionLog.info("Memory cap reached at " + totalCount + " datagram buffers, " + "current free count=" + freeDgbs.size() 
                                           + " memory " + memory);
                }    
            }
            // Number actually added, less than size when the cap was hit.
            return i;
        }

        /**
         * Seeds the pool with up to 1000 buffers.
         */
        public Buffers() throws UdpBaseException {
            expandFreeList(1000);
        }

        /**
         * Returns a free buffer, growing the pool when it is empty; returns null once the memory
         * cap prevents growth.
         */
        public DatagramBuffer take() throws UdpBaseException {
            DatagramBuffer dgb = null;
            synchronized (this) {
                if ((dgb = freeDgbs.poll()) == null) {
                    expandFreeList(1000);
                    dgb = freeDgbs.poll();
                }
            }

            out++;
            return dgb;
        }

        /**
         * Takes count buffers under one monitor hold, growing the pool as needed; an
         * OutOfMemoryError while creating the result list puts the buffer back, marks the cap and
         * returns the list as it stands.
         */
        public Queue<DatagramBuffer> take(int count) throws UdpBaseException {
            Queue<DatagramBuffer> allocList = null;

            synchronized (this) {
                for (int i = 0; i < count; i++) {
                    DatagramBuffer dgb;

                    if ((dgb = freeDgbs.poll()) == null) {
                        expandFreeList(1000);
                        dgb = freeDgbs.poll();
                    }

                    if (allocList == null) {
                        try {
                            allocList = new LinkedList<DatagramBuffer>();
                            allocList.offer(dgb);
                            out++;
                        } catch (OutOfMemoryError e) {
                            memoryCapReached = true;
                            freeDgbs.offer(dgb);
                            sessionLog.info("Memory cap reached at " + count + " datagram buffers, " + "current free count="
                                                   + freeDgbs.size());
                            return allocList;
                        }
                    } else {
                        allocList.offer(dgb);
                        out++;
                    }
                }               // end for
            }

            return allocList;
        }

        /**
         * Resets the buffer before returning it, so the next taker starts from an empty buffer.
         */
        public void putback(DatagramBuffer dgb) {
            dgb.reset();

            synchronized (this) {
                freeDgbs.offer(dgb);
                in++;
            }
        }

        /**
         * Empties the given queue into the pool, resetting each buffer.
         */
        public void putback(Queue<DatagramBuffer> dgbList) {
            synchronized (this) {
                DatagramBuffer dgb;

                while ((dgb = dgbList.poll()) != null) {
                    dgb.reset();
                    freeDgbs.offer(dgb);
                    in++;
                }
            }
        }

        public int getCount() {
            return totalCount;
        }

        /*
         * Clears the list of free buffers
         */
        public void drain() {
            DatagramBuffer dgb;

            synchronized (this) {
                while (freeDgbs.size() > 0) {
                    dgb = freeDgbs.poll();
                    if (dgb == null) {
                        break;
                    } else {
                        // Only free buffers are released; buffers still held in windows or queues
                        // are untouched.
                        dgb.release();
                    }
                }
            }
        }
    }

    /**
     * Clamps the advertised receive window to 32..99999 and tracks its high-water mark; the
     * clamped RTT is computed only for the trace record.
     */
    protected void setRecvWindowSize(int size, short changeTypeCode) {
        int roundTripTime;

        if ((roundTripTime = baseRoundTripTime) < MIN_ROUND_TRIP_TIME)
            roundTripTime = MIN_ROUND_TRIP_TIME;

        recvWindowSize = size;
        if (size >= MAX_FLOW_WIN_SIZE) {
            // Sizes at or above MAX_FLOW_WIN_SIZE become 99999, one below the 100000-slot window
            // arrays.
            recvWindowSize = 99999;
        } else if (recvWindowSize < MIN_FLOW_WIN_SIZE) {
            recvWindowSize = MIN_FLOW_WIN_SIZE;
        }

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.NEW_WINDOW_SIZE, changeTypeCode, (short) -1, (short) 0, recvWindowSize,
                      roundTripTime, recvRate);
        if (recvWindowSize > recvWindowHighWaterMark) {
            recvWindowHighWaterMark = recvWindowSize;
        }
    }

    /**
     * Same clamping for the peer's window, but it acts and traces only when the size actually
     * changes.
     */
    protected void setSendWindowSize(int size, short changeTypeCode) {
        if (size != sendWindowSize) {
            sendWindowSize = size;
            if (size >= MAX_FLOW_WIN_SIZE) {
                sendWindowSize = 99999;
            } else if (sendWindowSize < MIN_FLOW_WIN_SIZE) {
                sendWindowSize = MIN_FLOW_WIN_SIZE;
            }

            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.NEW_WINDOW_SIZE, changeTypeCode, (short) -1, (short) 1, 0L, sendWindowSize, 0);

            if (sendWindowSize > sendWindowHighWaterMark) {
                sendWindowHighWaterMark = sendWindowSize;
            }
        }
    }

    /**
     * Listeners receive an "exception" property change when abort ends an active session.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * Builds an idle session with no socket: counters and windows are zeroed, control packets and
     * the buffer pool are created, and the ack and send timers are set 3 s ahead. connect supplies
     * the channel and starts the thread.
     */
    UdpSession(int maxConnections, String logInstance, String id, int traceMask) throws UdpBaseException {
        this.id = id;
        // Fair lock: waiters acquire it in arrival order, so a caller waiting for it is not
        // starved by the I/O thread retaking it after each wait.
        this.lock = new ReentrantLock(true);
        this.event = lock.newCondition();
        this.lastError = null;
        this.remoteAddress = null;
        this.socket = null;
        this.channel = null;
        this.relayedConnection = false;
        this.allowCnctPortChange = false;
        this.sendEnableSignalled = false;
        this.state = State.IDLE;
        this.udpTerminating = false;
        this.useLockSupport = false;
        this.connectionTable = new UdpConnection[maxConnections];
        this.cnctScanStartIdx = 0;
        this.traceCtx = new UdpTrace(traceMask, TRACE_BUFFER_SIZE);

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRACE_INITIALIZED, (short) -1, (short) -1, (short) -1, traceMask, 0, 0);

        this.udpThread = null;

        // The instance name checked here routes all three logs through the wrapper; any other
        // value selects package loggers suffixed .session, .protocol and .connection.
        if ("DCLogger".equals(logInstance)) {
            Logger dcLoggerWrapper = new DCLoggerWrapper();
            this.sessionLog = dcLoggerWrapper;
            this.protocolLog = dcLoggerWrapper;
            this.connectionLog = dcLoggerWrapper;
        } else {
            String logBase = "com.talveno.interactivetransfer.engine";

            this.sessionLog = Logger.getLogger(logBase + logInstance + ".session");
            this.protocolLog = Logger.getLogger(logBase + logInstance + ".protocol");
            this.connectionLog = Logger.getLogger(logBase + logInstance + ".connection");
        }

        this.usTimer = MicrosecondTimer.getInstance();

        this.udpAggressiveness = 1;
        this.protocolVersion = 0;
        this.payloadSize = INITIAL_PAYLOAD;
        this.requestedPayloadSize = INITIAL_PAYLOAD;
        this.recvBandwidth = 0;
        this.sendInterval = INITIAL_SEND_INTERVAL;
        this.tickleInterval = DEF_TICKLE_INTERVAL;
        this.tickleThreshold = DEF_TICKLE_THRESHOLD;

        // This side starts by asking to negotiate payload size; process_transport_connect turns
        // this off if the peer does not.
        this.negotiateMaxPayload = true;
        this.quickstartRecvRateMeasurement = false;
        this.ackInterval = 10000L;
        this.quickstartBurstSize = QUICKSTART_BURST;
        this.ackPkt = new DatagramBuffer(this, TransportType.ACK);
        this.ack2Pkt = new DatagramBuffer(this, TransportType.ACK2);
        this.nakPkt = new DatagramBuffer(this, TransportType.NAK);
        this.cnctPkt = new DatagramBuffer(this, TransportType.CONNECT);
        this.kpalvPkt = new DatagramBuffer(this, TransportType.KEEPALIVE);
        this.shtdnPkt = new DatagramBuffer(this, TransportType.SHUTDOWN);
        this.rstPkt = new DatagramBuffer(this, TransportType.RESET);
        this.pmtuPkt = new DatagramBuffer(this, TransportType.PMTU);
        this.memoryCapReached = false;

        // Transport connection counters
        this.curr_ack_seq = 0;
        this.curr_cnct_seq = 0;
        this.last_ack_seq = 0;

        this.cpktsReceived = 0;
        this.cpktsSent = 0;
        this.cpktsResent = 0;
        this.cpktsRejectedDuplicate = 0;
        this.cpktsRejectedLeft = 0;
        this.cpktsRejectedRight = 0;
        this.cpktBytesReceived = 0;
        this.cpktBytesSent = 0;
        this.cpktBytesResent = 0;
        this.cpktsAcked = 0;
        this.cpktsAckedStats = 0;
        this.cpktBytesAcked = 0;
        this.cpktBytesAckedStats = 0;

        this.transportPktsReceived = 0;
        this.transportPktsSent = 0;
        this.ackPktsReceived = 0;
        this.ackPktsSent = 0;
        this.ack2PktsReceived = 0;
        this.ack2PktsSent = 0;
        this.cnctPktsReceived = 0;
        this.cnctPktsSent = 0;
        this.nakPktsReceived = 0;
        this.nakPktsSent = 0;
        this.kpalvPktsReceived = 0;
        this.kpalvPktsSent = 0;
        this.shtdnPktsReceived = 0;
        this.shtdnPktsSent = 0;
        this.rstPktsReceived = 0;
        this.rstPktsSent = 0;

        this.udpSelectWaitList = new LinkedList<select_wait_blk>();
        this.recvWindowHighWaterMark = 0;
        this.sendStalled = false;

        // Both windows are allocated at full size once; sessions only move indices over them.
        this.recvWindow = new DatagramBuffer[MAX_FLOW_WIN_SIZE];
        this.recvWindowArraySize = MAX_FLOW_WIN_SIZE;
        this.recvWindowLeftIndex = 0;
        this.recvWindowLeftSeq = 0;
        this.recvInitialSeq = 0;
        this.recvCurrentSeq = 0;
        this.lastAckSentSeq = 0;
        this.lastAckRecvdSeq = 0;
        this.lastAckAcknowlegedSeq = 0;
        this.nextSenderSeq = 0;

        this.recvCpktQueueCount = new AtomicInteger();
        this.recvCpktQueueCount.set(0);

        this.minSendInterval = MIN_SEND_INTERVAL;
        this.maxSendInterval = MAX_SEND_INTERVAL;
        this.udpNegotiatedFlowWindowSize = 0;
        this.sendWindowFilledCount = 0;
        this.unackedPktCount = 0;
        this.burstQuantum = DEF_BURST_QUANTUM;



        this.sendWindow = new DatagramBuffer[MAX_FLOW_WIN_SIZE];
        this.sendWindowArraySize = MAX_FLOW_WIN_SIZE;
        this.sendWindowLeftIndex = 0;
        this.sendWindowLeftSeq = 0;
        this.sendInitialSeq = 0;
        this.sendCurrentSeq = 0;
        this.buffers = new Buffers();

        this.sendWindowSize = 0;
        this.recvWindowSize = 0;

        this.sendCpktQueue = new LinkedList<DatagramBuffer>();
        this.sendCpktQueueCount = 0;
        this.blockedResendPacket = null;


        this.lossReportList = null;
        this.lossReportListEnd = null;

        // First ack and send deadlines 3 s out; connect pulls nextSendTime to now.
        this.nextAckTime = usTimer.get() + 3000000L;
        this.nextAckExpTime = this.nextAckTime;
        this.nextSendTime = this.nextAckTime;
        this.resumeSendTime = 0;

                                                //10 milliseconds default
        this.nakDelay = DEFAULT_NAK_DELAY;
        this.reportInterval = DEFAULT_REPORT_INTERVAL;
        this.runningReportIntervals = DEFAULT_RUNNING_INTERVALS;

        this.lastSendReportTime = usTimer.get();
        this.nextSendReportTime = this.lastSendReportTime + this.reportInterval;
        this.lastSendPktCount = 0;
        this.lastSendsStalledTime = 0;
        this.lastSendsStalledCount = 0;

        this.lastRecvReportTime =  usTimer.get();
        this.nextRecvReportTime = this.lastRecvReportTime + this.reportInterval;
        this.lastRecvPktCount = 0;
        this.lastRecvQueueFilledCount = 0;
        this.recvQueueFilledCount = 0;

        this.runningIdx = 0;
        this.runningRate = new double[this.runningReportIntervals];
        this.runningApplRate = new double[this.runningReportIntervals];
        this.runningLossRate = new double[this.runningReportIntervals];


        this.runningIntervalLossRate = new double[10];
        this.runningIntervalLossCount = 0;

        this.ackInterval = 10000L;

        if (udpMaxBandwidth > 0) {
            this.sendInterval = 1000000 / udpMaxBandwidth;
        }

        this.shutdownAttemptCount = 0;

        this.baseRoundTripTime = 0;
        this.averageRoundTripTime = 20000;
        this.cummulativeRtt = 0;
        this.rttCount = 0;

        // Entries are created up front and reused, so RTT bookkeeping allocates nothing per ack.
        this.rtt_info_array = new rtt_info[RTT_INFO_ARRAY_SIZE];
        this.rtt_info_array_idx = 0;
        this.rtt_info_array_size = RTT_INFO_ARRAY_SIZE;
        for (int i=0; i<rtt_info_array.length;i++) {
            rtt_info_array[i] = new rtt_info();
        }

        // Same for the 1000 send-rate blocks; the first starts at the initial interval.
        this.sri_array = new send_rate_info[1000];
        this.sri_array_idx = 0;
        this.sri_array_size = 1000;
        for (int i=0; i<sri_array.length;i++) {
            sri_array[i] = new send_rate_info();
        }
        this.sri_array[0].sri_send_interval = this.sendInterval;
    }

    void increment_recv_queue_count() {
        recvCpktQueueCount.incrementAndGet();
    }

    void decrement_recv_queue_count() {
        recvCpktQueueCount.decrementAndGet();
    }

    void decrement_recv_queue_count(int count) {
        recvCpktQueueCount.addAndGet(-count);
    }

    /**
     * Queues one packet for transmission. If the queue was empty and the session can send, the
     * next send is set to now or resumeSendTime, whichever is later, and the thread is woken:
     * resumeSendTime 1250 with now 1100 holds the first send until 1250 to keep pacing.
     */
    void dgb_enqueue (DatagramBuffer dgb) {

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DGB_ENQUEUED_SEND,
                           (short)ConnectionPacket.src_id(dgb),
                           (short)ConnectionPacket.tgt_id(dgb),
                           (short)ConnectionPacket.type(dgb),
                           dgb.getBufferId(),
                           dgb.length(), 0);

        // State and timers are touched here under the queue monitor only, not the session lock.
        synchronized (sendCpktQueue) {
            boolean kickSender = false;

            if (sendCpktQueue.isEmpty()) {
                kickSender = true;
            }

            sendCpktQueue.offer(dgb);
            sendCpktQueueCount++;

            // Only DATA packets count as application traffic in the send statistics.
            if (dgb.packetType() == PacketType.DATA) {
                cpktsFromApplication++;
            }

            // During a measurement pause the thread is not woken; check_send_rate resumes sending
            // itself.
            if ( !sendsPaused) {
                if ((state == State.CONNECTED) || (state == State.CLOSE_PENDING)) {
                    if (kickSender) {
                        long currTime = usTimer.get();
                        if (currTime > resumeSendTime) {
                            nextSendTime = currTime;
                        }
                        else {
                            nextSendTime = resumeSendTime;
                        }
                        resumeSendTime = 0;
                        enable_udp_send_without_send_time_change();
                    }
                }
            }
        }
    }

    /**
     * Batch form of the single-packet enqueue; whether to wake the sender is decided from the
     * queue state before the batch is added.
     */
    void dgb_enqueue(Queue<DatagramBuffer> dgbList) {

        if (dgbList.size() > 0) {
            synchronized (sendCpktQueue) {
                boolean kickSender = false;
                DatagramBuffer dgb;

                if (sendCpktQueue.isEmpty()) {
                    kickSender = true;
                }

                while ((dgb = dgbList.poll()) != null) {

                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DGB_ENQUEUED_SEND,
                            (short)ConnectionPacket.src_id(dgb),
                            (short)ConnectionPacket.tgt_id(dgb),
                            (short)ConnectionPacket.type(dgb),
                            dgb.getBufferId(),
                            dgb.length(), 0);

                    if (dgb.packetType() == PacketType.DATA) {
                        cpktsFromApplication++;
                    }

                    sendCpktQueue.offer(dgb);
                    sendCpktQueueCount++;
                }

                if ( ! sendsPaused) {
                    if ((state == State.CONNECTED) || (state == State.CLOSE_PENDING)) {
                        if (kickSender) {
                            long currTime = usTimer.get();
                            if (currTime > resumeSendTime) {
                                nextSendTime = currTime;
                            }
                            else {
                                nextSendTime = resumeSendTime;
                            }
                            resumeSendTime = 0;
                            enable_udp_send_without_send_time_change();
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the head packet and keeps sendCpktQueueCount in step; null when the queue is empty.
     */
    DatagramBuffer dgb_pop() {

        DatagramBuffer dgb = null;

        synchronized (sendCpktQueue) {

            dgb = sendCpktQueue.poll();

            if (dgb != null) {
                sendCpktQueueCount--;
            }
        }

        return (dgb);
    }

    /**
     * Returns an unsent packet to the head so it keeps its place; a MEASUREMENT packet goes back
     * to the pool instead of being retried.
     */
    void dgb_push(DatagramBuffer dgb) {

        synchronized (sendCpktQueue) {
            if (ConnectionPacket.type(dgb) == PacketType.MEASUREMENT.code()) {
                buffers.putback(dgb);
            }
            else {
                sendCpktQueue.addFirst(dgb);
                sendCpktQueueCount++;
            }
        }
    }

    /**
     * Writes one packet and maps the outcome to a code: bytes written on success, 0 when the
     * socket buffer is full, -1 after the session was aborted. Callers treat 0 or less as not
     * sent.
     */
    int send_data_pkt(DatagramBuffer dgb) {

        int writeLen = 0;

        try {
            writeLen = dgb.write(channel);
            tracedSocketFull = false;
        }
        catch (WouldBlockException e) {
            // Trace a full socket once until a write succeeds again.
            if (!tracedSocketFull) {
                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.UDP_SOCKET_FULL, (short) -1, (short) -1, (short) 0, 0L, 0, 0);
                tracedSocketFull = true;
            }
            writeLen = 0;
        }
        catch (PacketResentCountExceededException e) {
            // The buffer's retransmission limit was exceeded; the session aborts.
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.PACKET_RETRANSMISSION_COUNT_EXCEEDED, (short) -1, (short) -1, (short) 0, 0L, ConnectionPacket.sequence(dgb), 0);
            sessionLog.severe("Retransmisstion count exceeded for packet sequence " + ConnectionPacket.sequence(dgb));

            abort(e);

            writeLen = -1;
        }
        catch (IOException e) {
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.UDP_SOCKET_WRITE_ERROR, (short) -1, (short) -1, (short)ConnectionPacket.type(dgb), 0L, 0, 0);
            sessionLog.severe("Socket send error: " + e.getMessage());

            abort(e);
            writeLen = -1;
        }
        return writeLen;
    }

    /**
     * Runs one send burst for the current state. Before CONNECTED it drives the handshake or PMTU
     * exchange with one packet; in the connected and closing states it resends lost packets first,
     * then new ones, until the burst budget, window or queue runs out, advancing nextSendTime by
     * the interval per packet. It also runs the close sequence and returns the number of packets
     * sent.
     */
    int udp_send_check() throws IOException, UdpBaseException {

        UdpConnection cnp = null;
        DatagramBuffer dgbp;
        long currTime;
        send_rate_info srip = sri_array[sri_array_idx];
        int actualSentCount = 0;
        boolean cpktSent;
        // Ack deadline allowance: the peer's reported RTT plus 20 ms, raised to sendInterval when
        // that is longer.
        long maxAckExpDelay = receiverRoundTripTime + 20000L;

        long dataPktsSent = 0;
        long burstCount;

        // A measurement block sends all its remaining packets in one burst; otherwise the burst is
        // burstQuantum / interval + 1, e.g. 2000 / 250 + 1 = 9 packets, or a single packet when
        // bursting is off.
        if ((srip.sri_flags & SRI_MEASUREMENT_ENTRY) != 0) {
            burstCount = srip.sri_pkts_remaining;
        }
        else if (burstQuantum == 0) {
            burstCount = 1;
        }
        else {
            // Send as many packets as fit into the burst quantum at the current send interval.
            burstCount = (burstQuantum / srip.sri_send_interval) + 1;
        }

        if (sendInterval > maxAckExpDelay) {
            maxAckExpDelay = sendInterval;
        }

        long burstStartTime = usTimer.get();

        while (burstCount > 0 ) {
            currTime = usTimer.get();

            // Optional throttle: while packets per millisecond so far exceed twice the target of
            // 1000 / sendInterval, yield, and also sleep when over ten times; at 250 us the target
            // is 4, so 10 packets in 1000 us would be held back.
            if (useInterpacketDelay) {
                long elapsedUs = currTime - burstStartTime;

                if (actualSentCount > 0 && elapsedUs > 0) {
                        long packetsSentPerMilliSecond = (actualSentCount * 1000)/elapsedUs;
                        long packetsWantedPerMilliSecond = 1000/sendInterval;

                        while (packetsSentPerMilliSecond > (2 * packetsWantedPerMilliSecond)) {
                            if (packetsSentPerMilliSecond > (10 * packetsWantedPerMilliSecond)) {
                                try {
                                    Thread.sleep(0, 100);
                                } catch (InterruptedException e) {
                                    // Ignored
                                }
                            }
                            Thread.yield();

                            currTime = usTimer.get();
                            elapsedUs = currTime - burstStartTime;
                            packetsSentPerMilliSecond = (actualSentCount * 1000)/elapsedUs;
                        }
                    }
                }

            switch (state) {

                // Nothing to send in these states; check again in 3 s.
                case IDLE:
                case ACCEPTING:
                case CLOSE_WAIT:
                case TERMINATING:
                    nextSendTime = currTime + 3000000L;
                    burstCount = 0;
                    break;

                // CONNECT retransmission; send_transport_connect sets the next 3 s deadline.
                case CONNECTING:
                    send_transport_connect();
                    actualSentCount++;
                    burstCount = 0;
                    break;

                case ACCEPT_CMPLT_WAIT:
                    send_transport_connect();
                    actualSentCount++;
                    burstCount = 0;
                    break;

                // The client repeats its handshake ack when the ack timer is due, until data or an
                // ACK2 arrives.
                case CONNECT_CMPLT_WAIT:
                    if ((nextAckTime - currTime) <= 0) {
                        send_transport_ack();
                    }
                    burstCount = 0;
                    break;

                case PMTU_DETERMINATION_SERVER:
                    //***********************************************************************************
                    // From the time spent receiving the client's pmtu packets, less the round trip
                    // time, derive the session recvRate that sets how fast packets are sent to the
                    // client.
                    //************************************************************************************

                    long elapsedTime;
                    // RTT less 10 ms, floored at 0, is taken off the measured probe span.
                    int rtt = (int)(connectRoundTripTime - 10000L);

                    if (rtt < 0) {
                        rtt = 0;
                    }

                    // Rate in packets of payloadSize + 8 bytes: 52800 bytes over 50000 us is
                    // 1,056,000 B/s, which at payload 1024 (1032 on the wire) rounds up to 1024
                    // packets per second.
                    elapsedTime = pmtuEndTime - pmtuStartTime - rtt;

                    double speedBytesPerSec = (pmtuBytesTransferred*1000000.0)/elapsedTime;

                    recvRate = (int)Math.ceil(speedBytesPerSec/(payloadSize + 8));

                    // sendInterval is ceil(1e6 / recvRate), floored at 250 us with recvRate
                    // recomputed to match, i.e. 4000 packets per second.
                    sendInterval = (long)Math.ceil(1000000.0/recvRate);

                    if (sendInterval < 250) {
                        sendInterval = 250;
                        recvRate = (int)Math.ceil(1000000.0/sendInterval);
                    }

                    recompute_send_interval_limits();

                    // Flag 4 gives the client the result, carrying the chosen payloadSize.
                    send_transport_pmtu(4, pmtuSequence++, payloadSize);

                    //***********************************************************************************
                    // Give the client some time to process the PMTU results before the server times
                    // out its own PMTU processing.
                    //***********************************************************************************

                    nextSendTime = currTime + baseRoundTripTime + 200000L;
                    // The ack timer moves with it so nothing else is due during the wait.
                    nextAckTime = nextSendTime;
                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.ACK_TIMER_SET, (short) -1, (short) -1, (short) -1, nextAckTime - currTime, 0, 0);

                    burstCount = 0;
                    break;

                case PMTU_DETERMINATION_CLIENT:
                case PMTU_RESULT_WAIT_CLIENT:
                    // The client repeats its done packet every RTT + 200 ms until the server's ack
                    // arrives.
                    send_transport_pmtu(4, pmtuSequence++, payloadSize);
                    nextSendTime = currTime + baseRoundTripTime + 200000L;
                    burstCount = 0;
                    break;

                case CONNECTED:
                case CLOSE_PENDING:
                case CLOSING:

                    /**************************************************************************
                    Resend lost packets before sending new ones.
                    **************************************************************************/

                   if ((dgbp = get_next_lost_packet()) != null) {

                       int seqNum = ConnectionPacket.sequence(dgbp);

                       // A resend that cannot be written is parked in blockedResendPacket and the
                       // burst ends; get_next_lost_packet hands it back first next time.
                       if (send_data_pkt(dgbp) <= 0) {
                           blockedResendPacket = dgbp;
                           burstCount = 0;
                       }
                       else {
                           traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.CPKT_RESENT,
                                              (short)ConnectionPacket.src_id(dgbp),
                                              (short)ConnectionPacket.tgt_id(dgbp),
                                              (short)ConnectionPacket.type(dgbp),
                                              ConnectionPacket.sequence(dgbp),
                                              dgbp.length(), 0);

                           cpktsResent++;
                           cpktBytesResent += dgbp.length();
                           // A loss is charged to the block that originally sent this sequence,
                           // and a resend to the current block.
                           update_send_rate_loss_info(seqNum);
                           srip = capture_send_rate_info(SEND_RATE_INFO_TYPES.PACKET_RESENT, seqNum);

                           burstCount--;
                           actualSentCount++;
                           dataPktsSent++;
                           nextSendTime += srip.sri_send_interval;
                           nextAckExpTime = currTime + (long) maxAckExpDelay;
                       }
                       // Loop again so further lost packets go out before new data.
                       continue;
                   }

                   /****************************************************************************
                   Use the size of the current send window to check for stalls in the send.
                   ****************************************************************************/
                   if (unackedPktCount >= sendWindowSize   ) {
                       // First stall only: count it and start the stall timer; later passes decide
                       // whether to prompt the peer.
                       if (!sendStalled) {
                           traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_FLOW_WINDOW_FULL,
                                             (short)-1, (short)-1,
                                             (short) 0, sendWindowSize, sendCurrentSeq, unackedPktCount);

                           sendWindowFilledCount++;
                           sendStalledStartTime = currTime;
                           sendStalled = true;
                       }
                       else {
                           if (currTime >= nextAckExpTime) {
                               // Send window is full and no ack arrived in time
                               if (remoteRecvStalled) {
                                   //Lets give the remote connection some more time to empty the recv Queue
                                   traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_FLOW_WINDOW_FULL,
                                           (short)-1, (short)-1,
                                           (short) 1, sendWindowSize, sendCurrentSeq, unackedPktCount);
                               }
                               else {
                                   // Resend the last packet in the window to prompt an ack
                                   if (resend_last_packet_in_window() == 1) {
                                       actualSentCount++;
                                       dataPktsSent++;
                                   }
                               }
                           }
                       }

                       // End this burst and sleep until the ack deadline; an ack that opens the
                       // window calls enable_udp_send.
                       burstCount = 0;
                       nextAckExpTime = currTime + (long) maxAckExpDelay;
                       nextSendTime = nextAckExpTime;

                       srip = capture_send_rate_info(SEND_RATE_INFO_TYPES.SENDS_STALLED, -1);
                       continue;
                   }
                   // Unacked packets and no ack within the expiry time: resend the last packet in the window
                   else if (unackedPktCount > 0 && currTime >= nextAckExpTime && (sendCpktQueueCount == 0 || sendStalled || sendsPaused)) {
                       // Packets are outstanding, nothing new can go, and the ack is late: resend
                       // the newest one so the peer acks again.
                       if (resend_last_packet_in_window() == 1) {
                           actualSentCount++;
                           dataPktsSent++;
                       }

                       burstCount = 0;
                       nextAckExpTime = currTime + (long) maxAckExpDelay;
                       nextSendTime = nextAckExpTime;

                       srip = capture_send_rate_info(SEND_RATE_INFO_TYPES.SENDS_STALLED, -1);
                       continue;
                   }
                   else {
                       cpktSent = false;
                       dgbp = null;

                       if (!sendsPaused && !sendStalled) {
                           // Reload the block, since a previous packet may have rolled
                           // capture_send_rate_info over to a new one.
                           srip = sri_array[sri_array_idx];

                           if ((dgbp = dgb_pop()) != null) {
                               // The sequence is assigned at send time, not when queued, so a
                               // packet pushed back carries no stale number.
                               int seqNum = sendCurrentSeq;

                               ConnectionPacket.sequence(dgbp, seqNum);

                               // ***********************************************************************************
                               // If this is a measurement burst, set the appropriate flags on the packet.
                               // ***********************************************************************************

                               if ((srip.sri_flags & SRI_MEASUREMENT_ENTRY) != 0) {
                                   // Every measurement packet is marked 4, the first of the block
                                   // (nothing yet counted down) 1 and the last 2; check_recv_rate
                                   // uses these to bracket the peer's rate measurement.
                                   ConnectionPacket.flags(dgbp, (byte) 4);

                                   if (srip.sri_pkts_send_count == srip.sri_pkts_remaining) {
                                       ConnectionPacket.flags(dgbp, (byte) 1);
                                   } else if (srip.sri_pkts_remaining == 1) {
                                       ConnectionPacket.flags(dgbp, (byte) 2);
                                   }
                               }

                               if (send_data_pkt(dgbp) <= 0) {
                                   // Unsent: back to the queue head and end the burst; the
                                   // sequence number is not consumed.
                                   dgb_push(dgbp);
                                   burstCount = 0;
                                   continue;
                               }

                               // Sequences wrap at 2^30 (1073741824).
                               sendCurrentSeq = (sendCurrentSeq + 1) % 1073741824;

                               unackedPktCount++;
                               cpktsSent++;
                               cpktBytesSent += dgbp.length();
                               actualSentCount++;
                               burstCount--;
                               dataPktsSent++;
                               cpktSent = true;

                               traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.CPKT_SENT,
                                                  (short)ConnectionPacket.src_id(dgbp),
                                                  (short)ConnectionPacket.tgt_id(dgbp),
                                                  (short)ConnectionPacket.type(dgbp),
                                                  seqNum,
                                                  dgbp.length(), unackedPktCount);

                               srip = capture_send_rate_info(SEND_RATE_INFO_TYPES.PACKET_SENT, seqNum);

                               int seqGap;
                               if ((seqGap = (seqNum - sendWindowLeftSeq)) < 0) {
                                   seqGap += 1073741824;
                               }

                               // Slot is the left index plus the distance from the left sequence:
                               // left sequence 1000 at index 50 puts 1003 in slot 53.
                               int winIdx = (sendWindowLeftIndex + seqGap) % sendWindowArraySize;

                               sendWindow[winIdx] = dgbp;


                            /*****************************************************************
                             * Update the sending connection's counters and post its send or
                             * shutdown events.
                             ****************************************************************/
                               if (dgbp.packetType() == PacketType.DATA || dgbp.packetType() == PacketType.SHUTDOWN) {

                                   // DATA and SHUTDOWN packets are credited to their source
                                   // connection; the 8 header bytes are left out of bytes_sent.
                                   cnp = connectionTable[ConnectionPacket.src_id(dgbp)];

                                   if (dgbp.packetType() == PacketType.DATA) {
                                       cnp.data_pkts_sent++;
                                       cnp.bytes_sent += (dgbp.length() - 8);
                                   }

                                   switch (cnp.state) {
                                   case CONNECTED:
                                   case CLOSE_WAIT:
                                       if (!cnp.send_event_posted) {
                                           // A connection is told it may send again only while the
                                           // queue is below half its limit, giving flow control
                                           // toward the application.
                                           if (sendCpktQueueCount < getMaxSendQueue() / 2) {
                                               cnp.post_send_event();
                                           }
                                       }
                                       break;

                                   case CLOSED:
                                   case CLOSING:
                                       // A sent SHUTDOWN completes the connection's close; its
                                       // resources go now if it asked to be destroyed once its
                                       // send side is empty.
                                       if (dgbp.packetType() == PacketType.SHUTDOWN) {
                                           cnp.post_shutdown_event();
                                           if (cnp.destroy_when_send_empty) {
                                               cnp.release_resources();
                                           }
                                       }
                                       break;
                                   default:
                                        break;
                                   }
                               }
                           }
                       }

                       /************************************************************************
                       If a data packet was not sent on this pass, trace once that the send
                       queue ran empty.
                       ***********************************************************************/

                       if (cpktSent) {
                           nextAckExpTime = currTime + (long) maxAckExpDelay;
                           nextSendTime += srip.sri_send_interval;
                           sendQueueWasEmptied = false;
                       }
                       else {
                           // Nothing sent: end the burst.
                           burstCount = 0;

                           if (!sendQueueWasEmptied && !sendsPaused && !sendStalled) {
                               traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_QUEUE_EMPTY, (short) -1, (short) -1, (short) -1, 0, 0, 0);
                               sendQueueWasEmptied = true;
                               // The next enqueue will not send earlier than one interval after
                               // the last planned send.
                               resumeSendTime = nextSendTime + srip.sri_send_interval;
                           }

                           // Nothing outstanding: wake in 3 s; otherwise wait for the ack
                           // deadline.
                           if (unackedPktCount == 0) {
                               nextSendTime = currTime + 3000000L;
                           }
                           else {
                               nextAckExpTime = currTime + (long) maxAckExpDelay;
                               nextSendTime = nextAckExpTime;
                           }
                           srip = capture_send_rate_info(SEND_RATE_INFO_TYPES.SENDS_STALLED, -1);
                       }

                      /**********************************************************************
                       If we are waiting for a connection to be closed, check to see that all
                       enqueued and sent packets have been received and acknowledged.
                      **********************************************************************/
                       if (state == State.CLOSE_PENDING) {
                           // The close starts only after every queued packet is sent and acked;
                           // SHUTDOWN is then resent each ack deadline until the attempts run out.
                           if (sendCpktQueueCount == 0 && unackedPktCount == 0) {
                               setState(State.CLOSING);
                               send_transport_shutdown();
                               shutdownAttemptCount--;
                               burstCount = 0;
                               nextSendTime = currTime + (long) maxAckExpDelay;
                           }
                       }
                       else if (state == State.CLOSING) {
                           if (shutdownAttemptCount > 0) {
                               send_transport_shutdown();
                               shutdownAttemptCount--;
                               nextSendTime = currTime + (long) maxAckExpDelay;
                           }
                           else {
                               // No answer to the SHUTDOWNs: fail the close with a timeout and
                               // wake the waiting caller.
                               lastError = new TimedOutException();
                               setState(State.TERMINATING);
                               event.signalAll();

                               nextSendTime = currTime + (long) maxAckExpDelay;
                           }
                           burstCount = 0;
                       }
                   }
                   break;
            }
        }

        /*************************************************************************************
         Accumulate some burst statistics.
        *************************************************************************************/

        if (dataPktsSent > 0) {
            // Statistics only for bursts that sent data, read by udp_event_wait's reports.
            long burstEndTime = usTimer.get();

            burstCountAccumulator   += 1;
            burstPacketsAccumulator += dataPktsSent;
            burstTimeAccumulator    += (burstEndTime - burstStartTime);
        }

        return actualSentCount;
    }

    /**
     * Resends the newest unacked packet to provoke an ack. The gap from the left edge is below
     * 2^29 only when something is outstanding: with an empty window sendCurrentSeq - 1 equals left
     * - 1, which wraps to 2^30 - 1 and is skipped. Returns 1 when resent, else 0.
     */
    int resend_last_packet_in_window() {
        int seqNum, seqGap;
        DatagramBuffer dgbp;

        if ((seqGap = ((sendCurrentSeq - 1) - sendWindowLeftSeq)) < 0) {
            seqGap += 1073741824;
        }

        if (seqGap < 536870912) {

            int winIdx = (sendWindowLeftIndex + seqGap) % sendWindowArraySize;

            dgbp = sendWindow[winIdx];

            seqNum = ConnectionPacket.sequence(dgbp);

            if (send_data_pkt(dgbp) <= 0) {
                return (0);
            }

            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.CPKT_RESENT,
                               (short) ConnectionPacket.src_id(dgbp),
                               (short) ConnectionPacket.tgt_id(dgbp),
                               (short) ConnectionPacket.type(dgbp),
                               ConnectionPacket.sequence(dgbp),
                               dgbp.length(), 0);

            cpktsResent++;
            cpktBytesResent += dgbp.length();

            capture_send_rate_info(SEND_RATE_INFO_TYPES.PACKET_RESENT, seqNum);

            return 1;
        }
        return 0;
    }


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

        // Attempts 0 to 6 are sent, 3 s apart, so about 21 s pass before the timeout abort.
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

        // Handshake acks start the control sequence at 0.
        curr_ack_seq = 0;

        // The local address goes into the packet as the source.
        DatagramSocket sock = channel.socket();
        InetSocketAddress local = new InetSocketAddress(sock.getLocalAddress(), sock.getLocalPort());

        /**
         * Construct a transport connection packet
         */
        cnctPkt.rewind();

        TransportConnect.protocol_version(cnctPkt, (byte) protocolVersion);
        TransportConnect.max_payload(cnctPkt, (short) payloadSize);
        TransportConnect.initial_sequence(cnctPkt, sendInitialSeq);
        // Advertise our receive window and the initial sequence the peer should expect.
        TransportConnect.flow_window_size(cnctPkt, recvWindowSize);
        TransportConnect.seq_number(cnctPkt, curr_cnct_seq);
        TransportConnect.bandwidth(cnctPkt, 4000);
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
            addr = (byteAddr8[0] << 24) | (byteAddr8[1] << 16) & 0xFF0000 | (byteAddr8[2] << 8) & 0xFF00 | (byteAddr8[3]) & 0xFF;
        }

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.ADDITIONAL_TRANSPORT_PKT_INFO, (short) payloadSize,
                (short) (0xffff), TransportType.CONNECT.code(), recvWindowSize, addr, remoteAddress.getPort());

        /**
         * If connecting, place current sequence control number in round trip time array.
         */
        if (state == State.CONNECTING) {
            // Only the connecting side timestamps the CONNECT; process_transport_connect and
            // process_transport_redirect compute RTT from these entries.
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
        nextSendTime = currTime + CONNECT_INTERVAL;
        nextAckTime = nextSendTime;

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.ACK_TIMER_SET,
                (short) 0xffff, (short) 0xffff, (short) 0xffff, CONNECT_INTERVAL, 0, 0);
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

        // CONNECTING has nothing to ack; CLOSE_WAIT falls through into the connected case.
        switch (state) {
            case CONNECTING:
                return;

            case CLOSE_WAIT: {
                // We still need to send the ACK for FINs received after sending our FIN
            }

            case CONNECTED:
            case CLOSE_PENDING:
            case CLOSING: {
                // Compute sequence gap since the last ack sent
                if ((seqGap = recvCurrentSeq - lastAckSentSeq) < 0) {
                    seqGap += 1073741824;
                }
                // Compute packets recvd since last ack
                if ((pktsInLastAckInterval = recvCurrentSeq - lastAckRecvSeq) < 0) {
                    pktsInLastAckInterval += 1073741824;
                }
                lastAckRecvSeq = recvCurrentSeq;

                // Determine ack sequence and current rtt
                int lastAckAckSeq;
                // The previous ack's rtt entry shows whether its ACK2 has come back.
                if ((lastAckAckSeq = curr_ack_seq - 1) < 0)
                    lastAckAckSeq += ACK_SEQ_NUM_MAX;

                // Get rtt entry for our last ack packet.
                rttip = rtt_info_array[lastAckAckSeq % rtt_info_array_size];

                // Now move the window left edge forward by as many packets as we can and
                // compute ack sequence
                if ((ackSequence = recvWindowLeftSeq - 1) < 0) {
                    // ackSequence starts at the last sequence already delivered, the left edge
                    // minus 1.
                    ackSequence += 1073741824;
                }

                // Nothing new to acknowledge: only recompute the receive window size
                if (seqGap == 0 && lastAckSentSeq == recvCurrentSeq && !rttip.entry_valid) {
                    // Nothing new and the last ack answered: shrink the window toward the idle
                    // target, but still send the ack below.
                    compute_new_recv_window_size(UdpTrace.RECV_WINDOW_CHANGE_TYPES.RWC_IDLE);
                    break;
                }

                // Deliver in-order packets from the left edge until a gap or a refusal; each
                // delivered packet advances the edge and becomes the new ackSequence.
                while (null != (dgbp = recvWindow[recvWindowLeftIndex])) {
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
                            quickstartStartWindowIdx = (quickstartStartWindowIdx + 1) % recvWindowArraySize;
                        }

                        // Increment received window index
                        recvWindowLeftIndex = (recvWindowLeftIndex + 1) % recvWindowArraySize;

                        // And then increment the window left sequence
                        recvWindowLeftSeq = (recvWindowLeftSeq + 1) % 1073741824;
                    } else {
                        // The connection refused the packet; it stays in the window for the next
                        // ack pass.
                        recvQueueFull = true;
                        // Packet could not be delivered; increment cumulative overflow count
                        recvQueueFilledCount++;

                        // Flag a full receive window
                        if ((seqGap = recvCurrentSeq + 1 - recvWindowLeftSeq) < 0)
                            seqGap += 1073741824;

                        // Tell the peer to stop resending when the window is also full: left 100,
                        // current 227 and window 128 give 128, which is at least 128.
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
                    // A gap remains below recvCurrentSeq, so NAK it, unless delivery is what
                    // stopped the advance.
                    if (!recvQueueFull)
                        lostPackets = true;
                }

            }
            break;

            case CONNECT_CMPLT_WAIT: {
                // If the transport pkt version is less than 5 use the current receive sequence
                if (protocolVersion < 5) {
                    // Older peers expect the current receive sequence in the handshake ack;
                    // version 5 and later the peer's initial sequence.
                    ackSequence = recvCurrentSeq;
                } else {
                    ackSequence = recvInitialSeq;
                }

            }
            break;

            default: {
                // Other states, the PMTU and accept waits, ack the current receive sequence.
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

        // Handshake acks carry the raw connect RTT; later ones the long average.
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
            // Handshake acks do not move the loss baseline.
            lastAckSentSeq = ackSequence;
        }

        // Timestamp this ack in its control sequence's slot; the ACK2 echoing it completes the RTT
        // sample.
        rttip = rtt_info_array[curr_ack_seq % rtt_info_array_size];

	    /*
	        Record the RTT timer info in the current rtt entry.
	    */
        rttip.entry_valid = true;
        rttip.sequence = ackSequence;
        rttip.ack_sequence = curr_ack_seq;
        rttip.send_time = usTimer.get();

        // A blocked write is only traced; the ack timer produces another ack.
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
        curr_ack_seq = (++curr_ack_seq) % ACK_SEQ_NUM_MAX;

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
            // Every ack wakes readers of each connected connection, since delivery above may have
            // queued data for them.
            UdpConnection cnp = connectionTable[i];

            if (cnp != null && cnp.isInternalConnected()) {
                cnp.post_recv_event();
            }
        }


		/*
			Reset the AckTimer after an ACK is sent.
		*/
        currTime = usTimer.get();
        // Handshake acks use the 3 s idle timer; later acks use 3 s when everything is
        // acknowledged, else 10 ms.
        if (state == State.CONNECT_CMPLT_WAIT) {
            ackInterval = IDLE_ACK_TIMER;
            nextAckTime = currTime + ackInterval;

            recvStalled = true;
        } else {

        /*
            Determine which ACK interval to set; a fixed long interval if our recv window is
            completely acknowledged, or a fixed short interval otherwise.
        */
            if (lastAckSentSeq == recvCurrentSeq) {
                ackInterval = IDLE_ACK_TIMER;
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

        // Echo the control sequence so the peer can time its ack, and send our next sequence so
        // the peer can spot a lost tail.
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

        // Outstanding packet count, for the trace only.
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
            // Header bytes count too: a 1024-byte probe adds 1032.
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
        // At most min(250, payloadSize / 4) entries fit: payload 1024 gives 250, payload 528 gives
        // 132.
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

            // The first entry may carry the range flag, so it is masked for the trace.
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

        // hint is used directly as the table index, and the slot's existing object is reused with
        // its state overwritten to IDLE.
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
     * Traces each transition and, on CONNECTED, starts a fresh receive-rate baseline.
     */
    private void setState(State newState) {
        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.NEW_SESSION_STATE,
                (short) 0xffff, (short) 0xffff, (short) 0xffff, newState.ordinal(), 0, 0);

        state = newState;

        if (newState == State.CONNECTED) {
            recvRateBaseTime = usTimer.get();
            recvRateBaseCpktCount = cpktsReceived;
        }
    }

    public int getRequestedPayload() {
        return requestedPayloadSize;
    }

    /**
     * Values outside 300..1480 are ignored, keeping the previous request.
     */
    public void setRequestedPayload(int requestedPayload) {
        if ((requestedPayload <= MAX_PAYLOAD) && (requestedPayload >= MIN_PAYLOAD))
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
                // Shorter than the 8-byte connection header.
                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_CPKT,
                        (short) 0xffff, (short) 0xffff, (short) 0xffff,
                        UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_SHORT_HEADER.ordinal(), 0, 0);

                return dgb;
            }

            // Dropped in idle, connecting, accepting and terminating states, in ACCEPT_CMPLT_WAIT
            // and in CLOSE_WAIT; the buffer goes back for reuse.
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
     * Places a connection packet into the receive window by sequence and returns the buffer only
     * if it was not kept. Distance from the left edge is taken modulo 2^30: below recvWindowSize
     * it is stored; above 2^29 it is old and prompts an ack; otherwise it is stored if it fits the
     * 100000-slot array and dropped if not.
     */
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

        lastCpktRecvTime = dgb.getReadAtTime();

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DGB_PKT_RECEIVED,
                (short) ConnectionPacket.tgt_id(dgb),
                (short) ConnectionPacket.src_id(dgb),
                (short) ConnectionPacket.type(dgb),
                dgb.getBufferId(),
                sequence,
                recvWindowSize);

        // The first data packet completes the client handshake just as an ACK2 would.
        if (state == State.CONNECT_CMPLT_WAIT) {
        // First clear any previous errors noting that we are connected now
            lastError = null;
            if (protocolVersion >= 6) {
                start_pmtu_determination(State.PMTU_DETERMINATION_CLIENT);
            } else {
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
            // Restart 10 ms acking from the packet's arrival time.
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
        if (seqGap < 0) seqGap += 1073741824;

        if (seqGap < recvWindowSize) {

            // recvCurrentSeq only moves forward: current 1002 and sequence 1005 give 3 and advance
            // it; sequence 999 gives a gap near 2^30 and leaves it.
            currentGap = sequence - recvCurrentSeq;
            if (currentGap < 0) currentGap += 1073741824;
            if (currentGap < 536870912) recvCurrentSeq = sequence;

            // Left sequence 1000 at index 10 puts sequence 1005 in slot 15.
            windowIdx = (recvWindowLeftIndex + seqGap) % recvWindowArraySize;
            /*=======================================================
             * Check for duplicate cpkts
             *=======================================================*/
            if (recvWindow[windowIdx] != null) {
                // A packet with this sequence is already held.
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
                    // A jump of 3 means 2 more packets are missing; an older sequence (0 or
                    // negative) filled one of them.
                    recvMissingCount += (cpktIndex - 1);
                } else if (cpktIndex != 1) {
                    /*
                     * Filled in a gap, so bump the count down
                     */
                    recvMissingCount--;
                }

                // Updates the receive rate and quickstart markers; windowIdx lets the quickstart
                // check locate this packet.
                check_recv_rate(ConnectionPacket.flags(dgb),
                        dgb.getReadAtTime(), sequence, windowIdx);
                // Kept in the window, so the reader must take a new buffer.
                returnBuf = null;
            }

            /*
             * If the packet fills the receive window, then send an ack
             */
            if (seqGap == (recvWindowSize - 1)) {

                // The last slot of the advertised window is filled, so ack now to let the peer
                // continue.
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
                // Already delivered, so the peer probably missed an ack; resend one unless one is
                // due within 10 ms.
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
                if ((nextAckTime - currTime) > 10000) {
                    send_transport_ack();
                }
            } else {
                // Beyond the advertised window but inside the 100000-slot array: stored like an
                // in-window packet.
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
                    // Too far ahead to store.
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
      
    /**
     * Counts and dispatches a transport packet by type; an unreadable type is traced and dropped.
     * The caller keeps the buffer for reuse.
     */
    private void process_received_transport_packet(
            DatagramBuffer dgb) throws IOException {
        transportPktsReceived++;

        TransportType transportPktType;
        try {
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

    /**
     * Handles a peer CONNECT. States already past the handshake discard it; the connecting side
     * checks version, length and attempt number, negotiates parameters, takes its first RTT sample
     * from the matching attempt and answers with an ACK in CONNECT_CMPLT_WAIT.
     */
    void process_transport_connect(DatagramBuffer dgb) throws IOException {
        int addr;
        InetAddress inetAddress;
        long currTime;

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
                // An unsupported version gets a RESET.
                send_transport_rejection();
                return;
            }
        }

        // Too short to hold every CONNECT field.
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
            // Both sides negotiate: the peer's maximum is replaced by 1430 in the received packet
            // before it is read below; a peer that does not negotiate turns negotiation off here.
            if ((TransportConnect.flags(dgb) & 2) != 0) {
                /*
                 * Save our max possible size...
                 */
                TransportConnect.max_payload(dgb, (short) MAX_V5_PAYLOAD);
            } else {
                negotiateMaxPayload = false;
            }
        } else // If the peer negotiates the max payload, our larger payload size overrides its own
        {
            if ((TransportConnect.flags(dgb) & 2) != 0) {
                // We don't negotiate but the peer does: the larger of the two sizes wins.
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

                // The attempt number indexes rtt_info_array, so out-of-range values are rejected.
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

                if (!set_negotiated_parameters(
                        TransportConnect.protocol_version(dgb),
                        TransportConnect.max_payload(dgb),
                        TransportConnect.flow_window_size(dgb),
                        TransportConnect.initial_sequence(dgb))) {

                    // Parameters refused: reject the peer and abort; abort replaces lastError with
                    // ConnectionAbortedException.
                    send_transport_rejection();
                    abort(new ConnectionAbortedException());
                    return;
                }

                /*
                 * Update the round trip time information
                 */
                {
                    rtt_info rttip = rtt_info_array[TransportConnect.seq_number(dgb)];

                    // The raw RTT is kept for the handshake ack; the clamped copy seeds every
                    // average, e.g. 8 ms measured becomes 20 ms.
                    int rtt = (int) (currTime - rttip.send_time);
                    connectRoundTripTime = rtt;
                    if (rtt < MIN_ROUND_TRIP_TIME) {
                        rtt = MIN_ROUND_TRIP_TIME;
                    }

                    baseRoundTripTime = rtt;
                    averageRoundTripTime = rtt;
                    cummulativeRtt = rtt;
                    rttCount = 1;
                    shortRoundTripTimeAccumulator = rtt;
                    shortRoundTripTimeCounter = 1; // 1 sample
                    longRoundTripTimeAccumulator = rtt;
                    longRoundTripTimeCounter = 1; // 1 sample

                    rttip.entry_valid = false;
                }
                
                /*
                 * Set the initial recv window size for the new connection.
                 */
                compute_new_recv_window_size(UdpTrace.RECV_WINDOW_CHANGE_TYPES.RWC_CONNECT);

                // Ack now; the accepting side completes its handshake on this ack.
                setState(State.CONNECT_CMPLT_WAIT);
                send_transport_ack();
                break;
            default:
                break;
        }
    }

    /**
     * Credits an acknowledged sequence and the peer's reported bandwidth to send-rate blocks. Each
     * block from the last acked one up to the one holding the sequence is credited and evaluated
     * (last index 3 and found 6 evaluates 3, 4 and 5); the found block is evaluated only once it
     * is complete and its last sequence is the one acked.
     */
    void process_acked_sequence(int ackedSequence, int ackedBandwidth) {
        /*
         * Make the state point to the block containing the last of acked
         * cpkts...
         */
        int idx;

        if ((idx = find_appropriate_sri_block(ackedSequence)) >= 0) {
            int idxGap = idx - sri_last_acked_idx;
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
        // Bytes per second to kilobits: 500,000 B/s is 4000 kbps.
        double recvBandwidthKbps = recvBandwidth * 8 / 1000;
        double kbps_tickle_threshold = tickleThreshold;
        double maxRecvBandwidthKbps;

        // With a bandwidth cap set, the threshold never exceeds the cap expressed in kbps.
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
                // Every tickleInterval-th consecutive low report recomputes the limits, which also
                // clears bandwidthMeasured and so forces a fresh quickstart measurement.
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
            // A good report restarts the count.
            tickleCounter = 0;
        }
    }

		/**
		 * process_transport_ack - process received ack messages
		 */
		void process_transport_ack(DatagramBuffer ackPktp) throws IOException
		{
			// Handles an ACK: in ACCEPT_CMPLT_WAIT it completes the accepting handshake, in
			// PMTU_RESULT_WAIT_CLIENT it ends PMTU determination with the server's rate, and while
			// connected or closing it releases acked packets, updates window and rate data and
			// answers with ACK2.
			boolean expand_send_window = false;
			int seq_ndx;

			switch(state)
			{
				case IDLE:
				case CONNECTING:
				case ACCEPTING:
				case TERMINATING:
				case CONNECT_CMPLT_WAIT:
				{
					/*
					 * Not ready to process ack packets
					 */
					traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
							(short) -1, (short) -1, TransportType.ACK.code(),
							UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_WRONG_STATE.ordinal(), 0, 0);
					return;
				}
			}

			// Shorter than the fixed ACK layout.
			if(ackPktp.length() < TransportType.ACK.minimumSize())
			{
				/*
				 * Invalid size packet - less than required size
				 */
				traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
						(short) -1, (short) -1, TransportType.ACK.code(),
						UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_INVALID.ordinal(), 0, 0);
				return;
			}

			/*
			 * Increment ack packets received count
			 */
			ackPktsReceived++;

			/*
			 * Calculate the how many packets are being acked, based on
			 * current left edge of the send window
			 */
			if(( seq_ndx = TransportAck.cpkt_sequence(ackPktp) - sendWindowLeftSeq ) < 0)
				seq_ndx += 1073741824;

			traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRANSPORT_PKT_RECEIVED,
					(short) -1, (short) -1, TransportType.ACK.code(), TransportAck.ack_seq(ackPktp),
					TransportAck.cpkt_sequence(ackPktp), TransportAck.round_trip_time(ackPktp));


			long curr_time = usTimer.get();
			/*
			 * Based on our connecting state
			 */
			switch(state)
			{
				case ACCEPT_CMPLT_WAIT:
				{
					/*
					 * The ack packet is the last phase of the 3-way handshake waiting
					 * to be received for an accept operation.
					 *
					 */
					traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.ADDITIONAL_TRANSPORT_PKT_INFO,
							(short) -1, (short) -1, TransportType.ACK.code(),
							seq_ndx, TransportAck.window_size(ackPktp), TransportAck.bandwidth(ackPktp));

					/*
					 * Validate the acked sequence number
					 */
					int ack_seq_ndx;
					// The handshake ack must name our next sequence (version 5+) or the last one
					// sent (older); anything else is ignored.
					if (protocolVersion < 5)
					{
						/* ack is one less than the last packet sent */
						int last_sent_seq;
						if(( last_sent_seq = sendCurrentSeq - 1) < 0)
							last_sent_seq += 1073741824;
						ack_seq_ndx = TransportAck.cpkt_sequence(ackPktp) - last_sent_seq;
					} else
					{
						ack_seq_ndx = TransportAck.cpkt_sequence(ackPktp) - sendCurrentSeq;
					}

					if ( ack_seq_ndx == 0 )
					{
						int ack_rtt;

						// The peer measured the RTT; adopt it as every average's starting point.
						ack_rtt = TransportAck.round_trip_time(ackPktp);
						connectRoundTripTime = ack_rtt;
						if (ack_rtt < MIN_ROUND_TRIP_TIME)
							ack_rtt = MIN_ROUND_TRIP_TIME;
						baseRoundTripTime = ack_rtt;
						averageRoundTripTime = ack_rtt;

						cummulativeRtt = ack_rtt;
						rttCount = 1;

						shortRoundTripTimeAccumulator = ack_rtt;
						shortRoundTripTimeCounter = 1;
						longRoundTripTimeAccumulator = ack_rtt;
						longRoundTripTimeCounter = 1;

						// The peer's advertised window sizes both directions at first.
						udpNegotiatedFlowWindowSize = TransportAck.window_size(ackPktp);

						setSendWindowSize(udpNegotiatedFlowWindowSize, (short)UdpTrace.SEND_WINDOW_CHANGE_TYPES.SWC_CONNECT_COMPLETE.ordinal());
						setRecvWindowSize(udpNegotiatedFlowWindowSize, (short)UdpTrace.RECV_WINDOW_CHANGE_TYPES.RWC_CONNECT_COMPLETE.ordinal());
						// Nothing received yet, so idle acking until data arrives.
						recvStalled = true;

						ackInterval = IDLE_ACK_TIMER;
						nextAckTime = curr_time + ackInterval;

						traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.ACK_TIMER_SET,
								(short) -1, (short) -1, (short) -1,
								nextAckTime - curr_time, 0, 0);

						// Receive-rate measurement restarts from the first data packet.
						recvRateBaseTime = 0;
						lastCpktRecvTime = 0;
						recvRateBaseCpktCount = 0;
						recvRate = 0;

						// Send ACK2
						send_transport_ack2(TransportAck.ack_seq(ackPktp));

						// Record the acknowledged sequence
						lastAckRecvdSeq = TransportAck.cpkt_sequence(ackPktp);

						if (protocolVersion >= 6)
						{
							// Start Path MTU Determination
							start_pmtu_determination(State.PMTU_DETERMINATION_SERVER);
						} else
						{
							sessionLog.info("WAN Accelerated " + id + " Channel using UDP packet size of " + (payloadSize+8) + " bytes");
							setState(State.CONNECTED);

							event.signalAll();

							enable_udp_send();
						}
					}
					break;
				}

				case PMTU_RESULT_WAIT_CLIENT:
				{ // End Path MTU Determination

					traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.ADDITIONAL_TRANSPORT_PKT_INFO,
							(short) -1, (short) -1, TransportType.ACK.code(),
							seq_ndx, TransportAck.window_size(ackPktp), TransportAck.bandwidth(ackPktp));

					// Send ACK2
					send_transport_ack2(TransportAck.ack_seq(ackPktp));

					// The ack carries the server's measured rate in packets per second; 0 becomes
					// 1 to avoid dividing by zero, and 4000 gives a 250 us interval.
					recvRate = TransportAck.bandwidth(ackPktp);
					if (recvRate == 0)
						recvRate = 1;
					sendInterval = (long)Math.ceil(1000000.0 / recvRate);

					traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.PATH_MTU_DETERMINATION,
							(short) -1, (short) -1, (short)UdpTrace.PATH_MTU_CODES.PMTU_COMPLETE.ordinal(),
							sendInterval, payloadSize, 0);

					recompute_send_interval_limits();
					compute_new_recv_window_size(UdpTrace.RECV_WINDOW_CHANGE_TYPES.RWC_PMTU_COMPLETE);

					setSendWindowSize(TransportAck.window_size(ackPktp), (short)UdpTrace.SEND_WINDOW_CHANGE_TYPES.SWC_PMTU_COMPLETE.ordinal());

					setState(State.CONNECTED);

					event.signalAll();

					// Send-rate capture restarts at block 0 for the connected phase.
					sri_array_idx = 0;
					initialize_send_rate_info();

					enable_udp_send();
					break;
				}

				case CONNECTED:
				case CLOSE_PENDING:
				case CLOSING:
				{
					int ack_seq;

					if((TransportAck.flags(ackPktp) & 0x01) != 0)
					{ // peer is blocked, not accepting any bytes at the moment
						remoteRecvStalled = true;
					} else remoteRecvStalled = false;

					/*
					 * Validate the ack sequence number
					 */
					if(( ack_seq = TransportAck.ack_seq(ackPktp) - last_ack_seq ) < 0)
						ack_seq += ACK_SEQ_NUM_MAX;
					// Only acks 1..32768 ahead modulo 65536 are taken: last 65530 and ack 3 give
					// 9; a repeat (0) or an older ack is dropped without reply.
					if(ack_seq < 1 || ack_seq > ACK_SEQ_NUM_THRESHOLD)
					{ // out of order, discard
						return;
					}

					/*
					 * Count how many acks in a row report the same sequence
					 */
					if(lastAckRecvdSeq == TransportAck.cpkt_sequence(ackPktp))
					{
						// Repeated acks of the same sequence are counted.
						lastAckRecvdSeqCount++;
					} else
					{
						lastAckRecvdSeq = TransportAck.cpkt_sequence(ackPktp);
						lastAckRecvdSeqCount = 1;
					}
					process_acked_sequence(TransportAck.cpkt_sequence(ackPktp) , TransportAck.bandwidth(ackPktp));

					if(sendWindowSize != TransportAck.window_size(ackPktp))
					{ // The congestion window size changed- this could open up the window to send again
						if(TransportAck.window_size(ackPktp) > sendWindowSize)
							expand_send_window = true;
						setSendWindowSize(TransportAck.window_size(ackPktp), (short)UdpTrace.SEND_WINDOW_CHANGE_TYPES.SWC_NORMAL.ordinal());
					}
					// Send ACK2
					send_transport_ack2(TransportAck.ack_seq(ackPktp));

					// The peer's RTT sets the ack deadline allowance used when sending.
					receiverRoundTripTime = TransportAck.round_trip_time(ackPktp);

					/*
					 * Release the acked packets from the send window
					 */
					int release_count = 0;
					// seq_ndx counts from the left edge, so seq_ndx + 1 packets are acked: left
					// 1000 and ack 1004 release five. An ack of left - 1 wraps to nearly 2^30 and
					// releases nothing.
					if(seq_ndx < sendWindowArraySize)
					{
						for (int release_ndx = 0; release_ndx <= seq_ndx; release_ndx++)
						{ // release all packets leading up through the acked packet
							DatagramBuffer dgbp = sendWindow[sendWindowLeftIndex];
							sendWindow[sendWindowLeftIndex] = null;

							// Packets already marked acked are counted separately, others are
							// marked; either way the buffer returns to the pool.
							if (dgbp.isAcked())
							{
								cpktsAckedStats++;
								cpktBytesAckedStats += dgbp.length();
							} else
							{
								dgbp.doAck(false);
							}

							cpktsAcked++;
							cpktBytesAcked += dgbp.length();

							buffers.putback(dgbp);

							release_count++;
							sendWindowLeftSeq = (sendWindowLeftSeq + 1) % 1073741824;
							sendWindowLeftIndex = (sendWindowLeftIndex + 1) % sendWindowArraySize;
						}

						unackedPktCount -= release_count;
					}

					traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.ADDITIONAL_TRANSPORT_PKT_INFO,
							(short) release_count, (short) -1, TransportType.ACK.code(),
							unackedPktCount, TransportAck.window_size(ackPktp), TransportAck.bandwidth(ackPktp));

					/*
					 * Expect the next ack within the receiver's round trip time plus
					 * a margin, or within the send interval if that is longer.
					 */
					long next_ack_exp_delay;
					if(sendInterval > (next_ack_exp_delay =  receiverRoundTripTime + 20000L))
						next_ack_exp_delay = sendInterval;

					curr_time = usTimer.get();
					nextAckExpTime = curr_time + next_ack_exp_delay;

					// Resume a stalled sender only if this ack made room.
					if(sendStalled && ( release_count > 0 || expand_send_window ))
					{
						sendStalled = false;
						sendWindowStalledTime += curr_time - sendStalledStartTime;

						enable_udp_send();

						traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SENDING_RESUMES,
								(short) -1, (short) -1, (short) 0,
								sendInterval, sendWindowSize, unackedPktCount);

					}

					/*
					 * if it's time to send a report, send one...
					 */
					if(curr_time > nextSendReportTime)
					{
						// Bytes per second as packets × payloadSize ÷ elapsed microseconds × 1e6;
						// loss percent is resends over all transmissions, so 950 sent and 50
						// resent gives 5.
						long current_elapsed_time = usTimer.get() - lastSendReportTime;
						double current_pkts_from_app = cpktsFromApplication - lastSendAppCount;
						double current_pkts_sent = cpktsSent - lastSendPktCount;
						double current_pkts_resent = cpktsResent - lastResendPktCount;

						long current_send_stalled_time = sendWindowStalledTime - lastSendsStalledTime;
						int current_send_stalled_count = sendWindowFilledCount - lastSendsStalledCount;

						double runningSendRate = 0.0;
						double runningApplRate = 0.0;
						double runningLossRate = 0.0;

						/*
						 * Calculate the client version of the current rate, and the running rate
						 */

						/* Calculate a sending rate in bytes per second */
						double rate = current_pkts_sent * payloadSize * 1000000.0 / current_elapsed_time;
						double applRate = current_pkts_from_app * payloadSize * 1000000.0 / current_elapsed_time;
						double lossRate = (current_pkts_resent * 100.0) / (current_pkts_sent + current_pkts_resent);

						// Averages over the stored intervals; the current one is added afterwards.
						for( int i = 0; i < runningReportIntervals; i++ )
						{
							runningSendRate += runningRate[i];
							runningApplRate += this.runningApplRate[i];
							runningLossRate += this.runningLossRate[i];
						}

						runningSendRate /= runningReportIntervals;
						runningApplRate /= runningReportIntervals;
						runningLossRate /= runningReportIntervals;

						traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.STATS_REPORT,
								(short) 0, (short) -1, (short)UdpTrace.STATS_REPORT_TYPES.STATS_REPORT_1.ordinal(),
								current_elapsed_time, unackedPktCount, sendCpktQueueCount);
						traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.STATS_REPORT,
								(short) 0, (short) -1, (short)UdpTrace.STATS_REPORT_TYPES.STATS_REPORT_2.ordinal(),
								current_send_stalled_time, current_send_stalled_count, sendWindowSize);
						traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.STATS_REPORT,
								(short) 0, (short) -1, (short)UdpTrace.STATS_REPORT_TYPES.STATS_REPORT_3.ordinal(),
								(long)rate, (int)applRate, (int)lossRate);
						traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.STATS_REPORT,
								(short) 0, (short) -1, (short)UdpTrace.STATS_REPORT_TYPES.STATS_REPORT_4.ordinal(),
								(long)runningSendRate, (int)runningApplRate, (int)runningLossRate );
						/*
						 * update our last counts
						 */
						lastSendReportTime = curr_time;
						nextSendReportTime = curr_time + reportInterval;
						lastSendPktCount = cpktsSent;
						lastResendPktCount = cpktsResent;
						lastSendAppCount = cpktsFromApplication;
						lastSendsStalledTime = sendWindowStalledTime;
						lastSendsStalledCount = sendWindowFilledCount;

						/*
						 * update our running count structures
						 */
						runningRate[runningIdx] = rate;
						this.runningApplRate[runningIdx] = applRate;
						this.runningLossRate[runningIdx] = lossRate;
						// Ring of runningReportIntervals entries.
						runningIdx = (runningIdx + 1) % runningReportIntervals;

						/*
						 * see if we need to manipulate tickler, based on approximate rates
						 */
						perform_tickle_check(rate);
					}
					break;
				}

				default:
				{
					// Remaining states, such as the PMTU states and CLOSE_WAIT, only answer with
					// ACK2.
					traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.ADDITIONAL_TRANSPORT_PKT_INFO,
							(short) -1, (short) -1, TransportType.ACK.code(),
							seq_ndx, TransportAck.window_size(ackPktp), TransportAck.bandwidth(ackPktp));
					/*
					 * Any other state - just send Ack2
					 */
					send_transport_ack2(TransportAck.ack_seq(ackPktp));
					break;
				}
			}
		}// process_transport_ack

		/**
		 * process_transport_ack2 - process received ack2 messages
		 */
		void process_transport_ack2(DatagramBuffer dgbp) throws IOException
		{

			// Handles an ACK2: completes the client handshake, times the acked ACK for RTT, and
			// NAKs when the peer's send position stays ahead of our window.
			int rtt_test = -1;

			switch(state)
			{
				case IDLE:
				case CONNECTING:
				case ACCEPTING:
				case TERMINATING:
				case CLOSE_WAIT:
				case ACCEPT_CMPLT_WAIT:
				case CLOSING:
				{
					/*
					 * Not ready to process ack2 packets
					 */
					traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
							(short) -1, (short) -1, TransportType.ACK2.code(),
							UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_WRONG_STATE.ordinal(), 0, 0);
					return;
				}
			}

			if(dgbp.length() < TransportType.ACK2.minimumSize())
			{
				/*
				 * Invalid size packet - less than required size
				 */
				traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
						(short) -1, (short) -1, TransportType.ACK2.code(),
						UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_INVALID.ordinal(), 0, 0);
				return;
			}

			/*
			 * Increment ack2 packets received count
			 */
			ack2PktsReceived++;

			switch(state)
			{
				case CONNECT_CMPLT_WAIT:
				case CONNECTED:
				case CLOSE_PENDING:
				{
					// Same next sequence as last time while our left edge has not reached it: the
					// tail packets were lost and nothing newer will reveal the gap, so NAK now.
					if(TransportAck2.next_cnct_seq(dgbp) == nextSenderSeq && (recvWindowLeftSeq != nextSenderSeq))
					{
						/*
						 * The sender's next sequence has not advanced while our receive
						 * window is behind it - send a nak to reset the flow
						 */
						send_transport_nak();
					}

					nextSenderSeq = TransportAck2.next_cnct_seq(dgbp);

					/*
					 * An acknowledge from the destination - calculate average round
					 * trip time for connection.
					 */
					rtt_info rttip = rtt_info_array[TransportAck2.ack_seq(dgbp)%rtt_info_array_size];
					// Only the first ACK2 for an ack yields a sample, measured from the datagram's
					// read time.
					if (rttip.entry_valid)
					{
						rtt_test = (int)(dgbp.getReadAtTime() - rttip.send_time);
						compute_moving_averages(rtt_test);
						rttip.entry_valid = false;
						lastAckAcknowlegedSeq = rttip.sequence;
					}

					traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRANSPORT_PKT_RECEIVED,
							(short) -1, (short) -1, TransportType.ACK2.code(),
							TransportAck2.ack_seq(dgbp), TransportAck2.next_cnct_seq(dgbp), rtt_test);

					// ACK2 also completes the client side of the handshake.
					if(state == State.CONNECT_CMPLT_WAIT)
					{
						if (protocolVersion >= 6)
						{
							// Start Path MTU Determination as the client
							start_pmtu_determination(State.PMTU_DETERMINATION_CLIENT);
						} else
						{
							sessionLog.info("WAN Accelerated " + id + " Channel using UDP packet size of " + (payloadSize+8) + " bytes");
							setState(State.CONNECTED);

							event.signalAll();

							enable_udp_send();
						}
					}
					break;
				}
				default:
					break;
			}
		}

    void process_transport_nak(DatagramBuffer dgb)
    {
        // Handles a NAK: checks its entry count, copies the entries into a loss report, drops
        // queued reports it overlaps, queues it, and wakes the sender to retransmit.
        int current;
        int lastFirst = 0;
        int currCount;
        int nakCount = 0;
        int seqEnd;
        boolean range = false;
        boolean firstRange = true;

        loss_report newLrptp;
        loss_report lrptp;
        int firstLost, lastLost;

        long currTime;

        // handle the packet based upon the state that the engine is in...
        switch (state) {
        case IDLE:
        case CONNECTING:
        case ACCEPTING:
        case TERMINATING:
        case CLOSE_WAIT:
        case ACCEPT_CMPLT_WAIT:
        case CONNECT_CMPLT_WAIT:
        case CLOSING:
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                    (short) 0xffff, (short) 0xffff, TransportType.NAK.code(),
                    UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_WRONG_STATE.ordinal(), 0, 0);
            return;

        default:
            break;
        }

        // validate the length of the packet...
        currCount = TransportNak.entry_count(dgb) * 4;
        // Length must be exactly the header plus 4 bytes per entry, and the entries must fit in
        // one payload.
        if ((dgb.length() < 8) || (currCount > payloadSize)|| ((currCount + TransportType.NAK.minimumSize()) != dgb.length())) {
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                    (short) 0xffff, (short) 0xffff, TransportType.NAK.code(),
                    UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_INVALID.ordinal(), 0, 0);
            return;
        }

        // get a loss report structure...
        nakPktsReceived++;
        // Reuse a loss report from the free list when possible.
        if ((newLrptp = freeLossReports) != null) {
            freeLossReports = newLrptp.lrpt_next;
        }
        else {
            newLrptp = new loss_report();
        }

        // store off the NAK entries and determine the loss range(s)...
        currCount = TransportNak.entry_count(dgb);
        int[] naks = TransportNak.sequences(dgb);
        for (current = 0; current < currCount; current++) {
            newLrptp.lrpt_entries[current] = naks[current];

            // Counting only for the trace: a flagged entry starts a range ending at the next
            // entry, so [100 flagged, 104, 200] counts 5 + 1 = 6; two flagged entries in a row
            // demote the first to a single sequence.
            if (range) {
                if ((newLrptp.lrpt_entries[current] & 0x80000000) != 0) {
                    newLrptp.lrpt_entries[current-1] &= 0x7fffffff;
                    lastFirst = newLrptp.lrpt_entries[current] & 0x7fffffff;

                    nakCount++;
                }
                else {
                    // Range length wraps around 2^30.
                    if ((seqEnd = newLrptp.lrpt_entries[current] - lastFirst) < 0) {
                        seqEnd += (1024 * 1024 * 1024);
                        seqEnd++;
                    }
                    else {
                        seqEnd++;
                    }

                    range = false;
                    nakCount += seqEnd;
                }
            }
            else {
                if ((newLrptp.lrpt_entries[current] & 0x80000000) != 0) {
                    lastFirst = newLrptp.lrpt_entries[current] & 0x7fffffff;

                    range = true;
                }
                else
                    nakCount++;
            }
        }

        newLrptp.lrpt_count = currCount;
        newLrptp.lrpt_idx = 0;
        newLrptp.lrpt_offset = 0;

        firstLost = newLrptp.lrpt_entries[0] & 0x7fffffff;
        lastLost = newLrptp.lrpt_entries[newLrptp.lrpt_count - 1];

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRANSPORT_PKT_RECEIVED, 
                (short) 0xffff, (short) 0xffff, TransportType.NAK.code(), nakCount, 
                firstLost, lastLost);


        // determine if any queued loss report overlaps the new one...
        // if so, free all queued reports...
        firstRange = true;
        // If any queued report ends at or after this report's first lost sequence, within half the
        // space, the new report supersedes them all and they are freed.
        for (lrptp = lossReportList; lrptp != null; lrptp = lrptp.lrpt_next) {
            if ((seqEnd = lrptp.lrpt_entries[lrptp.lrpt_count - 1] - firstLost) < 0) {
                seqEnd += (1024 * 1024 * 1024);
            }

            if (seqEnd < (512 * 1024 * 1024)) {
                firstRange = false;
                break;
            }
        }

        if (!firstRange) {
            while (((lrptp = lossReportList) != null))
            {
                if ((lossReportList = lrptp.lrpt_next) == null) {
                    lossReportListEnd = null;
                }

                lrptp.lrpt_next = freeLossReports;
                freeLossReports = lrptp;
            }
        } 

        // place the new loss report list entry into the outstanding report list.
        newLrptp.lrpt_next = null;

        if (lossReportListEnd == null)
            lossReportList = newLrptp;
        else
            lossReportListEnd.lrpt_next = newLrptp;
        lossReportListEnd = newLrptp;


        // set the timers so the data will be transmitted ASAP...
        currTime = usTimer.get(); 

        // If the next send is more than one burst quantum away, send now; otherwise just wake the
        // thread on its current schedule.
        if ((nextSendTime - currTime) > burstQuantum) {
            // block/enable UDP...set the directive that will cause it to be reenabled in nextSendTime
            enable_udp_send();
        }
        else {
            enable_udp_send_without_send_time_change();
        }

        return;
    }

    /**
     * Answers a valid 1-byte KEEPALIVE with one of ours in every state except IDLE and ACCEPTING.
     */
    void process_transport_keepalive(DatagramBuffer dgb) throws IOException
    {
        // handle the packet based upon the state that the engine is in...
        switch (state) {
        case IDLE:
        case ACCEPTING:
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                    (short) 0xffff, (short) 0xffff, TransportType.KEEPALIVE.code(),
                    UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_WRONG_STATE.ordinal(), 0, 0);
            return;

        default:
            break;
        }

        // validate the length of the packet...
        if ((dgb.length() != 1)) {
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                    (short) 0xffff, (short) 0xffff, TransportType.KEEPALIVE.code(),
                    UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_INVALID.ordinal(), 0, 0);
            return;
        }

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRANSPORT_PKT_RECEIVED,
                (short) 0xffff, (short) 0xffff, TransportType.KEEPALIVE.code(), 0L, 0, 0);

        // log in stats...
        kpalvPktsReceived++;

        // send another transport keepalive
        send_transport_keepalive();

        return;
    }

    /**
     * Handles a peer SHUTDOWN by state: during the handshake it fails the connect; while connected
     * it records a reset, moves to CLOSE_WAIT and answers; during our own close it ends in
     * TERMINATING and wakes waiters.
     */
    void process_transport_shutdown(DatagramBuffer dgb) throws IOException
    {
        // handle the packet based upon the state that the engine is in...
        switch (state) {
        case IDLE:
        case TERMINATING:
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                    (short) 0xffff, (short) 0xffff, TransportType.SHUTDOWN.code(),
                    UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_WRONG_STATE.ordinal(), 0, 0);
            return;

        default:
            break;
        }

        // validate the length of the packet...
        if ((dgb.length() != 1)) {
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                    (short) 0xffff, (short) 0xffff, TransportType.SHUTDOWN.code(),
                    UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_INVALID.ordinal(), 0, 0);
            return;
        }

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRANSPORT_PKT_RECEIVED,
                (short) 0xffff, (short) 0xffff, TransportType.SHUTDOWN.code(), 0L, 0, 0);

        // log in stats...
        shtdnPktsReceived++;

        switch (state) {
        case CONNECTING:    // if client is in connecting state...connecting state error
            lastError = new ConnectionRefusedException();
            setState(State.TERMINATING);
            event.signalAll();
            break;

        case ACCEPT_CMPLT_WAIT:
        case CONNECT_CMPLT_WAIT:
            lastError = new ConnectionResetException();
            setState(State.TERMINATING);
            event.signalAll();
            break;

        case CONNECTED:     // if anybody is connected state...connection reset error
            lastError = new ConnectionResetException();
            setState(State.CLOSE_WAIT);

            // Reply so the peer's close can complete.
            send_transport_shutdown();
            break;

        case CLOSE_PENDING: // if server in close_pending...send_shutdown, transport termination
            setState(State.TERMINATING);
            send_transport_shutdown();
            event.signalAll();
            break;

        case CLOSING:   // if in closing...transport termination
            setState(State.TERMINATING);
            event.signalAll();
            break;

        default:
            break;
        }

        return;
    }

    /**
     * Handles a REDIRECT; the listed states discard it. If it names our current peer port and port
     * changes are allowed, the peer port is switched, RTT is reset from the CONNECT attempt it
     * refers to, and sending resumes at once.
     */
    void process_transport_redirect(DatagramBuffer dgb)
    {
        // validate the state that the engine is in...
        switch (state) {
        case IDLE:
        case ACCEPTING:
        case TERMINATING:
        case CLOSE_WAIT:
        case ACCEPT_CMPLT_WAIT:
        case CONNECT_CMPLT_WAIT:
        case CONNECTED:
        case CLOSE_PENDING:
        case CLOSING:
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                    (short) 0xffff, (short) 0xffff, TransportType.REDIRECT.code(),
                    UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_WRONG_STATE.ordinal(), 0, 0);
            return;

        case CONNECTING:
            break;

        default:
            break;
        }

        // validate the length of the packet...
        if (dgb.length() < TransportRedirect.SIZE
                || TransportRedirect.cnct_seq(dgb) < 0
                || TransportRedirect.cnct_seq(dgb) >= rtt_info_array.length) {
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                    (short) 0xffff, (short) 0xffff, TransportType.REDIRECT.code(),
                    UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_INVALID.ordinal(), 0, 0);
            return;
        }

        long currTime = usTimer.get();

        if (TransportRedirect.original_tgt_port(dgb) == remoteAddress.getPort() && allowCnctPortChange) {

            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRANSPORT_PKT_RECEIVED, 
                    (short) 0xffff, (short) 0xffff, TransportType.REDIRECT.code(), TransportRedirect.cnct_seq(dgb), 
                    TransportRedirect.redirected_port(dgb), TransportRedirect.original_tgt_port(dgb));

            remoteAddress = new InetSocketAddress(remoteAddress.getHostName(), TransportRedirect.redirected_port(dgb));

            // respond by resetting rtt to the empirically measured value.
            int rtt = (int)(currTime - rtt_info_array[TransportRedirect.cnct_seq(dgb)].send_time);
            if (rtt < MIN_ROUND_TRIP_TIME) {	// at least 20 ms
            	rtt = MIN_ROUND_TRIP_TIME;
            }
            
            baseRoundTripTime = rtt;
            averageRoundTripTime = rtt;
            cummulativeRtt = rtt;
            rttCount = 1;

            shortRoundTripTimeAccumulator = rtt;
            shortRoundTripTimeCounter = 1;

            longRoundTripTimeAccumulator = rtt;
            longRoundTripTimeCounter=1;

            rtt_info_array[TransportRedirect.cnct_seq(dgb)].entry_valid = false;
            compute_new_recv_window_size(UdpTrace.RECV_WINDOW_CHANGE_TYPES.RWC_CONNECT);

            enable_udp_send();
            return;
        }

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                (short) 0xffff, (short) 0xffff, TransportType.REDIRECT.code(),
                UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_INVALID.ordinal(), 0, 0);

        return;
    }

    /**
     * Handles a peer RESET: records an error for the current state, then aborts the session, which
     * replaces lastError.
     */
    void process_transport_reset(DatagramBuffer dgb)
    {
        // handle the packet based upon the state that the engine is in...
        switch (state) {
        case IDLE:
        case ACCEPTING:
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                    (short) 0xffff, (short) 0xffff, TransportType.RESET.code(),
                    UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_WRONG_STATE.ordinal(), 0, 0);
            return;

        default:
            break;
        }

        // validate the length of the packet...
        if ((dgb.length() != 1) ) {
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                    (short) 0xffff, (short) 0xffff, TransportType.RESET.code(),
                    UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_INVALID.ordinal(), 0, 0);
            return;
        }

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRANSPORT_PKT_RECEIVED,
                (short) 0xffff, (short) 0xffff, TransportType.RESET.code(), 0L, 0, 0);

        // log in stats...
        rstPktsReceived++;

        switch (state) {
        case CONNECTING:    // if client is in connecting state...connecting state error
            lastError = new ConnectionResetException();
            setState(State.TERMINATING);
            event.signalAll();
            break;

        case ACCEPT_CMPLT_WAIT:
        case CONNECT_CMPLT_WAIT:
            lastError = new ConnectionResetException();
            setState(State.TERMINATING);
            event.signalAll();
            break;

        case CONNECTED:     // if anybody is connected state...connection reset error
            lastError = new ConnectionResetException();
            setState(State.CLOSE_WAIT);

            break;

        case CLOSE_PENDING: // if server in close_pending...transport termination
            setState(State.TERMINATING);

            break;

        case CLOSING:   // if in closing...transport termination
            setState(State.TERMINATING);
            event.signalAll();
            break;

        default:
            break;
        }

        if (state == State.CONNECTING) {
            abort(new ConnectionRefusedException());
        }
        else {
            abort(new ConnectionResetException());
        }

        return;
    }

    /**
     * Runs both sides of path MTU determination. The client answers probes with flag 2, adopts
     * larger payloads and, on a done packet (flag 4), moves to PMTU_RESULT_WAIT_CLIENT; the server
     * records probe arrivals and, on a done packet, sets windows, acks and enters CONNECTED. While
     * connected a PMTU packet without flag 4 only triggers an ack.
     */
    void process_transport_pmtu(DatagramBuffer dgb) throws IOException 
    {
        // PMTU packet flags: 1 = probe, 2 = response, 4 = done
        int pktFlags;
        int pktSequence;
        int payloadLength;

        long currTime;

        switch (state) {
        default:
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                    (short) 0xffff, (short) 0xffff, TransportType.PMTU.code(),
                    UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_WRONG_STATE.ordinal(), 0, 0);
            return;

        case CONNECT_CMPLT_WAIT:
            // A probe can arrive before the ACK2 or first data; it starts the client side here.
            start_pmtu_determination(State.PMTU_DETERMINATION_CLIENT);
            // falls through

        case PMTU_DETERMINATION_CLIENT:
            pktFlags = TransportPmtu.flags(dgb);
            // Only probes and done packets are answered.
            if ((pktFlags & (1 | 4)) == 0) {
                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                        (short) 0xffff, (short) 0xffff, TransportType.PMTU.code(),
                        UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_INVALID.ordinal(), 0, 0);
                return;
            }

            pktFlags = 2;

            payloadLength = TransportPmtu.payload_len(dgb);
            pktSequence = TransportPmtu.sequence(dgb);

            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRANSPORT_PKT_RECEIVED, 
                    (short) 0xffff, (short) 0xffff, TransportType.PMTU.code(), TransportPmtu.sequence(dgb), 
                    TransportPmtu.payload_len(dgb), ((TransportPmtu.flags(dgb) & 4) != 0) ? 1 : 0);

            // A larger probe that arrived shows the path carries that size.
            if (payloadLength > payloadSize) {
                set_payload_size(payloadLength);
            }

            if ((TransportPmtu.flags(dgb) & 4) != 0) {
                payloadSize = payloadLength;
                pktFlags |= 4;
                currTime = usTimer.get();
                // Wait RTT + 200 ms for the server's ack before repeating the done packet.
                nextSendTime = currTime  + baseRoundTripTime + 200000L;

                setState(State.PMTU_RESULT_WAIT_CLIENT);
            }

            send_transport_pmtu(pktFlags, pktSequence, payloadLength);
            break;

        case CONNECTED:
            if ((TransportPmtu.flags(dgb) & 4) != 0) {
                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                        (short) 0xffff, (short) 0xffff, TransportType.PMTU.code(),
                        UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_INVALID.ordinal(), 0, 0);
                return;
            }

            send_transport_ack();
            break;

        case PMTU_DETERMINATION_SERVER:
            // Packets carrying flag 2 are dropped here.
            if ((TransportPmtu.flags(dgb) & 2) != 0) {
                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                        (short) 0xffff, (short) 0xffff, TransportType.PMTU.code(),
                        UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_INVALID.ordinal(), 0, 0);
                return;
            }

            payloadLength = TransportPmtu.payload_len(dgb);
            pktSequence = TransportPmtu.sequence(dgb);
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRANSPORT_PKT_RECEIVED, 
                    (short) 0xffff, (short) 0xffff, TransportType.PMTU.code(), TransportPmtu.sequence(dgb), 
                    TransportPmtu.payload_len(dgb), ((TransportPmtu.flags(dgb) & 4) != 0) ? 1 : 0);

            currTime = usTimer.get();

            if (payloadLength > payloadSize) {
                payloadSize = payloadLength;
            }

            if ((TransportPmtu.flags(dgb) & 4) != 0) {
                // determination is complete...switch to the connected state
                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.PATH_MTU_DETERMINATION,
                        (short) 0xffff, (short) 0xffff,
                        (short) UdpTrace.PATH_MTU_CODES.PMTU_COMPLETE.ordinal(), sendInterval, payloadLength, 0);

                compute_new_recv_window_size(UdpTrace.RECV_WINDOW_CHANGE_TYPES.RWC_PMTU_COMPLETE);
                // The send window starts equal to the newly computed receive window.
                setSendWindowSize(recvWindowSize,
                        (short) UdpTrace.SEND_WINDOW_CHANGE_TYPES.SWC_PMTU_COMPLETE.ordinal());
                send_transport_ack();
                setState(State.CONNECTED);
                set_payload_size(payloadLength);
                sri_array_idx = 0;
                initialize_send_rate_info();
                event.signalAll();
                enable_udp_send();
            }
            else {
                nextSendTime = currTime + 200000L;
                nextAckTime = nextSendTime;
                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.ACK_TIMER_SET,
                        (short) 0xffff, (short) 0xffff, (short) 0xffff, 200000L,
                        0, 0);

                // Latest probe arrival time, used by the server's rate estimate in udp_send_check.
                pmtuEndTime = dgb.getReadAtTime();

                pmtuPktsReceived++;

                // Once the last probe sequence arrives and the received count matches the sent
                // count, run the send step now to compute the rate.
                if (pktSequence == pmtuMaxSequence && pmtuPktsReceived == pmtuPktsSent) {
                    enable_udp_send();
                } else {
                    nextSendTime = currTime + 200000L;
                }
            }

            break;
        }

        return;
    }


    /**
     * Hands an in-order packet from the receive window to its connection. Returns true when the
     * buffer was consumed, delivered or discarded to the pool, and the connection's result
     * otherwise; send_transport_ack treats false as not delivered and leaves the packet in the
     * window.
     */
    boolean demux_received_connection_packet(DatagramBuffer dgb) {
		boolean rtn_val = true;

		int tgtId = ConnectionPacket.tgt_id(dgb);
		// Ids outside the table are treated as no connection.
		UdpConnection cnp = (tgtId >= 0 && tgtId < connectionTable.length) ? connectionTable[tgtId] : null;
		if (cnp == null || !cnp.isActive()) {
			switch (dgb.packetType()) {
				case CONNECT:
					// A CONNECT for an inactive slot gets a rejection.
					if (cnp != null) {
						try {
							cnp.send_rejection();
						} catch (UdpBaseException ignored) {
						}
					}
					break;

				case MEASUREMENT:
					traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_CPKT, (short) -1, (short) -1, (short) ConnectionPacket.type(dgb),
									   UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_MEASUREMENT.ordinal(), ConnectionPacket.sequence(dgb), recvWindowLeftSeq);
					buffers.putback(dgb);
					return true;

				default:
					break;
			}
			traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_CPKT, (short) -1, (short) -1, (short) ConnectionPacket.type(dgb),
							   UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_WRONG_STATE.ordinal(), ConnectionPacket.sequence(dgb), recvWindowLeftSeq);
			buffers.putback(dgb);
			return true;
		}

		// Find the connection approprate for this packet and forward it to the relevant connection for processing. If
		// a valid connection for the packet can not be located then discard the packet. This can happen if there is a
		// connection in progress and we receive a stray connection packet from an old connection instance.

		traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.CPKT_DEMUXED, (short)ConnectionPacket.tgt_id(dgb), (short)ConnectionPacket.tgt_id(dgb),
						   (short)ConnectionPacket.type(dgb), dgb.getBufferId(), ConnectionPacket.sequence(dgb), 0);
		switch(dgb.packetType()) {
			case CONNECT:
				rtn_val = cnp.process_cpkt_connect(dgb);
				break;

			case DATA:
				rtn_val = cnp.process_cpkt_data(dgb);
				break;

			case SHUTDOWN:
				rtn_val = cnp.process_cpkt_shutdown(dgb);
				break;

			case RESET:
				rtn_val = cnp.process_cpkt_reset(dgb);
				break;

			default:
				// Packet types not handled by a connection are discarded.
				buffers.putback(dgb);
				break;
		}

		return rtn_val;
	}


    // Return the next buffer in the lost packet window in which data should be sent.
    private DatagramBuffer get_next_lost_packet() {
		// Entries with the high bit set read as negative and start a range running to the next
		// entry's value: [100 flagged, 102] yields 100, 101, then 102 on successive calls.
		DatagramBuffer dgb;

		// If a packet is blocked waiting for retransmission then send it. The data should change if is was
		// originally retransmitted and continues to be blocked.

		if ((dgb = blockedResendPacket) != null) {
			blockedResendPacket = null;
			return dgb;
		}

		// If the lost packet report list is empty then return null. Otherwise find the next
		// lost packet represented in the report.

		loss_report lrptp;

		if ((lrptp = lossReportList) == null)
			return null;

		int lossSeq;

		while(lrptp.lrpt_idx < lrptp.lrpt_count) {

			// Get the next entry from the loss report. If the lost rage bit is set then decode
			// the current lost packets sequecne number and determine if this is the end of the
			// range.

			if ((lossSeq = lrptp.lrpt_entries[lrptp.lrpt_idx]) < 0) {
				lossSeq &= 0x7fffffff;
				lossSeq = (lossSeq+lrptp.lrpt_offset) % 1073741824;
				int nextLossInRange = (lossSeq+1) % 1073741824;

				if (nextLossInRange == lrptp.lrpt_entries[lrptp.lrpt_idx+1]) {

					// The end of the current lost packet range has been reached. Move
					// to the next lossed packet entry

					lrptp.lrpt_offset = 0;
					lrptp.lrpt_idx++;
				}
				else
					lrptp.lrpt_offset++;    // advance to the next lost pakcet in this range
			}
			else {

				// This is a single lost packet report. Move to the next entry.

				lrptp.lrpt_offset = 0;
				lrptp.lrpt_idx++;
			}

			// If the end of this lost packet report has been reached then unlink the report
			// from the list and release it.

			if (lrptp.lrpt_idx == lrptp.lrpt_count) {
				// An exhausted report goes back to the free list; later calls move on to the next
				// report.
				if ((lossReportList = lrptp.lrpt_next) == null)
					lossReportListEnd = null;
				lrptp.lrpt_next = freeLossReports;
				freeLossReports = lrptp;
			}

			// Convert the lost packet sequence number to an offset into the current send window.
			// If the packet has already by acknownledged by the peer skip it. It is possible
			// for all lost packets in the report to be acknowledged.

			int seqGap;

			if ((seqGap = lossSeq - sendWindowLeftSeq) < 0)
				seqGap += 1073741824;
			// Already acked, behind the left edge: skip it.
			if (seqGap >= 536870912)
				continue;

			// If the packet is still in the window then return it for retransmission.

			int winIdx = (sendWindowLeftIndex+seqGap) % sendWindowArraySize;
			return sendWindow[winIdx];
        }

        return null;
    }


	/**
	 * Acquires the session lock interruptibly. If the wait is interrupted it returns without the
	 * lock, so a caller's later unlock can throw IllegalMonitorStateException, which several
	 * callers catch.
	 */
	void lock() {
		if (sessionLog.isLoggable(Level.FINEST))
			sessionLog.finest("Waiting for the session lock: " + Thread.currentThread().getStackTrace()[2]);
		try {
			lock.lockInterruptibly();
		}
		catch(IllegalMonitorStateException imse) {
			imse.printStackTrace();
			throw imse;
		}
		catch (InterruptedException e) {
			sessionLog.fine("The wait for the session lock was interrupted.");
			return;
		}
		if (sessionLog.isLoggable(Level.FINEST))
			sessionLog.finest("Obtained the session lock: " + Thread.currentThread().getStackTrace()[2]);
	}

	/**
	 * Releases the session lock; the current thread must hold it.
	 */
	void unlock() {
		if (sessionLog.isLoggable(Level.FINEST))
			sessionLog.finest("Released the session lock: " + Thread.currentThread().getStackTrace()[2]);
		try {
			lock.unlock();
		}
		catch (IllegalMonitorStateException imse) {
			throw imse;
		}
	}


	/*
	 * Reset the default UDP send time and wakeup the send thread.
	 */

	void enable_udp_send() {
		// Makes the next send due now and wakes the thread.
		nextSendTime = usTimer.get();
		enable_udp_send_without_send_time_change();
	}


	/**
	 * Wakes the thread without touching nextSendTime; does nothing before the thread starts or
	 * after it ends.
	 */
	void enable_udp_send_without_send_time_change() {
		UdpThread thrd = udpThread;
		if (thrd != null && thrd.isAlive()) {
			udpThread.wakeup();
		}
	}

	void abort(IOException e) {
		// Fails the session: records the error, moves to TERMINATING unless idle, wakes one event
		// waiter and every select waiter. Works whether or not the caller holds the lock.
		boolean needUnlock = false;
		try {
			if (!lock.isHeldByCurrentThread()) {
				lock();
				needUnlock = true;
			}
			State currentState = state;
			lastError = e;
			udpTerminating = true;
			if (state != State.IDLE) {
				setState(State.TERMINATING);
			}
			event.signal(); // Wake up a thread waiting on the session event
			// signal select()
			synchronized (udpSelectWaitList) {
				for (select_wait_blk b : (LinkedList<select_wait_blk>) udpSelectWaitList.clone()) {
					b.posted = true;
					b.event.signal();
				}
				udpSelectWaitList.clear();
			}

			// Listeners hear of the error only when an active session fails, not during a close,
			// after an earlier abort or for a null error; they run on a new thread, so they never
			// execute under the session lock.
			if (currentState != State.CLOSE_PENDING && currentState != State.CLOSE_WAIT && currentState != State.CLOSING
						&& currentState != State.TERMINATING && currentState != State.IDLE && e != null) {
				final Exception error = e;
				Thread errorHandler = new Thread() {
					@Override
					public void run() {
						PropertyChangeEvent propertyChangeEvent = new PropertyChangeEvent(this, "exception", null, error);
						pcs.firePropertyChange(propertyChangeEvent);
						}
				};
				errorHandler.start();
			}
		} finally {
			if (needUnlock) {
				unlock();
			}
		}
	}


	/*
	 * Set the negotiated parameters in effect during this connection instance.
	 */

	boolean set_negotiated_parameters(int protocolVers, int maxPayload, int windowSize, int initialSequence) {

		// Ensure that the protocol versions allow
		if (protocolVers < 3) {
			lastError = new ProtocolException("Protocol version too low: " + protocolVers);
			return false;
		}

		// Verify that the protocol differences and payload size are acceptable.

		switch (state) {
		case CONNECTING:
			// The connecting side refuses a peer above version 6 or a payload above MAX_PAYLOAD.
			if (protocolVers > 6 || maxPayload > MAX_PAYLOAD) {
				lastError = new ProtocolException("Protocol version too high: " + protocolVers);
				return false;
			}
			break;

		case ACCEPT_CMPLT_WAIT:
			// The accepting side instead lowers version and payload to what it supports.
			if (protocolVers > 6)
				protocolVers = 6;
			if (maxPayload > requestedPayloadSize)
				maxPayload = requestedPayloadSize;
			break;

		default:
			break;
		}

		if (state == State.CONNECT_CMPLT_WAIT)
			protocolVers = 6;

		// Save the negotiated parameters for use during this connection

		protocolVersion = protocolVers;
		payloadSize = maxPayload;
		recompute_send_interval_limits();

		// Set the window sizes for this connection and reset the receive and
		// send window tracking variables.

		udpNegotiatedFlowWindowSize = windowSize;
		setRecvWindowSize(windowSize, (short) UdpTrace.RECV_WINDOW_CHANGE_TYPES.RWC_CONNECT_COMPLETE.ordinal());
		setSendWindowSize(windowSize, (short) UdpTrace.SEND_WINDOW_CHANGE_TYPES.SWC_CONNECT_COMPLETE.ordinal());
		recvInitialSeq = initialSequence;
		// The first expected sequence is initialSequence, so "last received" is one before it,
		// with 0 wrapping to 2^30 - 1.
		if ((recvCurrentSeq = initialSequence - 1) < 0)
			recvCurrentSeq += 1 << 30;
		lastAckRecvSeq = recvCurrentSeq;

		lastAckAcknowlegedSeq = recvCurrentSeq;
		recvWindowLeftSeq = initialSequence;
		lastAckSentSeq = recvCurrentSeq;
		nextSenderSeq = initialSequence;

		// Reset the rate control measurements for this session a minimum and a maximum
		// interval of 200ms.

		bestSustainedInterval = 200000;
		minProbedInterval = 200000;
		sendRateCaptureInterval = MIN_SR_CAPTURE_INTERVAL;
		probeInterval = DEFAULT_PROBE_INTERVAL;

		// Reset the send rate index values. For protocol versions below 6 the send
		// rate information is initialized.

		sri_array_idx = 0;
		sri_last_acked_idx = 0;
		// Version 6 starts send-rate capture after PMTU determination instead.
		if (protocolVersion < 6) {
			initialize_send_rate_info();
		}

		return true;
	}


	/**
	 * Builds the NAK entry list: first prunes or honours recent NAK descriptors to choose where to
	 * start, then scans the receive window for empty slots up to a point that leaves room for
	 * packets still in flight. Returns the entries and sets lostPktCount to the number of
	 * sequences they cover.
	 */
	int[] get_lost_packet_sequences(int maxCount, AtomicInteger lostPktCount) {
		// First check to see if any of the NAK sent descriptors have expired. Unlink
		// and free any expired ones.

		int[] sequenceNumVector = new int[maxCount];
		int lostEntryCount = 0;
		int rangeIdx;
		int lostCount = 0;
		int winCount, winIdx;

		// Set the starting sequence number of the search based on the highest ACKd sequence

		int startSeq = recvWindowLeftSeq;

		long currTime = usTimer.get();
		// Compute the receive rate in packets per second

		nak_descriptor nakdp;
		// Version 5+: a sent NAK is not repeated until RTT + one packet time + 10 ms has passed,
		// e.g. RTT 40000 and rate 4000 give 50250 us.
		if (protocolVersion >= 5) {
			int rtt;
			if ((rtt = averageRoundTripTime) == 0)
				rtt = baseRoundTripTime;
			int rate;
			if ((rate = recvRate) == 0) {
				long elapsedTime = currTime - recvRateBaseTime;
				long pktCount = cpktsReceived - recvRateBaseCpktCount;
				// Without a measured rate, use the rate since CONNECTED, or 100 if nothing has
				// arrived.
				rate = pktCount > 0 ? (int) Math.ceil(pktCount * 1e6 / elapsedTime) : 100;
			}

			while ((nakdp = nakDescriptorList) != null) {
				// Check to see if the receive window has already advanced past this
				// NAK range.

				startSeq = nakdp.nakd_lastSequence;
				int seqGap;
				if ((seqGap = startSeq - recvWindowLeftSeq) < 0)
					seqGap += 1 << 30;
				// Descriptor wholly behind the left edge: recycle it and check the next.
				if (seqGap > 536870912) {
					if ((nakDescriptorList = nakdp.nakd_next) == null) {
						nakDescriptorListEnd = null;
						startSeq = recvWindowLeftSeq;
					}
					nakdp.nakd_next = freeNakDescriptors;
					freeNakDescriptors = nakdp;
					continue;
				}

				// The leftmost section has not yet been received. If it has not expired then
				// update the starting scan sequence and terminate the pruning of the NAK list.

				if (currTime - nakdp.nakd_sendTime > rtt + (long) (1000000 / rate) + 10000) {
					// The leftmost section of the NAK list is expired so unlink the entire
					// list.

					while ((nakdp = nakDescriptorList) != null) {
						nakDescriptorList = nakdp.nakd_next;
						nakdp.nakd_next = freeNakDescriptors;
						freeNakDescriptors = nakdp;
					}
					nakDescriptorListEnd = null;
					startSeq = recvWindowLeftSeq;
					break;
				}
				else {
					// Still fresh: resume the scan just past the last sequence already NAKed.
					nakdp = nakDescriptorListEnd;
					startSeq = (nakdp.nakd_lastSequence + 1) % 1073741824;
					break;
				}
			}
		}
		else {
			// Older versions keep no NAK history; scan from the left edge every time.
			while ((nakdp = nakDescriptorList) != null) {
				nakDescriptorList = nakdp.nakd_next;
				nakdp.nakd_next = freeNakDescriptors;
				freeNakDescriptors = nakdp;
			}
			nakDescriptorListEnd = null;
			startSeq = recvWindowLeftSeq;
		}

		// Determine the latest acceptable NAK sequence number to help skip over packets that
		// are likely to be received in the immediate future.

		int maxNakSequence;
		// Leave out recent sequences: packets per ack interval scaled by nakDelay / 10 ms, so 40
		// packets and 10 ms skip the last 40.
		if ((maxNakSequence = recvCurrentSeq - (int) Math.floor((double) pktsInLastAckInterval * nakDelay / 10000.0)) < 0)
			maxNakSequence += 1 << 30;
		int seqGap;
		if ((seqGap = maxNakSequence + 1 - startSeq) < 0)
			 seqGap += 1 << 30;

		// Scan the receive window to find packets that are marked as lost. These slots
		// will be empty because the next packet expected in the receive sequence has not
		// yet arrived. Only scan up to the highest NAK sequence found and copy the
		// lost packet ranges into the list to be returned. If the receive window has
		// completely advanced over the unlinked NAK list no lost packets are reported.

		if (seqGap > 0 && seqGap < 536870912) {
			// Runs are encoded as flagged first then last: 11-13 missing, 14 present, 15 missing
			// gives [11 flagged, 13, 15] and lostCount 4.
			rangeIdx = -1;
			int lostSeq = startSeq;

			if ((winIdx = startSeq - recvWindowLeftSeq) < 0)
				winIdx += 1 << 30;
			winIdx = (recvWindowLeftIndex + winIdx) % recvWindowArraySize;
			for (winCount = 0; winCount < seqGap && lostEntryCount < maxCount; winCount++) {
				if (recvWindow[winIdx] == null) {
					if (rangeIdx == -1) {

						// This is the first received lost packet. Make the first entry in the list
						// equal to the sequence number and incrememt the list pointer.

						sequenceNumVector[lostEntryCount] = lostSeq;
						rangeIdx = lostEntryCount++;
						lostCount++;
					}
					else {

						// Otherwise there is already a list item for this range. See if the end
						// must be pushed out and set the end range flag.

						sequenceNumVector[rangeIdx] |= 0x80000000;
						sequenceNumVector[lostEntryCount] = lostSeq;
						lostCount++;
					}
				} else {
					if (rangeIdx != -1) {
						// We are transitioning from losing packets to receiving a good packet
						// in the window.

						if ((sequenceNumVector[rangeIdx] & 0x80000000) != 0)
							lostEntryCount++; // include the just completed range in the list
						rangeIdx = -1;
					}
				}
				lostSeq = (lostSeq + 1) % 1073741824;
				winIdx = (winIdx + 1) % recvWindowArraySize;
			}

			// Close a range still open at the end of the scan.
			if (rangeIdx != -1 && (sequenceNumVector[rangeIdx] & 0x80000000) != 0)
				lostEntryCount++;
		}

		lostPktCount.set(lostCount);

		if (lostEntryCount > 0) {
			// If we just prepared a NAK record for transmission then create an entry for this
			// list to maintain the send time so we do not send them too frequently.

			if ((nakdp = freeNakDescriptors) != null)
				freeNakDescriptors = nakdp.nakd_next;
			else
				nakdp = new nak_descriptor();
			nakdp.nakd_firstSequence = sequenceNumVector[0] & 0x7fffffff;
			nakdp.nakd_lastSequence = sequenceNumVector[lostEntryCount-1];
			nakdp.nakd_sendTime = currTime;
			nakdp.nakd_next = null;
			if (nakDescriptorListEnd == null)
				nakDescriptorList = nakdp;
			else
				nakDescriptorListEnd.nakd_next = nakdp;
			nakDescriptorListEnd = nakdp;
		}

		// Copy the list of lost packet sequences into a buffer of the proper size and return
		// that.

		int[] returnVector = new int[lostEntryCount];
		System.arraycopy(sequenceNumVector, 0, returnVector, 0, lostEntryCount);

		return returnVector;
	}





	/**
	 * Counts a received packet and updates recvRate. Quickstart flags start or bracket a
	 * measurement burst, whose rate is final once every slot up to the end marker is filled;
	 * otherwise a new sample is averaged in every 10 ms.
	 */
	void check_recv_rate(int pktFlags, long pktRecvTime, int pktSequence, int pktWindowIdx) throws IOException {
		cpktsReceived++;
		if ((pktFlags & 7) != 0)   {
			// One of the QuickStart flags is set.

			if (!quickstartRecvRateMeasurement) {
				// We are not currently performing a QuickStart receive rate measurement so
				// start one now.

				recvRateBaseTime = pktRecvTime;
				recvRateBaseCpktCount = cpktsReceived;
				quickstartRecvRateMeasurement = true;
				quickstartStartWindowIdx = -1;
				quickstartEndWindowIdx = -1;
				traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.CHECK_RECEIVE_RATE, (short) 0, (short) -1, (short) UdpTrace.RECV_RATE_CHANGE_REASONS.QUICKSTART_MEASURE_INTERVAL_START.ordinal(), pktRecvTime, pktSequence, pktFlags);

				// Initiate a window size change to the size of the flow window

				compute_new_recv_window_size(UdpTrace.RECV_WINDOW_CHANGE_TYPES.RWC_MEASURE_START);
			}

			// Determine if this is the last packet in the measurement window or the start
			// of a measurement window

			if ((pktFlags & 1) != 0) {


				// This is an explicit flag set to mark the start of recv quickstart window.
				// It is harmless if we were already in one, but we'll use it to reset anyway.

				quickstartStartWindowIdx = pktWindowIdx;
				traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.CHECK_RECEIVE_RATE, (short) 0, (short) -1, (short) UdpTrace.RECV_RATE_CHANGE_REASONS.QUICKSTART_MEASURE_START.ordinal(), pktRecvTime, pktSequence, 0);
			}
			else if ((pktFlags & 2) != 0) {

				// This is the marker for the end of a QuickStart receive rate measurement.
				// This means we have received all the packets sent during the send rate
				// measurement interval. We have to wait until the receive window has been
				// filled before continuing.

				quickstartEndWindowIdx = pktWindowIdx;
				traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.CHECK_RECEIVE_RATE, (short) 0, (short) -1, (short) UdpTrace.RECV_RATE_CHANGE_REASONS.QUICKSTART_MEASURE_STOP.ordinal(), pktRecvTime, pktSequence, 0);
			}

			// If we are active re-compute the measured receive rate

			long pktCount = cpktsReceived - recvRateBaseCpktCount;
			long elapsedTime = pktRecvTime - recvRateBaseTime;
			if (pktCount > 0) {
				// Packets per second: 64 packets in 16000 us give 4000.
				recvRate = (int)Math.ceil(pktCount*1e6 / elapsedTime);
			}

			// Determine if all the window positions between the start and stop markers
			// are filled.

			if (quickstartStartWindowIdx != -1 && quickstartEndWindowIdx != -1) {
				int winIdx;

				// Scan from the left edge to the end marker for an empty slot.
				for (winIdx = recvWindowLeftIndex; winIdx != quickstartEndWindowIdx; winIdx = (winIdx+1) % recvWindowArraySize)
					if (recvWindow[winIdx] == null)
						break;

				if (winIdx == quickstartEndWindowIdx) {
					// All of the packets in the QuickStart measurement interval are present in
					// the receive window. This is where we want to be to compute the average
					// receive rate.

					quickstartRecvRateMeasurement = false;
					recvRateBaseTime = pktRecvTime;
					recvRateBaseCpktCount = cpktsReceived;
					traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.CHECK_RECEIVE_RATE, (short) 0, (short) -1, (short) UdpTrace.RECV_RATE_CHANGE_REASONS.QUICKSTART_MEASURE_COMPLETE.ordinal(), elapsedTime, (int)pktCount, recvRate);

					// Compute the new receive window size and inform the peer of the change

					compute_new_recv_window_size(UdpTrace.RECV_WINDOW_CHANGE_TYPES.RWC_MEASURE_COMPLETE);

  					// Tell the peer the measured rate and new window at once.
  					send_transport_ack();
				}
			}
		}
		else if (!quickstartRecvRateMeasurement) {
			// If more than 10ms have passed since we last measured a receive rate we will compute another
			// one now. The new measurement will be averaged with the old to provide some history from which
			// to predict the changes in receive rate.

			int intervalRecvRate;

			if (recvRateBaseTime == 0) {
				recvRateBaseTime = pktRecvTime;
				recvRateBaseCpktCount = cpktsReceived;
			}
			else {
				long elapsedTime = pktRecvTime - recvRateBaseTime;
				long pktCount = cpktsReceived - recvRateBaseCpktCount;

				if (elapsedTime > 10000) {
					if (pktCount > 0) {
						intervalRecvRate = (int)Math.ceil(pktCount*1e6 / elapsedTime);
					}
					else
						intervalRecvRate = 0;

					// Average with the previous value: 4000 and 3000 give 3500.
					recvRate = (recvRate + intervalRecvRate)/2;

					// Compute the new receive window size based on the averaged measurement and,
					// if it has changed, initiate a window size update request.

					compute_new_recv_window_size(UdpTrace.RECV_WINDOW_CHANGE_TYPES.RWC_NORMAL);

					recvRateBaseTime = pktRecvTime;
					recvRateBaseCpktCount = cpktsReceived;
					traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.CHECK_RECEIVE_RATE, (short) -1, (short) -1, (short) UdpTrace.RECV_RATE_CHANGE_REASONS.NORMAL_INTERVAL.ordinal(),
									   elapsedTime, (int)pktCount, intervalRecvRate);
				}
			}
		}
	}

	/**
	 * Adds an RTT sample: raises it to 20 ms, lowers the base if smaller, and averages in two
	 * stages. Every 32 samples the short average feeds the long one, and after 8 of those the long
	 * history collapses to its current average so old values fade.
	 */
	void compute_moving_averages(int currentRtt) {
		int stAvg = 0;

		if (currentRtt < MIN_ROUND_TRIP_TIME)
			currentRtt = MIN_ROUND_TRIP_TIME;

		if (currentRtt < baseRoundTripTime)
			baseRoundTripTime = currentRtt;
		cummulativeRtt += (long)currentRtt;
		rttCount++;

		// Compute the short term average round trip time.

		shortRoundTripTimeAccumulator += currentRtt;
		shortRoundTripTimeCounter++;
		stAvg = shortRoundTripTimeAccumulator/shortRoundTripTimeCounter;

		if (shortRoundTripTimeCounter >= 32) {
			// Add the short round trip time average to the long accumulator and compute
			// the long round trip time average.

			longRoundTripTimeAccumulator += stAvg;
			longRoundTripTimeCounter++;
			averageRoundTripTime = longRoundTripTimeAccumulator / longRoundTripTimeCounter;

			// Reset the short round trip time accumulator.

			shortRoundTripTimeAccumulator = stAvg;
			shortRoundTripTimeCounter = 1;

			// Once enough short intervals have been accumulated begin to let old values
			// expire. This will prevent a slow device at the beginning of a connection
			// from skewing the round trip calculation.

			if (longRoundTripTimeCounter >= 8) {
				longRoundTripTimeAccumulator = averageRoundTripTime;
				longRoundTripTimeCounter = 1;
			}
		}
	}

    /**
     * Chooses the next receive window from the RTT and receive rate. The target covers three times
     * (RTT + nakDelay + 10 ms) of traffic: RTT 40000 us at 4000 packets per second gives
     * ceil(60000 × 4000 × 3 / 1e6) = 720 packets.
     */
    void compute_new_recv_window_size(UdpTrace.RECV_WINDOW_CHANGE_TYPES changeType) {
        long maxSustainableWindow;
        long nominalWindowRate;
        long roundTripTime;
        long reqWinSize;
        int newWindowSize = recvWindowSize;
        if ((roundTripTime = baseRoundTripTime) < MIN_ROUND_TRIP_TIME) { //20 ms is consider minimum.
            roundTripTime = MIN_ROUND_TRIP_TIME;
        }
        if ((nominalWindowRate = recvRate) == 0) {
            nominalWindowRate = 4000;
        }
        // The rate is floored at the slowest pacing, 1e6 / maxSendInterval, i.e. 5 packets per
        // second at 200 ms.
        int currentMinClientRate = 1000000 / (int) maxSendInterval;
        if (nominalWindowRate < currentMinClientRate) {
            nominalWindowRate = currentMinClientRate;
        }
        reqWinSize = (int) (Math.ceil(((double) roundTripTime + nakDelay + 10000.0) * nominalWindowRate * 3.0 / 1E06));
        if (reqWinSize == 0) { //need to get moving from zero
            reqWinSize = 1;
        }
        switch (changeType) {
        case RWC_CONNECT:
            newWindowSize = INITIAL_RECV_WIN_SIZE;
            break;
        case RWC_MEASURE_START:
            // Room for the quickstart burst.
            newWindowSize += 32;
            if (newWindowSize >= MAX_FLOW_WIN_SIZE) {
                newWindowSize = 99999;
            }
            break;
        case RWC_MEASURE_COMPLETE:
        case RWC_PMTU_COMPLETE:
            // After a measurement or PMTU, the target is added to the current window.
            maxSustainableWindow = newWindowSize + reqWinSize;
            if ((newWindowSize = (int) maxSustainableWindow) >= MAX_FLOW_WIN_SIZE) {
                newWindowSize = 99999;
            }
            if (newWindowSize < MIN_FLOW_WIN_SIZE) {
                newWindowSize = MIN_FLOW_WIN_SIZE;
            }
            break;
        case RWC_NORMAL:
            // Grows straight to the target, shrinks by at most ceil(10%) per call, and stays
            // unchanged when within that step.
            if (reqWinSize >= newWindowSize) {
                if (reqWinSize >= MAX_FLOW_WIN_SIZE) {
                    reqWinSize = 99999;
                }
                newWindowSize = (int) reqWinSize;
            } else {
                //shrink by at most 10% per step
                int maxDecrement = (int) (Math.ceil(newWindowSize * 0.1 ));
                if ((newWindowSize - reqWinSize ) > maxDecrement) {
                    newWindowSize -= maxDecrement;
                }
                if (newWindowSize < MIN_FLOW_WIN_SIZE) {
                    newWindowSize = MIN_FLOW_WIN_SIZE;
                }
            }
            break;
        case RWC_IDLE:
            // Idle: shrink by floor(10%) toward the target, so 1000 with target 720 becomes 900,
            // never below 128.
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

    /**
     * Recomputes the pacing bounds from the bandwidth limits and payload, clamps sendInterval into
     * them and clears bandwidthMeasured, forcing a new quickstart measurement.
     */
    void recompute_send_interval_limits() {
        long origInterval = minSendInterval;
        if (udpMaxBandwidth == 0) {
            minSendInterval = 1;
        } else {
            // Bytes per second to microseconds per packet: 1,024,000 B/s at payload 1024 is 1000
            // packets per second, so 1000 us.
            minSendInterval = (long) (Math.ceil(1E06 / (udpMaxBandwidth / (double) payloadSize) ));
        }
        if (minSendInterval != origInterval) {
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.RATE_PARAMETER_SET, (short) -1,
                    (short) -1, (short) UdpTrace.RATE_PARAMETER_TYPES.CEILING.ordinal(),
                    minSendInterval, (int) udpMaxBandwidth, payloadSize);
        }
        origInterval = maxSendInterval;
        if (udpMinBandwidth == 0) {
            maxSendInterval = MAX_SEND_INTERVAL;
        } else {
            maxSendInterval =
                    (long) (Math.ceil(1E06 / (udpMinBandwidth / (double) payloadSize) ));
        }
        if (maxSendInterval != origInterval) {
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.RATE_PARAMETER_SET, (short) -1,
                    (short) -1, (short) UdpTrace.RATE_PARAMETER_TYPES.FLOOR.ordinal(),
                    maxSendInterval, (int) udpMinBandwidth, payloadSize);
        }
        origInterval = sendInterval;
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

    /**
     * Adopts a payload size and logs the on-wire packet size, payload plus 8.
     */
    void set_payload_size(int newPayloadSize) {
        payloadSize = newPayloadSize;
        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DATAGRAM_BUFFER_PAYLOAD,
                (short) -1, (short) -1, (short) -1,
                newPayloadSize, 0, 0);
        sessionLog.info("WAN Accelerated " +  id + " Channel using UDP packet size of "
                + (payloadSize + 8) + " bytes");
    }

    /**
     * Sets how many packets a capture block spans. Unmeasured or measurement blocks use the
     * quickstart burst; otherwise capture interval / send interval, aiming for 100..199 packets by
     * moving the capture interval in 100 ms steps.
     */
    void set_send_rate_packet_counts(send_rate_info srip) {
        if (((srip.sri_flags & SRI_MEASUREMENT_ENTRY) != 0) || !bandwidthMeasured) {
            //not yet measured!
            srip.sri_pkts_send_count = quickstartBurstSize;
        } else {
            // Interval 2000 us with a 100 ms capture gives 50; widening to 200 ms gives 100, and
            // probes then run every 2 blocks.
            if ((srip.sri_pkts_send_count = (int) (sendRateCaptureInterval / srip.sri_send_interval)) < 100) {
                //too few packets per capture: widen the capture interval
                while (((srip.sri_pkts_send_count =
                                (int) (sendRateCaptureInterval / srip.sri_send_interval)) < 100)
                        && (sendRateCaptureInterval < MAX_SR_CAPTURE_INTERVAL)) {
                    sendRateCaptureInterval += 100000;
                }
                if (sendRateCaptureInterval > MIN_SR_CAPTURE_INTERVAL) {
                    probeInterval = 2;
                }
            } else if (srip.sri_pkts_send_count >= 200) {
                //too many packets per capture: narrow the capture interval
                while (((srip.sri_pkts_send_count =
                                (int) (sendRateCaptureInterval / srip.sri_send_interval)) >= 100)
                        && (sendRateCaptureInterval > MIN_SR_CAPTURE_INTERVAL)) {
                    sendRateCaptureInterval -= 100000;
                }
                if (sendRateCaptureInterval == MIN_SR_CAPTURE_INTERVAL) {
                    probeInterval = DEFAULT_PROBE_INTERVAL;
                }
            }
        }
        // Fresh counters for the new block.
        srip.sri_pkts_remaining = srip.sri_pkts_send_count;
        srip.sri_pkts_resent_count = 0;
        srip.sri_pkts_lost_count = 0;
        srip.sri_stalled_count = 0;
    }

    /**
     * Starts the send-rate block at sri_array_idx and decides its kind: paused, quickstart
     * measurement, probe or regular.
     */
    void initialize_send_rate_info() {
        short startType = 2;
        send_rate_info srip;
        long currTime;
        srip = sri_array[sri_array_idx];
        currTime = usTimer.get();
        // Probes are considered only for block indexes that are not multiples of probeInterval.
        boolean probeCheck = ( ( sri_array_idx % probeInterval ) == 0);
        srip.sri_flags = SRI_ENTRY_VALID;
        srip.sri_first_sequence = sendCurrentSeq;
        srip.sri_last_sequence = 0;
        srip.sri_start_time = currTime;
        srip.sri_capture_time = 0;
        srip.sri_send_interval = sendInterval;
        srip.sri_recv_bandwidth_accumulator = 0;
        srip.sri_recv_bandwidth_counter = 0;
        // While paused the block is stamped but gets no packet counts.
        if (sendsPaused) {
            //sends are paused, no probe and no capture setup
            return;
        } else if (!bandwidthMeasured) {
            // A measurement needs a full burst queued and every earlier packet acked; otherwise
            // sends pause until those acks arrive.
            if (sendCpktQueueCount >= quickstartBurstSize) {
                int lastSentSeq;
                if (((lastSentSeq = sendCurrentSeq - 1) < 0)) {
                    lastSentSeq += 1073741824;
                }
                if (lastSentSeq == lastAckRecvdSeq) {
                    //only go when last packet before this window has been acked
                    srip.sri_flags |= SRI_MEASUREMENT_ENTRY;
                    // The burst runs at the fastest allowed pacing.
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
                // Probe interval is interval / increment factor, e.g. 250 / 1.04 gives 240; when
                // that gains under 1 packet per second the rate is raised by exactly 1, so 200000
                // us becomes 166666.
                if (((proposedInterval =
                                (long) Math.floor(sendInterval / rateIncrementFactor[udpAggressiveness])) <
                        minSendInterval)) {
                    proposedInterval = minSendInterval;
                }
                if (proposedInterval < sendInterval) {
                    double oldSendRate = 1E06 / sendInterval;
                    double newSendRate = 1E06 / proposedInterval;
                    if ((newSendRate - oldSendRate) < 1) {
                        proposedInterval = (long) (1E06 / (oldSendRate + 1));
                    }
                    srip.sri_send_interval = proposedInterval;
                    srip.sri_flags |= SRI_RATE_PROBE;
                    startType = 1;
                    if (srip.sri_send_interval < minProbedInterval) {
                        minProbedInterval = srip.sri_send_interval;
                    }
                    // One probe at a time until check_send_rate evaluates it.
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

    /**
     * Enters a PMTU state with long timers and 200 ms pacing; the server immediately sends two
     * probes per size, 528 up to 1464, or two per table entry at the current payload when not
     * negotiating.
     */
    void start_pmtu_determination(State state) throws IOException {
        long currTime = usTimer.get();
        nextAckTime = nextSendTime = currTime + CONNECT_TIMEOUT;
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
                payloadSize = pathMtuCheckSizeTable[0];
                // start off with the smallest size!
                for (int i = 0; i < pathMtuCheckSizeTableSize; i++) {
                    send_transport_pmtu(1, pmtuSequence++, pathMtuCheckSizeTable[i]);
                    send_transport_pmtu(1, pmtuSequence++, pathMtuCheckSizeTable[i]);
                }
            } else {
                for (int i = 0; i < pathMtuCheckSizeTableSize; i++) {
                    send_transport_pmtu(1, pmtuSequence++, payloadSize);
                    send_transport_pmtu(1, pmtuSequence++, payloadSize);
                }
            }
            // Last probe sequence, so the server knows when all have arrived.
            pmtuMaxSequence = pmtuSequence - 1;
        }
    }

    /**
     * Records a send event in the current block. When the block's last packet goes out it is
     * closed with its sequence and time, a measurement pauses sending, and the next block in the
     * ring is started and returned.
     */
    send_rate_info capture_send_rate_info(SEND_RATE_INFO_TYPES infoType, int seqNumber) {
        send_rate_info srip = sri_array[sri_array_idx];
        switch (infoType) {
        case PACKET_SENT:
            if (--srip.sri_pkts_remaining > 0) {
                return srip;
            }
            //last packet of this capture interval has gone out
            srip.sri_last_sequence = seqNumber;
            srip.sri_capture_time = usTimer.get();
            srip.sri_flags |= SRI_SENDS_COMPLETE;
            // The achieved rate counts resends too.
            long elapsedUs = srip.sri_capture_time - srip.sri_start_time;
            double sendRate = ((double) srip.sri_pkts_send_count + srip.sri_pkts_resent_count) * 1E06
                    / elapsedUs;
            double nominalSendRate = 1E06 / srip.sri_send_interval;
            if ((srip.sri_flags & SRI_MEASUREMENT_ENTRY) != 0) {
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

    /**
     * Slows pacing after a bad block: interval / decrement factor, e.g. 250 / 0.93 rounds up to
     * 269, capped at maxSendInterval. Applied only when slower than the current interval, and then
     * probes are suppressed for probeDelay / (capture interval in 100 ms units) blocks, e.g. 4 / 2
     * = 2.
     */
    protected void decrement_send_rate(int sriIdx, UdpTrace.RATE_DECREMENT_REASONS reason, double reasonParm) {
        send_rate_info srip = sri_array[sriIdx];
        int traceValue = 0;
        long proposedInterval = (int) (Math.ceil(srip.sri_send_interval / rateDecrementFactor[udpAggressiveness]));
        switch (reason) {
        case UNSUSTAINABLE_SEND_RATE:
        case LOW_BANDWIDTH:
            // Trace values in percent or per mille.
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

    /**
     * Evaluates a finished capture block and adjusts sendInterval: a measurement sets the interval
     * from the peer's rate or retries with a smaller burst, a probe is adopted only if it was
     * sustainable with acceptable receive ratio and loss, and a regular block can trigger a
     * decrement. The block is then marked reclaimable.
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

        if (pktLossTolerance == 0)
            lossTolerance = packetLossTolerance[udpAggressiveness];
        else
            lossTolerance = (double)pktLossTolerance / 100.0;

        actualInterval = srip.sri_capture_time - srip.sri_start_time;

        // Achieved rate against nominal rate; loss is lost over sent plus lost.
        sendRate = (((double)srip.sri_pkts_send_count +
                        (double)srip.sri_pkts_resent_count) * 1000000) / (double)actualInterval;

        nominalSendRate = 1000000 / (double)srip.sri_send_interval;

        lossRate = (double)srip.sri_pkts_lost_count /
            ((double)srip.sri_pkts_send_count + (double)srip.sri_pkts_lost_count);

        // Version 5+ uses the mean rate the peer reported in acks; otherwise the rate is estimated
        // from how many acks came back against about one per 10 ms.
        if (protocolVersion >= 5 && srip.sri_recv_bandwidth_accumulator != 0)
            recvRate = (double)srip.sri_recv_bandwidth_accumulator / (double)srip.sri_recv_bandwidth_counter;
        else {
            long    nominalAcksPerSecond;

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

            // Loss in the burst: halve it, and once it would drop below 4 packets give up
            // measuring and settle at 100 ms pacing.
            if (srip.sri_pkts_lost_count > 0) {
                if ((quickstartBurstSize >>= 1) < MIN_QUICKSTART_BURST) {
                    quickstartBurstSize = QUICKSTART_BURST;
                    sendInterval = FAILED_QUCIKSTART_INTERVAL;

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
                if (protocolVersion < 6 && srip.sri_stalled_count > 0)
                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RATE_CAPTURE,
                        (short)1,
                        (short)-1,
                        (short)UdpTrace.SEND_RATE_CHANGE_REASONS.RESTART_MEASUREMENT_INTERVAL.ordinal(),
                        (long)0,
                        0,
                        0 );
                else {
                    // No loss: pace at the peer's rate, so 4000 packets per second gives 250 us.
                    quickstartBurstSize = QUICKSTART_BURST;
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

            // Resume regular sending with one suppressed probe slot.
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

                // Running loss covers about one second of blocks: with 100 ms blocks, the last 10.
                lossIntervalCount = 1000000 / sendRateCaptureInterval;
                index = runningIntervalLossCount % 10;
                itemCount = 1;
                runningIntervalLossRate[index] = lossRate;
                ++runningIntervalLossCount;

                if ((startCount = runningIntervalLossCount - lossIntervalCount) <= 0)
                    startCount = 0;

                startCount %= 10;

                while (startCount != index) {
                    runningLossRate += runningIntervalLossRate[startCount];
                    ++itemCount;
                    startCount = (startCount + 1) % 10;
                }

                runningLossRate /= (double)itemCount;

                // Checked in order: sent too slowly, peer received too little, too much loss.
                if ((sendRate / nominalSendRate) < sustainableSendRateThreshold[udpAggressiveness])             // Not sustainable.
                    decrement_send_rate(idx, UdpTrace.RATE_DECREMENT_REASONS.UNSUSTAINABLE_SEND_RATE, sendRate / nominalSendRate);
                else if ((recvRate / sendRate) < lowRecvRateTolerance)
                    decrement_send_rate(idx, UdpTrace.RATE_DECREMENT_REASONS.LOW_BANDWIDTH, recvRate / sendRate);
                else if (runningLossRate > lossTolerance) {
                    decrement_send_rate(idx, UdpTrace.RATE_DECREMENT_REASONS.PACKET_LOSS, runningLossRate);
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

            if (sendsPaused) {
                sendsPaused = false;
                initialize_send_rate_info();
                enable_udp_send();
            }
        }

        srip.sri_flags &= ~SRI_ENTRY_VALID;                 // It's ready to be reclaimed.
    }

    /**
     * Finds the block that sent a sequence by walking forward from the last acked block past
     * completed blocks whose last sequence is behind it; stops at the block being filled.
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

    /**
     * Charges a loss to the block that sent the sequence.
     */
    void update_send_rate_loss_info(int lostSeq) {
        int sribIdx;

        if ((sribIdx = find_appropriate_sri_block(lostSeq)) < 0)
            return;

        sri_array[sribIdx].sri_pkts_lost_count++;
    }

    /**
     * Starts a close suited to the state: unconnected sessions are reset, a connecting one after
     * rejecting the peer, and reset releases the caller's lock; established ones go CLOSE_PENDING
     * so udp_send_check drains and sends SHUTDOWN; CLOSE_WAIT ends at once.
     */
    public void shutdown() throws IOException {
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
     * Returns the session to IDLE: stops and joins the thread, resets sequences, windows and
     * addresses, sends a RESET, releases connections and drains the pool. It must be called with
     * the lock held and returns with it released.
     */
    void reset() throws IOException {
        if (sessionLog.isLoggable(Level.FINEST)) {
            sessionLog.finest("Invoked UdpSession 'reset()' method for address: " + getAgentAddress());
        }
        udpTerminating = true;

        if (udpThread != null) {
            if (udpThread.isAlive() && Thread.currentThread() != udpThread) {
                enable_udp_send();
                sessionLog.finer("Joining the UDP thread.");

                // The thread needs the lock to leave its loop, so it is released while joining.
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
        protocolVersion = 6;
        payloadSize = INITIAL_PAYLOAD;

        setRecvWindowSize(INITIAL_RECV_WIN_SIZE, (short)UdpTrace.RECV_WINDOW_CHANGE_TYPES.RWC_CONNECT.ordinal());
        setSendWindowSize(128, (short)UdpTrace.SEND_WINDOW_CHANGE_TYPES.SWC_CONNECT.ordinal());

        ackInterval = 10000;                            // 10ms

        curr_cnct_seq = 0;

        lastError = null;

        // Sent on the still-open channel.
        send_transport_rejection();

        remoteAddress = null;
        relayAddress = null;

        relayedConnection = false;

        setState(State.IDLE);

        terminate_connections();

        // The pool is rebuilt by the next connect.
        drainBuffers();

        unlock();
    }

    /**
     * Releases every non-idle connection; active ones are also sent a rejection, whose failure is
     * ignored.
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
     * Returns null for a connection count outside 1..32.
     */
    public static UdpSession initialize(int maxConnections, String logInstance, String id, int traceMask) throws UdpBaseException {
        if (maxConnections < 1 || maxConnections > MAX_UDP_CONNECTIONS)
            return(null);

        return new UdpSession(maxConnections, logInstance, id, traceMask);
    }

    /**
     * True for the wildcard, loopback or any address bound to a local interface; lookup errors
     * count as not local.
     */
    public static boolean isThisMyIpAddress(InetAddress addr) {
        // Check if the address is a valid special local or loop back
        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
            return true;

        // Check if the address is defined on any interface
        try {
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
            return false;
        }
    }

  //---------------------------------------------------------------------------
  // Name....: dumpTrace
  // Desc....: Dump the trace records to the given writer
  //---------------------------------------------------------------------------
  public void dumpTrace(FileWriter fileWriter, String idTag) {
    try {
      // Write errors are swallowed.
      traceCtx.udp_trace_print(payloadSize, idTag, fileWriter);
    }
    catch (IOException ioe) {
      // Nothing to do if trace isn't written
    }
  }

  /* Averages the timing samples, ignoring the samples that lie at or above
   * one standard deviation over the mean, so that spurious long waits do
   * not distort the result.
   */
  private long getStatisticallyValidAverageTime(long [] sample) {
    // Variance is the integer mean of squares minus the squared mean: [10,10,10,40] gives mean 17,
    // 475 - 289 = 186, deviation 13, so 40 is dropped and the result is 10.
    long sum = 0;
    long squaredSum = 0;
    
    // Get the key values
    int sampleSize = sample.length;
    for(int i = 0 ; i < sampleSize ; i++) {
      sum += sample[i];
      squaredSum += (sample[i] * sample[i]);
    }
    long average = sum / sampleSize;
    double dev = (squaredSum /sampleSize) - (average * average);
    long stdDev = (long) Math.sqrt(dev);

    int validSamples = 0;
    sum = 0;
    squaredSum = 0;
    for(int i = 0 ; i < sampleSize ; i++) {
      if (sample[i] < (average + stdDev)) {
        sum += sample[i];
        squaredSum += (sample[i] * sample[i]);
        validSamples++;
      }
    }
    // If every sample was dropped, the plain mean is kept.
    if (validSamples > 0) {
      average = sum/validSamples;
    }
    return(average);
  }

  //---------------------------------------------------------------------------
  // Name....: connect
  //---------------------------------------------------------------------------
  public void connect (InetSocketAddress address, int timeout) 
    throws IOException {

    // Connects to address, waiting up to timeout microseconds (negative waits without limit, 0
    // returns at once). Opens and binds the channel, measures timer granularity, starts UdpThread,
    // seeds sequences and enters CONNECTING, after which the thread sends CONNECT packets. On
    // failure the session is reset and the error thrown.
    int i;
    
    try {
      lock();

      if (state != State.IDLE)
        throw new IOException ("Session has already been connected.");

      // A previous reset drains the buffer pool, so it is recreated for the new connection.
      synchronized (bufferLock) {
        if (buffers == null) {
          try {
            buffers = new Buffers();
          } catch (UdpBaseException e) {
            throw new IOException(e.getMessage());
          }
        }
      }

      remoteAddress = address;
      
      // The socket connects to the relay when one is set.
      if (relayAddress != null)
        address = relayAddress;

      try {
        // Open a channel and connect to address
        channel = DatagramChannel.open();
        channel.connect (address);
        socket = channel.socket();

        // Figure out a local binding port, if one was specified
        if (localUdpPortNumber > 0) {
          // When one is specified, disconnect, close, then reopen
          //  and try binding to specific ports
          channel.disconnect();
          socket.close();

          channel = DatagramChannel.open();
          socket = channel.socket();

          // Get the local address that will be bound to the port
          InetAddress localAddress = socket.getLocalAddress();

          // Remote addresses search the configured port range; local
          //  addresses get an ephemeral port
          if (!isThisMyIpAddress(address.getAddress())) {
            // Increment the local port number until a free port is found
            //  starting with the base and working up to the max range specified
            //
            for (i = localUdpPortNumber; ; i++) {
              try {
                sessionLog.finer("Trying to bind to " + localAddress.getHostAddress() + ":" + i);
                // Ports are tried upward from localUdpPortNumber; each failure closes and reopens
                // the channel, and passing the end of the range fails the connect.
                socket.setReuseAddress(false);
                socket.bind(new InetSocketAddress(localAddress, i));
                channel.connect (address);
                sessionLog.finer("Bound to " + i);
                break;
              }
              catch (BindException e) {
                socket.close();
                if ((i + 1) > (localUdpPortNumber + localUdpPortRange))
                    throw new IOException ("Cannot find a free UDP port in the range " + localUdpPortNumber + "-" + (localUdpPortNumber + localUdpPortRange));

                channel = DatagramChannel.open();
                socket = channel.socket();
              }
            }
          }
          else {
            // Bind to a new ephemeral port
            //
            try {
              sessionLog.finer("Trying to bind to " + localAddress.getHostAddress() + ":0");
              socket.setReuseAddress (false);
              socket.bind(new InetSocketAddress(localAddress, 0));
              channel.connect (address);
              sessionLog.finer("Bound to " + socket.getLocalPort());
            }
            catch (BindException e) {
              socket.close();
              throw new IOException("Cannot bind to a free UDP ephemeral port");
            }
          }
        }
        // Non-blocking, as the reader loop requires.
        channel.configureBlocking (false);
      }
      catch (IOException e) {
        // Close whatever was opened before rethrowing.
        if (socket != null && !socket.isClosed())
          socket.close();
        if (channel != null && channel.isOpen())
          channel.close();

        sessionLog.severe ("Unable to initialize datagram socket:  " + e.getMessage()); 
        throw e;
      }

      // Calculate the timing to be input into the wait routine
      int sampleSize = 20;
      long [] samples = new long[sampleSize];
      long lockSupportTime = 0;
      long sleepTime = 0;
      long start;
      long end;
      // Measure the time to park
      for (i = 0 ; i < sampleSize ; i++) {
        start = usTimer.get();
        // Time 20 one-microsecond parks and 20 one-millisecond sleeps; the method with the lower
        // typical cost becomes udp_event_wait's spin primitive.
        LockSupport.parkNanos(1000);
        end = usTimer.get();
        samples[i] = end - start;
      }
      lockSupportTime = getStatisticallyValidAverageTime(samples);
      
      // Measure the time to sleep
      for (i = 0 ; i < sampleSize ; i++) {
        start = usTimer.get();
        try {
           Thread.sleep(1);
        } catch (InterruptedException ex) {
          // Ignored, the sample is still taken
        }
        end = usTimer.get();
        samples[i] = end - start;
      }
      sleepTime = getStatisticallyValidAverageTime(samples);

      // Determine which timing method has a lower floor
      if (sleepTime < lockSupportTime) {
        // The finest values are kept in nanoseconds.
        this.finestParkNanos = sleepTime * 1000L;
        this.useLockSupport = false;
      }
      else {
        this.finestParkNanos = lockSupportTime * 1000L;
        this.useLockSupport = true;
      }
      this.finestSleepNanos = sleepTime * 1000L;
      // Put these values in the trace file for reference
      traceCtx.udp_trace (UdpTrace.TRACE_RECORD_TYPES.JAVA_WAIT_METHOD, 
                          (this.useLockSupport ? (short) 0 : (short) 1), (short) -1, (short) -1, 
                          this.finestParkNanos, 0, 0);


      // Start the udp thread
      udpThread = new UdpThread();
      // The thread blocks on the lock held here until the wait below releases it, so the values
      // set next are in place before it sends.
      udpThread.start();

      // Derive a non-zero initial sequence from the timer
      //
      while (sendInitialSeq == 0) {
        long currTime = usTimer.get();	
        // Low byte of the timer moved to bits 22..29, so 5 gives 20971520; repeats while the
        // result is 0, and a value kept from an earlier connect is reused.
        sendInitialSeq = ((int)(((currTime&0xff) * 0x40000000L) >> 8));
      }

      sendCurrentSeq = sendInitialSeq;
      sendWindowLeftSeq = sendInitialSeq;

      // Init the receive and ack sequence values
      recvCurrentSeq = -1;
      nextSenderSeq = -1;
      lastAckAcknowlegedSeq = -1;
      curr_ack_seq = 0;
      last_ack_seq = -1;

      // Set the current protocol version and payload size
      protocolVersion = 6;
      payloadSize = this.requestedPayloadSize;

      // Initial window sizes
      setRecvWindowSize(INITIAL_RECV_WIN_SIZE, (short)UdpTrace.RECV_WINDOW_CHANGE_TYPES.RWC_CONNECT.ordinal());
      setSendWindowSize(128, (short)UdpTrace.SEND_WINDOW_CHANGE_TYPES.SWC_CONNECT.ordinal());

      // Init send time so that first frame goes out at once
      nextSendTime = usTimer.get();

      // Clear out the open/close sequence numbers
      curr_cnct_seq = 0;

      // Try to send a CONNECT message.
      //
      lastError = null;
      setState(State.CONNECTING);
      enable_udp_send();

      // Now wait for the connection to instantiate
      if (timeout != 0) {
        try {

          if (timeout < 0) {
           // await releases the lock, letting the thread run the handshake.
           event.await();
          }
          else {
            // The timeout is in microseconds.
            if(!event.await(timeout, TimeUnit.MICROSECONDS))
              { 
                // reset releases the lock; the finally's unlock then fails and that failure is
                // ignored.
                reset();
                throw new TimedOutException(); 
              }
          }
        }
        catch (InterruptedException ex) {
        }

        // If the state isn't 'connected', throw the appropriate exception
        //  in order to give the user a reason why
        if (state != State.CONNECTED && lastError != null) {
          // Save the error before reset clears it.
          IOException savedError = lastError;
          reset();
          throw savedError;
        }
      }
    }
    finally {
      try {
        unlock();
      }
      catch (IllegalMonitorStateException spe) { /* Ignore */ }
    }
  }

  //--------------------------------------------------------------------------
  // Name....: finishConnect
  //--------------------------------------------------------------------------

  public void finishConnect (int timeout)  
    throws IOException {
    // Waits for a connect started with timeout 0, using the same microsecond timeout rules; a
    // connected session just clears lastError, and a closing one throws
    // ConnectionAbortedException.
    try {
      lock();

      if (state == State.IDLE)
        throw new IOException ("The session is not in the correct state.");

      switch (state) {
        case CONNECTING:
        case CONNECT_CMPLT_WAIT:

        try {
          if (timeout < 0)
            event.await();
          else
            if(!event.await(timeout, TimeUnit.MICROSECONDS))
              throw new TimedOutException();
        }
        catch (InterruptedException ex) {
        }

        if (state != State.CONNECTED && lastError != null)
          throw lastError;

        break;

        case CONNECTED:
          lastError = null;
          break;

        default:
          throw new ConnectionAbortedException();
      }
    }
    finally {
      unlock();
    }
  }

  public InetSocketAddress getAgentAddress() {
    lock ();
    InetSocketAddress tmp = remoteAddress;
    unlock();
    return tmp;
  }

  public int getMaximumBandwidth() {
    int bw = 0;
    lock();
    if (udpMaxBandwidth != 0) {
      // udpMaxBandwidth is already stored in bytes per second; with no limit set, this reports
      // 1,000,000 packets per second times payloadSize.
      bw = (int) udpMaxBandwidth;
    }
    else {
      bw = (int) Math.ceil(1000000 * (double) payloadSize / 1.0);
    }
    unlock();
    return bw;
  }

  public void setMaximumBandwidth(long intCmdArg) {
    // Sets the ceiling in bytes per second: 0 or less removes it, other values are clamped to
    // 7400..1,480,000,000 and pull the floor down if it is higher.
    lock();
    if (intCmdArg <= 0)
      udpMaxBandwidth = 0;
    else {
      // A packets-per-second figure is computed and clamped first, then replaced by the byte value
      // below.
      udpMaxBandwidth = (long) (intCmdArg / payloadSize);
      if (udpMaxBandwidth < MIN_BANDWIDTH) udpMaxBandwidth = MIN_BANDWIDTH;
      if (udpMaxBandwidth > MAX_BANDWIDTH) udpMaxBandwidth = MAX_BANDWIDTH;
      if (udpMaxBandwidth < udpMinBandwidth) udpMinBandwidth = udpMaxBandwidth;

      int maxBW = (int) Math.ceil(1.48E09);
      int minBW = (int) Math.ceil(7400.0);

      if (intCmdArg < 0)
        intCmdArg = 0;
      else if (intCmdArg > maxBW)
        intCmdArg = maxBW;
      else if (intCmdArg < minBW)
        intCmdArg = minBW;

      udpMaxBandwidth = intCmdArg;
      if (intCmdArg != 0 && udpMinBandwidth != 0 && udpMaxBandwidth < udpMinBandwidth)
        udpMinBandwidth = udpMaxBandwidth;

      // Must redo the max and min send intervals
      minSendInterval = 0;
    }
    // Zeroing minSendInterval above makes the recompute see a change and trace the new ceiling.
    recompute_send_interval_limits();
    unlock();
  }

  public long getMinimumBandwidth() {
    int bw = 0;
    lock();
    if (udpMinBandwidth != 0) {
      // udpMinBandwidth is already stored in bytes per second.
      bw = (int) udpMinBandwidth;
    }
    else {
      // Without a floor, reports payloadSize × 5 bytes per second, the rate at the 200 ms slowest
      // pacing.
      bw = (int) Math.ceil(1000000 * (double) payloadSize / 200000.0);
    }
    unlock();
    return bw;
  }

  public void setMinimumBandwidth(long intCmdArg) {
    lock();

    int minBW;
    int maxBW;
    minBW = (int) Math.ceil(100.0 * 74 / 1);
    maxBW = (int) Math.ceil(1.48E09);

    // Negative means no floor; 0 and positive values are clamped to 7400..1,480,000,000, and the
    // ceiling is raised if lower.
    if (intCmdArg < 0)
      intCmdArg = 0;
    else if (intCmdArg < minBW)
      intCmdArg = minBW;
    else if (intCmdArg > maxBW)
      intCmdArg = maxBW;

    udpMinBandwidth = intCmdArg;
    if (intCmdArg != 0 && udpMaxBandwidth != 0 && udpMinBandwidth > udpMaxBandwidth)
      udpMaxBandwidth = udpMinBandwidth;

    // Must redo the max and min send intervals
    maxSendInterval = 0;
    recompute_send_interval_limits();
    unlock();
  }

  /**
   * Read by the next connect; 0 or less leaves the port choice to the system.
   */
  public void setLocalUdpPortNumber (int portNumber) {
    localUdpPortNumber = portNumber;
  }

  /**
   * Number of ports above the base that connect may try.
   */
  public void setLocalUdpPortRange (int portRange) {
    localUdpPortRange = portRange;
  }

  public int getAggressiveness() {
    lock();
    int tmp = udpAggressiveness;
    unlock();
    return tmp;
  }

  public void setAggressiveness(int intCmdArg) {
    lock();
    // Clamped to 0..2 because it indexes the rate tables.
    udpAggressiveness = intCmdArg;
    if (udpAggressiveness < 0) 
      udpAggressiveness = 0;
    else if (udpAggressiveness > 2) 
      udpAggressiveness = 2;

    unlock();
  }

  public int getTickleInterval() {
    lock();
    int tmp = tickleInterval;
    unlock();
    return tmp;
  }

  public void setTickleInterval(int intCmdArg) {
    lock();
    tickleInterval = intCmdArg;
    if (tickleInterval < MIN_TICKLE_INTERVAL) 
      tickleInterval = MIN_TICKLE_INTERVAL;
    else if (tickleInterval > MAX_TICKLE_INTERVAL) 
      tickleInterval = MAX_TICKLE_INTERVAL;

    unlock();
  }

  public double getTickleThreshold() {
    lock();
    double tmp = tickleThreshold;
    unlock();
    return tmp;
  }

  public void setTickleThreshold(int intCmdArg) {
    lock();
    tickleThreshold = intCmdArg;
    if (tickleThreshold < MIN_TICKLE_THRESHOLD) 
      tickleThreshold = MIN_TICKLE_THRESHOLD;
    else if (tickleThreshold > MAX_TICKLE_THRESHOLD) 
      tickleThreshold = MAX_TICKLE_THRESHOLD;

    unlock();
  }

  public int getBurstQuantum() {
    lock();
    int tmp = burstQuantum;
    unlock();
    return tmp;
  }

  public void setBurstQuantum(int intCmdArg) {
    lock();
    // Negative restores the default, 0 disables bursting (one packet per pass and no select-based
    // waits), larger values are capped at 10000 us.
    if (intCmdArg < 0)
      burstQuantum = DEF_BURST_QUANTUM;
    else if (intCmdArg > MAX_BURST_QUANTUM) 
      burstQuantum = MAX_BURST_QUANTUM;
    else 
      burstQuantum = intCmdArg;

    unlock();
  }

  public InetSocketAddress getRelay () {
    lock();
    InetSocketAddress tmp = relayAddress;
    unlock();
    return tmp;
  }

  public void setRelay (InetSocketAddress address) {
    lock ();
    // Takes effect at the next connect.
    relayAddress = address;
    unlock();
  }

  public UdpConnection create (byte handle) 
    throws IOException {

    UdpConnection cnp = null;
    try {
      // lock.lock() is used, so this wait cannot be interrupted.
      lock.lock();

      // Closing states follow CONNECTED in the enum, so this rejects idle and closing sessions
      // while allowing handshake and PMTU states.
      if (state == State.IDLE || state.ordinal() > State.CONNECTED.ordinal())
        throw new IOException ("Session has not been established yet.");

      // Find a free connection for the handle
      cnp = find_free_connection (handle);
      cnp.setState(UdpConnection.State.INITIALIZING);
    }
    finally {
      lock.unlock();
    }
    return (cnp);
  }

  //--------------------------------------------------------------------------
  // Name....: getStatistics
  //--------------------------------------------------------------------------

  public SessionStatistics getStatistics () {

    // Counters are copied under the lock so they form one snapshot.
    lock();

    // Copy connection-level statistics
    SessionStatistics stats = new SessionStatistics ();

    stats.pkts_received = cpktsReceived;
    stats.pkts_rejected_dup = cpktsRejectedDuplicate;
    stats.pkts_rejected_left = cpktsRejectedLeft;
    stats.pkts_rejected_right = cpktsRejectedRight;

    stats.pkts_resent = cpktsResent;
    stats.pkts_sent = cpktsSent;
    stats.pkts_acked = cpktsAcked;

    stats.send_window_filled_count = sendWindowFilledCount;
    stats.recv_window_hwm = recvWindowHighWaterMark;
    stats.send_window_hwm = sendWindowHighWaterMark;

    stats.bytes_received = cpktBytesReceived;
    stats.bytes_sent = cpktBytesSent;
    stats.bytes_resent = cpktBytesResent;
    stats.bytes_acked = cpktBytesAcked;

    unlock();
    return (stats);
  }

  //--------------------------------------------------------------------------
  // Name....: disconnect
  //--------------------------------------------------------------------------

  public void disconnect (int timeout) throws IOException {

    try {
      // Closes the session, waiting up to timeout milliseconds for the close handshake; a negative
      // timeout waits without limit.
      lock();

      // Set the shutdown attempts from the total timeout and the round trip time
      if (timeout < 0) {
        shutdownAttemptCount = 10;
      }
      else {
        // Timeout 2000 ms with a 40 ms average RTT gives 2,000,000 / 60,000 = 33 attempts, capped
        // at 10; results under 1 become 2.
        shutdownAttemptCount = (int) (timeout * 1000L / (averageRoundTripTime + 20000L));
        if (shutdownAttemptCount < 1)
          shutdownAttemptCount = 2;
        else if (shutdownAttemptCount > 10)
          shutdownAttemptCount = 10;
      }

      switch (state) {
        case IDLE:
          throw new IOException ("Session not connected.");

        case CONNECTING:
        case CLOSE_WAIT:
        case CONNECT_CMPLT_WAIT:
        case CONNECTED:
          lastError = null;
          shutdown();

          // Wait while the shutdown is in progress
          try {
            // The wait is bounded by the caller's timeout in milliseconds; a negative timeout
            // waits without limit. On expiry the session is reset and TimedOutException is thrown.
            long remaining = TimeUnit.MILLISECONDS.toNanos(timeout);
            while (state == State.CLOSE_PENDING || state == State.CLOSING) {
              if (timeout < 0) {
                event.await();
              }
              else if ((remaining = event.awaitNanos(remaining)) <= 0) {
                // Time is up: reset, which releases the lock, and fail.
                IOException timedOut = new TimedOutException();
                reset();
                throw timedOut;
              }
            }
          }
          catch (InterruptedException ex) {
          }

          // shutdown() of a connecting session has already reset it and released the lock.
          if (lock.isHeldByCurrentThread())
            reset();
        break;

        default:
          break;
      }

    }
    finally {
      if (lock.isHeldByCurrentThread()) {
        unlock();
      }
    }
  }

  //--------------------------------------------------------------------------
  // Name....: terminate
  // Desc....: Terminates a session without notifying anyone
  //--------------------------------------------------------------------------

  public void terminate () throws IOException {

    // Hard stop with no close handshake: resets if the thread is running, aborts with a null error
    // so no listener event fires, destroys connections, frees pool and window buffers and closes
    // the socket.
    if(sessionLog.isLoggable(Level.FINEST)) {
        sessionLog.finest("Invoked UdpSession 'terminate()' method for address: " + getAgentAddress());
    }
    try {
      lock();
      udpTerminating = true;
      // reset releases the lock, hence the isHeldByCurrentThread check below.
      if (udpThread != null && udpThread.isAlive())
          reset();
    }
    finally {
      if( lock.isHeldByCurrentThread() ) {
        unlock();
      }
    }

    abort(null);

    // Kill off all the connections
    if (connectionTable != null) {
      for (int i = 0; i < connectionTable.length; i++) {
        UdpConnection cnp = connectionTable [i];
        if (cnp != null && cnp.state != UdpConnection.State.IDLE) {
          // Ensure that any waiters blocked on the receive event
          // get immediately aborted
          cnp.post_recv_event();
          cnp.destroy();
        }
      }
    }

    drainBuffers();

    // Clear out the connection arrays and other stuff
    rtt_info_array = null;
    connectionTable = null;

    // Release all send & recv buffers in window
    for (int i = 0; i < sendWindow.length; i++)
      if (sendWindow[i] != null) {
        sendWindow[i].release();
        sendWindow[i] = null;
      }

    for (int i = 0; i < recvWindow.length; i++)
      if (recvWindow[i] != null) {
        recvWindow[i].release();
        recvWindow[i] = null;
      }

    try {
      channel.disconnect();
    }
    catch (Exception e) { /* Ignore */ }
    try {
      socket.close();
    }
    catch (Exception e) { /* Ignore */ }

    // Try to encourage the garbage collector to run
    System.gc();

  }

  /**
   * Releases the free buffers and drops the pool; connect builds a new one.
   */
  protected void drainBuffers() {

    // Release the buffers under the buffer lock
    synchronized (bufferLock) {
      if (buffers != null) {
        buffers.drain();
        buffers = null;
      }
    }
  }

  /**
   * Listeners get "exception" events from abort, delivered on a separate thread.
   */
  public void addPropertyChangeListener(PropertyChangeListener l) {
    pcs.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    pcs.removePropertyChangeListener(l);
  }

  /**
   * Returns the live ring, not a copy.
   */
  protected send_rate_info[] getSendRateInfoArray() {
    return sri_array;
  }

  public Logger getSessionLog() {
      return sessionLog;
  }


/**
 * End Class UdpSession
 */
}
