package com.talveno.mobilize.ddsclient.connection.udp;

import com.talveno.interactivetransfer.engine.udp.exceptions.UdpBaseException;
import com.talveno.mobilize.ddsclient.connection.udp.packets.DatagramBuffer;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportType;
import com.talveno.mobilize.ddsclient.util.DCLoggerWrapper;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UdpSession {

    private int requestedPayloadSize;           // Payload size requested by the user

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

    private int recvQueueSize = 47297;
    private int sendQueueSize = 23648;

    private boolean useLockSupport = false;

    class select_wait_blk {
        Thread thread;
        Condition event;
        cnct_set rdMask;
        cnct_set wrMask;
        cnct_set shMask;
        boolean posted;

        public select_wait_blk() {
            this.thread = Thread.currentThread();
            event = lock.newCondition();
            rdMask = new cnct_set();
            wrMask = new cnct_set();
            shMask = new cnct_set();
            posted = false;
        }
    }

    private class loss_report {
        loss_report lrpt_next;
        int lrpt_idx;
        int lrpt_offset;
        long lrpt_time;
        int lrpt_count;
        int[] lrpt_entries;

        loss_report() {
            lrpt_entries = new int[370];
        }
    }

    private class nak_descriptor {
        nak_descriptor nakd_next;
        long nakd_sendTime;
        int nakd_firstSequence;
        int nakd_lastSequence;
    }

    protected static int SRI_ENTRY_VALID = 1;
    protected static int SRI_MEASUREMENT_ENTRY = 2;
    protected static int SRI_RATE_PROBE = 4;
    protected static int SRI_SENDS_COMPLETE = 8;
    UdpTrace traceCtx;
    ReentrantLock lock;
    Condition event;
    IOException lastError;
    InetSocketAddress remoteAddress;
    InetSocketAddress relayAddress;
    DatagramSocket socket;
    DatagramChannel channel;
    private final DatagramBuffer ackPkt;
    private final DatagramBuffer ack2Pkt;
    private final DatagramBuffer nakPkt;
    private final DatagramBuffer cnctPkt;
    private final DatagramBuffer kpalvPkt;
    private final DatagramBuffer shtdnPkt;
    private final DatagramBuffer rstPkt;
    private final DatagramBuffer pmtuPkt;
    private boolean memoryCapReached;
    boolean relayedConnection;
    boolean sendEnableSignalled;
    State state;
    boolean udpTerminating;
    boolean allowCnctPortChange;
    UdpConnection[] connectionTable;
    int cnctScanStartIdx;
    UdpThread udpThread;
    Logger sessionLog;
    Logger protocolLog;
    Logger connectionLog;
    int udpAggressiveness;
    long udpMinBandwidth;
    long udpMaxBandwidth;
    int tickleCounter;
    int tickleInterval;
    double tickleThreshold;
    int localUdpPortNumber;
    int localUdpPortRange;
    int protocolVersion;
    int payloadSize;
    boolean negotiateMaxPayload;
    int recvBandwidth;
    int curr_ack_seq;
    int curr_cnct_seq;
    int last_ack_seq;
    long cpktsReceived;
    long cpktBytesReceived;
    long cpktsSent;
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
    LinkedList<select_wait_blk> udpSelectWaitList;
    int recvWindowSize;
    AtomicInteger recvCpktQueueCount;
    int recvWindowHighWaterMark;
    int recvMissingCount;
    boolean sendStalled;
    boolean sendsPaused;
    boolean recvStalled;
    boolean remoteRecvStalled;
    boolean tracedSocketFull;
    int recvQueueFilledCount;
    DatagramBuffer[] recvWindow;
    int recvWindowArraySize;
    int recvWindowLeftIndex;
    int recvWindowLeftSeq;
    int recvWindowCount;
    int recvInitialSeq;
    int recvCurrentSeq;
    int lastAckSentSeq;
    int lastAckRecvdSeq;
    int lastAckRecvdSeqCount;
    int lastAckAcknowlegedSeq;
    int nextSenderSeq;
    LinkedList<DatagramBuffer> sendCpktQueue;
    int sendCpktQueueCount;
    boolean sendQueueWasEmptied;
    DatagramBuffer blockedResendPacket;
    boolean quickstartRecvRateMeasurement;
    int quickstartStartWindowIdx;
    int quickstartEndWindowIdx;
    int quickstartBurstSize;
    int udpNegotiatedFlowWindowSize;
    int sendWindowSize;
    int sendWindowHighWaterMark;
    int sendWindowFilledCount;
    long sendStalledStartTime;
    long sendWindowStalledTime;
    int unackedPktCount;
    long cpktsAcked;
    long cpktsAckedStats;
    long cpktBytesAcked;
    long cpktBytesAckedStats;
    long cpktsFromApplication;
    long cpktsToApplication;
    DatagramBuffer[] sendWindow;
    int sendWindowArraySize;
    int sendWindowLeftIndex;
    int sendWindowLeftSeq;
    int sendInitialSeq;
    int sendCurrentSeq;
    long nakDelay;
    int pktsInLastAckInterval;
    int lastAckRecvSeq;
    loss_report lossReportList;
    loss_report lossReportListEnd;
    loss_report freeLossReports;
    nak_descriptor nakDescriptorList;
    nak_descriptor nakDescriptorListEnd;
    nak_descriptor freeNakDescriptors;
    long nextAckTime;
    long nextAckExpTime;
    long nextSendTime;
    long resumeSendTime;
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
    long ackInterval;
    long sendInterval;
    int shutdownAttemptCount;
    int connectRoundTripTime;
    int baseRoundTripTime;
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
    long recvRateBaseTime;
    long recvRateBaseCpktCount;
    long lastCpktRecvTime;
    int recvRate;
    double[] runningIntervalLossRate;
    int runningIntervalLossCount;
    protected send_rate_info[] sri_array;
    int sri_array_idx;
    int sri_array_size;
    int sri_last_acked_idx;
    int probeSupressCount;
    int sendRateCaptureInterval;
    boolean probesPaused;
    int probeInterval;
    boolean bandwidthMeasured;
    int burstQuantum;
    int pktLossTolerance;
    long cummulativeRtt;
    int rttCount;
    int receiverRoundTripTime;
    rtt_info[] rtt_info_array;
    int rtt_info_array_idx;
    int rtt_info_array_size;
    Buffers buffers;
    MicrosecondTimer usTimer;
    String id;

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

    class Buffers {
        private int totalCount = 0;
        private int in = 0;
        private int out = 0;
        private final static int reservedFreeMemory = 16 * 1048576;
        private final Queue<DatagramBuffer> freeDgbs = new LinkedList<DatagramBuffer>();

        /**
         * Allocates up to size buffers into the free list and returns how many were actually added
         * (0 when the cap was already hit). Headroom is maxMemory minus totalMemory plus
         * freeMemory, the heap still obtainable; e.g. max 512 MB, total 200 MB, free 50 MB gives
         * 362 MB of headroom.
         */
        public int expandFreeList(int size) {
            int i = 0;
            long memory = (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory());

            // Don't bother to allocate more if we already hit the limit
            if (!memoryCapReached && (totalCount < 341890)) {
                try {
                    for (; i < size; i++) {
                        // Headroom is re-read before every buffer, so a large request stops part
                        // way once the heap nears the reserve instead of overshooting it.
                        memory = (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory());
                        // Below the 16 MB reserve the loop throws OutOfMemoryError itself, so
                        // hitting the reserve and a real allocation failure both end in the same
                        // catch block.
                        if (memory < reservedFreeMemory) {
                            throw new OutOfMemoryError();
                        }

                        DatagramBuffer b = new DatagramBuffer(UdpSession.this);
                        freeDgbs.offer(b);
                        totalCount++;
                    }          // end for
                    // The check uses connectionLog's level while the message goes to sessionLog,
                    // so this line appears only when connection logging is at FINE or finer.
                    if ( connectionLog.isLoggable(Level.FINE)) {
                        sessionLog.info(" Allocated " + size + " datagram buffers for a total of " + totalCount 
                                               + ". Send queue max: " + sendQueueSize + ", receive queue max: " + recvQueueSize 
                                               + ", Send queue length: " + sendCpktQueueCount 
                                               + ", Unacked count: " + unackedPktCount);
                    }
                }       // end try
                catch (OutOfMemoryError e) {
                    // Once set, memoryCapReached is never cleared in this class, so every later
                    // expandFreeList call returns 0 and the pool stops growing for the rest of the
                    // session.
                    memoryCapReached = true;
                    sessionLog.info("Memory cap reached at " + totalCount + " datagram buffers, " + "current free count=" + freeDgbs.size() 
                                           + " memory " + memory);
                }    
            }
            return i;
        }

        public Buffers() throws UdpBaseException {
            // The session constructor fails with whatever this throws; if the heap is already
            // below the reserve, the pool starts empty and no exception is raised.
            expandFreeList(1000);
        }

        /**
         * Returns null when the free list is empty and expansion adds nothing, e.g. after the
         * memory cap; callers must handle a null buffer.
         */
        public DatagramBuffer take() throws UdpBaseException {
            DatagramBuffer dgb = null;
            synchronized (this) {
                if ((dgb = freeDgbs.poll()) == null) {
                    expandFreeList(1000);
                    dgb = freeDgbs.poll();
                }
            }

            // out is updated outside the monitor, and is counted even when null is returned, so it
            // is only an approximate statistic.
            out++;
            return dgb;
        }

        /**
         * Takes count buffers under one monitor hold. Returns null for count of 0 or less. If the
         * pool runs dry part way, null entries are still queued into the result.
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
         * The buffer is reset before it is queued, so take() always hands out a buffer in its
         * reset state; reset runs outside the lock because only this caller holds the buffer.
         */
        public void putback(DatagramBuffer dgb) {
            dgb.reset();

            synchronized (this) {
                freeDgbs.offer(dgb);
                in++;
            }
        }

        /**
         * Empties the caller's queue; every buffer in it moves to the free list, and the queue is
         * left empty.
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
                        dgb.release();
                    }
                }
            }
        }
    }

    /**
     * Clamps the window to 32..99999 so an index stays inside the 100000-slot recvWindow array;
     * e.g. 150000 becomes 99999 and 10 becomes 32.
     */
    protected void setRecvWindowSize(int size, short changeTypeCode) {
        int roundTripTime;

        // The traced round trip time has a floor of 20000 microseconds (20 ms); it is used only
        // for the trace record and does not change the window.
        if ((roundTripTime = baseRoundTripTime) < 20000)
            roundTripTime = 20000;

        recvWindowSize = size;
        if (size >= 100000) {
            recvWindowSize = 99999;
        } else if (recvWindowSize < 32) {
            recvWindowSize = 32;
        }

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.NEW_WINDOW_SIZE, changeTypeCode, (short) -1, (short) 0, recvWindowSize,
                      roundTripTime, recvRate);
        // The high water mark records the largest clamped size ever set and never decreases.
        if (recvWindowSize > recvWindowHighWaterMark) {
            recvWindowHighWaterMark = recvWindowSize;
        }
    }

    /**
     * Unlike the receive side, nothing runs when the requested size equals the current one. A
     * request that clamps to the current value, e.g. 200000 when already 99999, is still traced
     * again.
     */
    protected void setSendWindowSize(int size, short changeTypeCode) {
        if (size != sendWindowSize) {
            sendWindowSize = size;
            if (size >= 100000) {
                sendWindowSize = 99999;
            } else if (sendWindowSize < 32) {
                sendWindowSize = 32;
            }

            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.NEW_WINDOW_SIZE, changeTypeCode, (short) -1, (short) 1, 0L, sendWindowSize, 0);

            if (sendWindowSize > sendWindowHighWaterMark) {
                sendWindowHighWaterMark = sendWindowSize;
            }
        }
    }

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    UdpSession(int maxConnections, String logInstance, String id, int traceMask) throws UdpBaseException {
        this.id = id;
        // A fair lock hands it out in arrival order, so the UDP thread and application threads
        // queued on it cannot be starved.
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
        // The second argument sets the size of the trace buffer.
        this.traceCtx = new UdpTrace(traceMask, 50000);

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRACE_INITIALIZED, (short) -1, (short) -1, (short) -1, traceMask, 0, 0);

        this.udpThread = null;

        // The name "DCLogger" sends all three log streams to one wrapper. Any other value is
        // appended to the logger base name, so an empty string yields loggers like
        // "...engine.session".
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
        this.payloadSize = 1024;
        this.requestedPayloadSize = 1024;
        this.recvBandwidth = 0;
        // Intervals and times in this class are in microseconds, from usTimer: 250 here, 10000 for
        // the ack interval, 1000000 for the report interval.
        this.sendInterval = 250L;
        this.tickleInterval = 16;
        this.tickleThreshold = 5000.0;

        this.negotiateMaxPayload = true;
        this.quickstartRecvRateMeasurement = false;
        this.ackInterval = 10000L;
        this.quickstartBurstSize = 32;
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

        // Both windows are sized to 100000 slots, one more than the 99999 ceiling applied by the
        // window-size setters.
        this.recvWindow = new DatagramBuffer[100000];
        this.recvWindowArraySize = 100000;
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

        this.minSendInterval = 1L;
        this.maxSendInterval = 200000L;
        this.udpNegotiatedFlowWindowSize = 0;
        this.sendWindowFilledCount = 0;
        this.unackedPktCount = 0;
        this.burstQuantum = 2000;



        this.sendWindow = new DatagramBuffer[100000];
        this.sendWindowArraySize = 100000;
        this.sendWindowLeftIndex = 0;
        this.sendWindowLeftSeq = 0;
        this.sendInitialSeq = 0;
        this.sendCurrentSeq = 0;
        // The buffer pool is created after the windows and queue fields it logs about, and it
        // allocates 1000 buffers immediately.
        this.buffers = new Buffers();

        this.sendWindowSize = 0;
        this.recvWindowSize = 0;

        this.sendCpktQueue = new LinkedList<DatagramBuffer>();
        this.sendCpktQueueCount = 0;
        this.blockedResendPacket = null;


        this.lossReportList = null;
        this.lossReportListEnd = null;

        // The first ack, send and expiry deadlines are set 3 seconds ahead, so no timed activity
        // fires before connection setup has had time to run.
        this.nextAckTime = usTimer.get() + 3000000L;
        this.nextAckExpTime = this.nextAckTime;
        this.nextSendTime = this.nextAckTime;
        this.resumeSendTime = 0;

                                                //10 milliseconds default
        this.nakDelay = 10000L;
        this.reportInterval = 1000000L;
        this.runningReportIntervals = 10;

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


        // Holds 10 entries, the same count as runningReportIntervals, but its size is fixed and is
        // not taken from that field.
        this.runningIntervalLossRate = new double[10];
        this.runningIntervalLossCount = 0;

        this.ackInterval = 10000L;

        // udpMaxBandwidth is still 0 here, since nothing has assigned it, so this branch does not
        // run and sendInterval stays at 250.
        if (udpMaxBandwidth > 0) {
            this.sendInterval = 1000000 / udpMaxBandwidth;
        }

        this.shutdownAttemptCount = 0;

        this.baseRoundTripTime = 0;
        this.averageRoundTripTime = 20000;
        this.cummulativeRtt = 0;
        this.rttCount = 0;

        this.rtt_info_array = new rtt_info[1024];
        this.rtt_info_array_idx = 0;
        this.rtt_info_array_size = 1024;
        // Every slot gets its own object up front so later code can reset and reuse entries
        // without null checks.
        for (int i=0; i<rtt_info_array.length;i++) {
            rtt_info_array[i] = new rtt_info();
        }

        this.sri_array = new send_rate_info[1000];
        this.sri_array_idx = 0;
        this.sri_array_size = 1000;
        for (int i=0; i<sri_array.length;i++) {
            sri_array[i] = new send_rate_info();
        }
        // Seeds the first send-rate record with the starting interval so the first rate
        // calculation has a nonzero interval to read.
        this.sri_array[0].sri_send_interval = this.sendInterval;
    }

    /**
     * The count is atomic, so it can be incremented without holding the session lock.
     */
    void increment_recv_queue_count() {
        recvCpktQueueCount.incrementAndGet();
    }

}
