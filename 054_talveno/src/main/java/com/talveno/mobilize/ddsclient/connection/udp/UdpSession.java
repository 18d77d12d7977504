package com.talveno.mobilize.ddsclient.connection.udp;

import com.talveno.mobilize.ddsclient.connection.udp.packets.DatagramBuffer;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public class UdpSession {

    UdpTrace traceCtx;

    ReentrantLock lock;   // Lock held for all access to the UDP/IO data structures
    Condition event;      // Individual select/wait event

    DatagramSocket socket;
    DatagramChannel channel;
    State state;

    // The handle to our independent receiver thread
    UdpThread udpThread;

    // Logger
    Logger sessionLog;

    // PMTU-related variables
    int payloadSize;
    long cpktsReceived;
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
    long nextSendTime;
    long ackInterval;
    int burstQuantum;

    Buffers buffers;

    MicrosecondTimer usTimer;

    public static final int TRACE_BUFFER_SIZE = 50000;
    public static final String UDP_EXCEPTION = "exception";

    static final int PRF_PRTCL_VERSION = 6;

    static final int MIN_PRTCL_VERSION = 3;
    static final int MAX_PRTCL_VERSION = 6;

    // simple protocol version values

    static final int PRTCL_SANE = 5;
    static final int PRTCL_PMTU = 6;

    static final int UDP_MAX_BUFF_SIZE = 0x1000000;  // 16MB

    static final int UDP_MIN_BUFF_SIZE = 0x08000;


    static final int MAX_UDP_CONNECTIONS = 32;  // We allow 32 concurrent UDP connections

    // Related bandwidth configuration constants

    static final int MAX_AGGRESSIVENESS = 2;
    static final int DEF_AGGRESSIVENESS = 1;

    static final int MAX_BANDWIDTH = 100000;
    static final int DEF_MAX_BANDWIDTH = 0;

    static final int MIN_BANDWIDTH = 1;
    static final int DEF_MIN_BANDWIDTH = 0;

    // Timing-related constants (in microseconds)

    static final int MIN_SEND_INTERVAL = 1;
    static final int MAX_SEND_INTERVAL = 200000;
    static final int MIN_ROUND_TRIP_TIME = 20000; // Guess at absolutely shortest possible RTT
    static final long BASIC_INTERVAL = 10000;  // Interval for main loop control
    static final long INITIAL_SEND_INTERVAL = 250;
    static final long CONNECT_INTERVAL = 3000000;
    static final long CONNECT_TIMEOUT = 18000000;

    // Related constants for sequence numbers

    static final int SEQ_NUM_MAXIMUM = 0x40000000;   // 30 bits in the UDP wire packet
    static final int SEQ_NUM_THRESHOLD = 0x20000000;
    /**
     * Ack sequence numbers wrap at 2^16, with a half-range threshold of 32768.
     */
    static final int ACK_SEQ_NUM_MAX = 65536;   // 16 bits in the UDP wire packets
    static final int ACK_SEQ_NUM_THRESHOLD = ACK_SEQ_NUM_MAX / 2;

    // Flow Window sizing constants

    static final int MAX_FLOW_WIN_SIZE = 100000;
    static final int MIN_FLOW_WIN_SIZE = 32;

    static final int INITIAL_RECV_WIN_SIZE = 128;

    // Payload size variables

    static final int INITIAL_PAYLOAD = 1024;
    public static final int MAX_V5_PAYLOAD = 1430;
    public static final int MAX_PAYLOAD = 1480;
    public static final int MIN_PAYLOAD = 300;
    private int requestedPayloadSize;

    // Tickle heartbeat constants

    public static final int DEF_TICKLE_INTERVAL = 16;
    public static final int MIN_TICKLE_INTERVAL = 5;
    public static final int MAX_TICKLE_INTERVAL = 60;
    public static final int DEF_TICKLE_THRESHOLD = 5000;
    public static final int MIN_TICKLE_THRESHOLD = 1;
    public static final int MAX_TICKLE_THRESHOLD = 10000;
    public static final int DEF_BURST_QUANTUM = 2000;
    public static final int MAX_BURST_QUANTUM = 10000;

    static final int DEFAULT_REPORT_INTERVAL = 1000000;
    static final int DEFAULT_RUNNING_INTERVALS = 10;

    public static final int MAX_SEND_COUNT = 500;
    static final int QUICKSTART_BURST = 32;
    static final int MIN_QUICKSTART_BURST = 4;     // Smallest number of quick start segs to send
    static final int FAILED_QUCIKSTART_INTERVAL = 100000;  // Minimum interval between probe cycles when quick start fails (usec)
    static final int MIN_PKTS_PER_SR_CAPTURE_EXP = 100;

    static final int MIN_SR_CAPTURE_INTERVAL = 100000;
    static final int MAX_SR_CAPTURE_INTERVAL = 1000000;

    static final int SEND_RATE_INFO_ARRAY_SIZE = 1000;
    static final int DEFAULT_PROBE_INTERVAL = 5;
    static final int MIN_PROBE_INTERVAL = 2;
    static final int PACKET_LOSS_AVERAGING_INTERVALS = 10;
    static final int RTT_INFO_ARRAY_SIZE = 1024;

    // Remote ack processing delay

    static final int DEFAULT_NAK_DELAY = 10000;  // 10ms delay before sending conclusive nak

    // Constants used for queue sizing

    static final int MIN_RECV_QUEUE = 1;
    static final int MAX_RECV_QUEUE = 70;
    static final int DEFAULT_RECV_QUEUE = 35;
    static final int MIN_SEND_QUEUE = 1;
    static final int MAX_SEND_QUEUE = 35;
    static final int DEFAULT_SEND_QUEUE = 35;

    static final int MAX_RECV_QUEUE_LEN = 47297;
    static final int MAX_SEND_QUEUE_LEN = 23648;

    static final int DGBS_PER_ALLOCATION = 1000;

    static final int MAX_DGB_ALLOCATIONS = 341890;

    public int getCurrentPayloadSize() {
        return payloadSize;
    }

    private int recvQueueSize = MAX_RECV_QUEUE_LEN;

    private int sendQueueSize = MAX_SEND_QUEUE_LEN;

    static final long IDLE_ACK_TIMER = 3000000;   // 3 second idle ack timer interval

    static final int CNCT_RESPONSE = 1;
    static final int CNCT_MAX_PAYLOAD = 2;
    static final int CNCT_PORT_CHANGE_OK = 4;

    static final int ACK_RECV_STALLED = 1;    // Ack flags field -- used to signal the remote end that a protocol failure has occurred

    // PMTU-related constants used to determine if the conn_pmtu_chk protocol packet
    // is a probe, response, or confirmation packet.

    static final int PMTU_PROBE = 1;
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
     * Fixed at class load time, so changing the table's length requires no other edit.
     */
    static int pathMtuCheckSizeTableSize = pathMtuCheckSizeTable.length;
    static int pathMtuDefault = 1024;

    // The following arrays are indexed by the administratively assigned aggressiveness -- values range from 0 to 2.

    static double[] rateIncrementFactor = {1.03, 1.04, 1.05};
    static int[] probeDelay = {8, 4, 2};
    static double[] rateDecrementFactor = {0.91, 0.93, 0.94};
    static double[] oldReceiveRateDegradationTolerance = {0.80, 0.75, 0.70};
    static double[] newReceiveRateDegradationTolerance = {0.90, 0.85, 0.80};
    static double[] packetLossTolerance = {0.01, 0.020, 0.03};
    static double[] sustainableSendRateThreshold = {0.95, 0.925, 0.90};

    // Timing-related variables

    private long finestParkNanos = 0;
    private long finestSleepNanos = 0;

    // Event driven flow control variables

    private boolean useLockSupport = false;
    private boolean useInterpacketDelay = false;

    // Working storage for accumulators for reporting event driven IO performance

    private int eventWaitCount = 0;
    private long eventWaitCummulativeTimeActual = 0L;
    private long eventWaitCummulativeTimeRequested = 0L;
    private long desiredWaitTimeAccumulator = 0L;
    private long actualWaitTimeAccumulator = 0L;
    private int waitTimeCounter = 0;
    private long burstCountAccumulator = 0L;
    private long burstPacketsAccumulator = 0L;
    private long burstTimeAccumulator = 0L;
    private int timerTraceCounter = 0;


    private final Object bufferLock = new Object();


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

    protected class UdpThread extends Thread {
        private Selector readSelector;
        private SelectionKey selectionKey;
        private boolean terminating;
        private boolean wakeup;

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
         * Waits until the earlier of the next send time or next ack time, or until the socket is
         * readable. Must be called with the lock held, and returns with it held.
         */
        protected void udp_event_wait() {
            int nFound = 0;
            long endTime;
            long startTime;
            long waitTime;
            long nextSendDelay;
            long nextAckDelay;

            startTime = endTime = usTimer.get();

            nextSendDelay = nextSendTime - startTime;    // Decide which control timer is delaying next
            nextAckDelay = nextAckTime - startTime;      // and what the wait time should be

            if (nextAckDelay < nextSendDelay) {
                waitTime = nextAckDelay;
            } else {
                waitTime = nextSendDelay;
            }

            // Checked after computing waitTime but before unlocking, so a terminating thread
            // returns still holding the lock that run() expects to own.
            if (terminating) return;

            // The session lock is released for the whole wait so other threads can queue sends or
            // closes. It is always re-acquired before returning, and callers rely on holding it
            // afterwards.
            unlock();

            // Park-versus-select cutoff in microseconds: finestSleepNanos / 1500 is about two
            // thirds of the finest measured sleep granularity, e.g. 15,000,000 ns gives 10000 us.
            // Waits at or below it are spun instead of handed to select.
            int threshold = (int) (finestSleepNanos / 1500);

            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_PAUSE, (short) -1, (short) -1, (short) 0, waitTime, (int) nextSendDelay, (int) nextAckDelay);

            // Sleep until the next time we must send a packet or transport ack

            if (waitTime > 0) {
                // Spin-wait path: loops until the full waitTime has elapsed by usTimer. The select
                // path breaks out after one select whether or not the full time passed.
                while (endTime - startTime < waitTime) {
                    // Short waits (under 1 ms, at or below the sleep threshold, or bursting
                    // disabled) are busy-waited, because a select timeout in whole milliseconds
                    // cannot honour them.
                    if ((burstQuantum <= 0) || (waitTime < 1000) || (waitTime <= threshold)) {
                        // waitTime is in microseconds, so it is multiplied by 1000 to compare
                        // against the nanosecond park granularity. Parking is used only when the
                        // wait is longer than the finest park the platform managed.
                        if (useLockSupport && (waitTime * 1000) > finestParkNanos) {
                            LockSupport.parkNanos(1000);
                        } else {
                            Thread.yield();
                        }

                        endTime = usTimer.get();
                    } else {
                        try {
                            // Converting to milliseconds truncates, so e.g. 1999 us becomes 1 ms.
                            // The result is never 0 here because waits under 1000 us take the spin
                            // path, and select(0) would block indefinitely.
                            long wait = TimeUnit.MILLISECONDS.convert(waitTime, TimeUnit.MICROSECONDS);

                            nFound = readSelector.select(wait);

                        } catch (IOException e) {
                            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SELECT_ERROR, (short) -1, (short) -1, (short) -1, 0, 0, 0);
                            sessionLog.severe("Error from select:  " + e.getMessage());
                            // nFound is forced to -1 so that neither the "data arrived" trace nor
                            // the short-wait statistics below count this failed select.
                            abort(e);
                            nFound = -1;
                        }

                        endTime = usTimer.get();
                        break;
                    }
                }

                if (nFound > 0) {
                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RESUME, (short) -1, (short) -1, (short) 2, cpktsSent, (int) (endTime - startTime), sendCpktQueueCount);
                } else {
                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RESUME, (short) -1, (short) -1, (short) 0, cpktsSent, (int) (endTime - startTime), sendCpktQueueCount);
                }

            } else {
                Thread.yield();

                endTime = usTimer.get();

                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_RESUME, (short) -1, (short) -1, (short) 0, cpktsSent, (int) (endTime - startTime), sendCpktQueueCount);

                waitTime = 0;
            }


            // Timer accuracy is sampled only for waits under 10 ms. Every 100 samples the average
            // desired and actual waits are traced, and the cumulative totals are reset.
            if ((burstQuantum != 0) && (waitTime < 10000)) {
                desiredWaitTimeAccumulator += waitTime;
                actualWaitTimeAccumulator += (endTime - startTime);

                if (++waitTimeCounter >= 100) {
                    double ratio;

                    if (desiredWaitTimeAccumulator == 0) {
                        desiredWaitTimeAccumulator = 1; // Avoid divide by 0
                    }

                    // Ratio of actual to desired wait, scaled by 10 and rounded up for an int
                    // trace field. For example, 1500 us actual over 1000 us desired gives 15.
                    ratio = ((double) actualWaitTimeAccumulator / (double) desiredWaitTimeAccumulator) * 10.0;

                    timerTraceCounter++;

                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TIMER_PERFORMANCE, (short) waitTimeCounter, (short) -1, (short) -1,
                            (desiredWaitTimeAccumulator / waitTimeCounter), (int) (actualWaitTimeAccumulator / waitTimeCounter),
                            (int) Math.ceil(ratio));

                    desiredWaitTimeAccumulator = 0;
                    actualWaitTimeAccumulator = 0;
                    waitTimeCounter = 0;

                    if (burstCountAccumulator > 0) {
                        long avgBurstTime;
                        long avgPktsPerBurst;

                        // Guarded by burstCountAccumulator > 0, so neither division can be by
                        // zero.
                        avgBurstTime = burstTimeAccumulator / burstCountAccumulator;

                        avgPktsPerBurst = burstPacketsAccumulator / burstCountAccumulator;

                        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.JAVA_BURST_PERFORMANCE, (short) -1, (short) -1, (short) -1, burstCountAccumulator,
                                (int) (avgBurstTime), (int) (avgPktsPerBurst));
                    }
                }
            }

            // Only short waits that ended without socket data are counted. They feed the averages
            // logged when the thread stops.
            if ((waitTime < 20000) && (nFound == 0)) {
                eventWaitCount++;
                eventWaitCummulativeTimeActual += (endTime - startTime);
                eventWaitCummulativeTimeRequested += waitTime;
            }

            // Re-acquiring the lock restores the caller's locking state. run() holds the lock
            // across its whole loop.
            lock();


        }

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
                socksize = socket.getReceiveBufferSize();

                // Doubles the receive buffer until 16MB, stopping as soon as the OS stores a
                // different size than requested, for example when capped. That leaves the largest
                // accepted doubling in place.
                while (socksize < UDP_MAX_BUFF_SIZE) {
                    socksize = socksize * 2;

                    socket.setReceiveBufferSize(socksize);

                    if (socksize == socket.getReceiveBufferSize()) {
                        continue;
                    }

                    break;
                }

                socksize = socket.getSendBufferSize();

                // Same doubling for the send buffer. A SocketException from either loop only logs
                // a warning, and the thread continues with whatever sizes were set.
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
                sessionLog.warning("Unable to set socket buffer sizes: " + e.getMessage());
            }

            try {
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

            // The running thread publishes itself as the session's receiver thread before taking
            // the lock.
            udpThread = this;

            // The lock is held for the entire receive/send loop and released only inside
            // udp_event_wait and in the finally block.
            lock();

            try {
                while (!terminating) {
                    boolean socketEmpty = false;
                    packetsCounter = 0;

                    // Drains the socket until it reports no datagram, or until it is time to send.
                    // This way a steady inbound stream cannot starve sending or acking.
                    while (!terminating && !socketEmpty) {
                        // If we have no buffer yet, then acquire one from the buffer pool.
                        // If none could be acquired, abort the session.

                        if (dgbp == null) {
                            // The buffer is kept across iterations. process_received_datagram
                            // returns the buffer to read into next, which may be null if it kept
                            // the one passed in.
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
                            dgbp = process_received_datagram(dgbp);
                        } else {
                            // The "socket empty" trace is written once per empty run, and re-armed
                            // by the next datagram received.
                            if ((dgbp.length() == 0) && (!tracedEmpty)) {
                                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.UDP_SOCKET_EMPTY, (short) -1, (short) -1, (short) -1, cpktsReceived, packetsCounter, 0);
                                tracedEmpty = true;
                            }

                            socketEmpty = true;
                        }

                        currTime = usTimer.get();

                        // Send an ack if it's time.  

                        if (currTime >= nextAckTime) {
                            // Handshake, idle and terminating states only reschedule the ack
                            // timer. Every other state sends a transport ack, and that ack is
                            // expected to advance nextAckTime.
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
                            packetsCounter = udp_send_check();

                            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_LOOP_EXIT, (short) -1, (short) -1,
                                    (short) -1, cpktsSent, packetsCounter, 0);
                        }


                        // Call our wait logic
                        udp_event_wait();
                    }

                }
            } catch (IOException oops) {
                abort(oops);
                return;
            } catch (Throwable oops) {
                // Errors raised while closing or terminating are treated as expected shutdown and
                // are neither printed nor reported through abort.
                if ((state == UdpSession.State.CLOSE_PENDING) || (state == UdpSession.State.CLOSE_WAIT) ||
                        (state == UdpSession.State.CLOSING) || (state == UdpSession.State.TERMINATING) ||
                        (terminating)) {

                    return;
                }

                oops.printStackTrace();
                abort(new IOException(oops.getMessage()));
                return;
            } finally {
                // Cleanup always runs, including on abort paths. It cancels the registration and
                // closes the selector.
                selectionKey.cancel();

                try {
                    readSelector.close();
                } catch (IOException ignore) {
                }

                // unlock may throw when this thread does not own the lock. For example, run() can
                // leave through a path that never acquired it, or after udp_event_wait returned
                // early.
                try {
                    unlock();
                } catch (IllegalMonitorStateException ignore) {
                }

                synchronized (udpSelectWaitList) {
                    // Every waiter blocked in a select/wait is woken with posted set so it does
                    // not block forever. A clone is iterated, and each signal takes the lock,
                    // because Condition.signal requires the owning lock.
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
         * Sets the flag and wakes a blocked select. The loop notices the flag at its next check.
         */
        public void terminate() {
            terminating = true;
            readSelector.wakeup();
        }

        public void wakeup() {
            wakeup = true;
            readSelector.wakeup();
        }
    }

    class cnct_set {
        static final int _NCNCTBITS = 32;

        int _intcnt(int x, int y) {
            // Integer ceiling division, for example _intcnt(33, 32) = 2. Here _intcnt(32, 32) = 1
            // word, enough for MAX_UDP_CONNECTIONS bits.
            return (x + y - 1) / y;
        }

        int[] cncts_bits = new int[_intcnt(32, _NCNCTBITS)];

        /**
         * n must be in 0..31 with one word, otherwise the array index throws.
         */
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
     * One instance per waiting select or wait call, queued on udpSelectWaitList. posted tells the
     * waiter it was signalled, as opposed to woken spuriously.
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
            // The condition belongs to the session lock, so waiting on or signalling it requires
            // holding that lock.
            event = lock.newCondition();
            rdMask = new cnct_set();
            wrMask = new cnct_set();
            shMask = new cnct_set();
            posted = false;
        }
    }

}
