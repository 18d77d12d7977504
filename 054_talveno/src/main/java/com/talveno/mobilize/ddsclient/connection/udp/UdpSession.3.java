package com.talveno.mobilize.ddsclient.connection.udp;
import com.talveno.interactivetransfer.engine.udp.exceptions.PacketResentCountExceededException;
import com.talveno.interactivetransfer.engine.udp.exceptions.TimedOutException;
import com.talveno.interactivetransfer.engine.udp.exceptions.UdpBaseException;
import com.talveno.interactivetransfer.engine.udp.exceptions.WouldBlockException;
import com.talveno.mobilize.ddsclient.connection.udp.packets.ConnectionPacket;
import com.talveno.mobilize.ddsclient.connection.udp.packets.DatagramBuffer;
import com.talveno.mobilize.ddsclient.connection.udp.packets.PacketType;
import java.io.IOException;
import java.nio.channels.DatagramChannel;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.logging.Logger;

public class UdpSession {

    protected static int SRI_MEASUREMENT_ENTRY = (1 << 1);

    private boolean useInterpacketDelay = false;

    private long burstCountAccumulator = 0;
    private long burstPacketsAccumulator = 0;
    private long burstTimeAccumulator = 0;

    enum State {
        IDLE,                           // Brand new, just created
        CONNECTING,                     // Sending connection requests
        CONNECT_CMPLT_WAIT,             // Wait for response to connect request
        ACCEPTING,                      // Event posted to application requesting session accept
        ACCEPT_CMPLT_WAIT,              // Waiting for application to perform the accept
        PMTU_DETERMINATION_SERVER,      // Indicate to client to start PMTU determination
        PMTU_DETERMINATION_CLIENT,      // Start PMTU determination and wait for completion ack
        PMTU_RESULT_WAIT_CLIENT,        // PMTU is completed, wait for result from server
        CONNECTED,                      // Connection established
        CLOSE_PENDING,                  // Waiting for enqueued data to be sent (send empty)
        CLOSING,                        // Send shutdown packet
        CLOSE_WAIT,                     // Requesting application to shutdown
        TERMINATING,                    // Cleaning up resources and remove any resources
    }

    UdpTrace traceCtx;

    Condition event;

    IOException lastError;

    DatagramChannel channel;

    State state;

    UdpConnection[] connectionTable;

    Logger sessionLog;

    int payloadSize;

    long cpktsSent;
    long cpktBytesSent;
    long cpktsResent;
    long cpktBytesResent;

    int pmtuBytesTransferred;
    long pmtuStartTime;
    long pmtuEndTime;
    int pmtuSequence;

    AtomicInteger recvCpktQueueCount;
    boolean sendStalled;
    boolean sendsPaused;
    boolean remoteRecvStalled;
    boolean tracedSocketFull;

    LinkedList<DatagramBuffer> sendCpktQueue;
    int sendCpktQueueCount;
    boolean sendQueueWasEmptied;
    DatagramBuffer blockedResendPacket;

    int sendWindowSize;
    int sendWindowFilledCount;

    long sendStalledStartTime;

    int unackedPktCount;
    long cpktsFromApplication;
    DatagramBuffer[] sendWindow;
    int sendWindowArraySize;
    int sendWindowLeftIndex;
    int sendWindowLeftSeq;
    int sendCurrentSeq;
    long nextAckTime;
    long nextAckExpTime;
    long nextSendTime;
    long resumeSendTime;
    long sendInterval;
    int shutdownAttemptCount;

    int connectRoundTripTime;
    int baseRoundTripTime;

    int recvRate;

    enum SEND_RATE_INFO_TYPES {
        PACKET_SENT,
        PACKET_RESENT,
        SENDS_STALLED
    }

    protected send_rate_info[] sri_array;
    int sri_array_idx;

    int burstQuantum;
    int receiverRoundTripTime;

    Buffers buffers;

    MicrosecondTimer usTimer;

    void decrement_recv_queue_count() {
        recvCpktQueueCount.decrementAndGet();
    }

    void decrement_recv_queue_count(int count) {
        recvCpktQueueCount.addAndGet(-count);
    }

    void dgb_enqueue (DatagramBuffer dgb) {

        traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DGB_ENQUEUED_SEND,
                           (short)ConnectionPacket.src_id(dgb),
                           (short)ConnectionPacket.tgt_id(dgb),
                           (short)ConnectionPacket.type(dgb),
                           dgb.getBufferId(),
                           dgb.length(), 0);

        synchronized (sendCpktQueue) {
            boolean kickSender = false;

            // Only a move from an empty to a non-empty queue wakes the sender; if the queue
            // already had packets, the sender is already scheduled.
            if (sendCpktQueue.isEmpty()) {
                kickSender = true;
            }

            sendCpktQueue.offer(dgb);
            sendCpktQueueCount++;

            if (dgb.packetType() == PacketType.DATA) {
                cpktsFromApplication++;
            }

            if ( !sendsPaused) {
                if ((state == State.CONNECTED) || (state == State.CLOSE_PENDING)) {
                    if (kickSender) {
                        long currTime = usTimer.get();
                        // Sending resumes no earlier than resumeSendTime, which was set when the
                        // queue last emptied, so the pacing interval holds across idle gaps.
                        // resumeSendTime is then cleared.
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
     * Batch form of the single-packet enqueue. It drains dgbList under a single lock and wakes the
     * sender at most once.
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

    void dgb_push(DatagramBuffer dgb) {

        synchronized (sendCpktQueue) {
            // Measurement packets are not requeued; their buffer is returned to the pool instead,
            // since they are tied to the burst in which they failed.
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
     * Returns bytes written, 0 when the socket would block, or -1 after aborting the session on an
     * error or when the resend limit is exceeded. The socket-full trace fires once per run of
     * blocked writes.
     */
    int send_data_pkt(DatagramBuffer dgb) {

        int writeLen = 0;

        try {
            writeLen = dgb.write(channel);
            tracedSocketFull = false;
        }
        catch (WouldBlockException e) {
            if (!tracedSocketFull) {
                traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.UDP_SOCKET_FULL, (short) -1, (short) -1, (short) 0, 0L, 0, 0);
                tracedSocketFull = true;
            }
            writeLen = 0;
        }
        catch (PacketResentCountExceededException e) {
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
     * Sends up to one burst of packets according to the session state, and sets nextSendTime for
     * the next call. Returns how many packets were written, counting connect and resend packets.
     */
    int udp_send_check() throws IOException, UdpBaseException {

        UdpConnection cnp = null;
        DatagramBuffer dgbp;
        long currTime;
        send_rate_info srip = sri_array[sri_array_idx];
        int actualSentCount = 0;
        boolean cpktSent;
        // Ack expiry is the receiver's round trip plus 20 ms; it is raised below to the send
        // interval when that is longer, so slow rates do not trigger resends too early.
        long maxAckExpDelay = receiverRoundTripTime + 20000L;

        long dataPktsSent = 0;
        long burstCount;

        // A measurement burst sends exactly its remaining packets. With no burst quantum the burst
        // is one packet; otherwise it is as many packets as fit in the quantum, plus one.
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

            if (useInterpacketDelay) {
                long elapsedUs = currTime - burstStartTime;

                if (actualSentCount > 0 && elapsedUs > 0) {
                        // Rate of packets already sent in this burst, scaled to packets per
                        // millisecond from elapsed microseconds: 10 packets in 2000 us gives 10 *
                        // 1000 / 2000 = 5.
                        long packetsSentPerMilliSecond = (actualSentCount * 1000)/elapsedUs;
                        // Integer division: any sendInterval above 1000 us makes this 0, so the
                        // throttle loop below then spins until the sent rate drops to 0, which it
                        // never does while actualSentCount is positive.
                        long packetsWantedPerMilliSecond = 1000/sendInterval;

                        // Busy-waits while the burst runs more than twice the wanted rate,
                        // recomputing elapsed time on each pass so the loop ends once enough time
                        // has passed.
                        while (packetsSentPerMilliSecond > (2 * packetsWantedPerMilliSecond)) {
                            // Only when far ahead of the wanted rate is the thread put briefly to
                            // sleep; otherwise it just yields.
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

                case IDLE:
                case ACCEPTING:
                case CLOSE_WAIT:
                case TERMINATING:
                    // In states that send nothing, the next check is put off by 3 seconds.
                    nextSendTime = currTime + 3000000L;
                    burstCount = 0;
                    break;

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
                    // The connect round trip, less 10000 us and floored at 0, is taken off the
                    // PMTU receive time so that latency is not counted as transfer time.
                    int rtt = (int)(connectRoundTripTime - 10000L);

                    if (rtt < 0) {
                        rtt = 0;
                    }

                    elapsedTime = pmtuEndTime - pmtuStartTime - rtt;

                    // Bytes per second from bytes received over elapsed microseconds; elapsedTime
                    // of zero or below gives infinity or a negative rate here.
                    double speedBytesPerSec = (pmtuBytesTransferred*1000000.0)/elapsedTime;

                    // Converts bytes per second to packets per second using payload plus 8 bytes
                    // per packet, rounded up.
                    recvRate = (int)Math.ceil(speedBytesPerSec/(payloadSize + 8));

                    sendInterval = (long)Math.ceil(1000000.0/recvRate);

                    // The send interval has a floor of 250 us, which caps the rate at 4000 packets
                    // per second; recvRate is then recomputed to agree with the floor.
                    if (sendInterval < 250) {
                        sendInterval = 250;
                        recvRate = (int)Math.ceil(1000000.0/sendInterval);
                    }

                    recompute_send_interval_limits();

                    send_transport_pmtu(4, pmtuSequence++, payloadSize);

                    //***********************************************************************************
                    // Give the client some time to process the PMTU results before the server times
                    // out its own PMTU processing.
                    //***********************************************************************************

                    nextSendTime = currTime + baseRoundTripTime + 200000L;
                    // The ack timer is armed to the same deadline so the server's own PMTU wait
                    // expires no sooner than the client is given.
                    nextAckTime = nextSendTime;
                    traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.ACK_TIMER_SET, (short) -1, (short) -1, (short) -1, nextAckTime - currTime, 0, 0);

                    burstCount = 0;
                    break;

                case PMTU_DETERMINATION_CLIENT:
                case PMTU_RESULT_WAIT_CLIENT:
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
                           update_send_rate_loss_info(seqNum);
                           srip = capture_send_rate_info(SEND_RATE_INFO_TYPES.PACKET_RESENT, seqNum);

                           burstCount--;
                           actualSentCount++;
                           dataPktsSent++;
                           nextSendTime += srip.sri_send_interval;
                           nextAckExpTime = currTime + (long) maxAckExpDelay;
                       }
                       // Goes back to the loop head, so more lost packets are drained before any
                       // new packet is considered, until burstCount reaches zero.
                       continue;
                   }

                   /****************************************************************************
                   Use the size of the current send window to check for stalls in the send.
                   ****************************************************************************/
                   if (unackedPktCount >= sendWindowSize   ) {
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

                       burstCount = 0;
                       nextAckExpTime = currTime + (long) maxAckExpDelay;
                       nextSendTime = nextAckExpTime;

                       srip = capture_send_rate_info(SEND_RATE_INFO_TYPES.SENDS_STALLED, -1);
                       continue;
                   }
                   // Unacked packets and no ack within the expiry time: resend the last packet in the window
                   else if (unackedPktCount > 0 && currTime >= nextAckExpTime && (sendCpktQueueCount == 0 || sendStalled || sendsPaused)) {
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
                           srip = sri_array[sri_array_idx];

                           if ((dgbp = dgb_pop()) != null) {
                               int seqNum = sendCurrentSeq;

                               ConnectionPacket.sequence(dgbp, seqNum);

                               // ***********************************************************************************
                               // If this is a measurement burst, set the appropriate flags on the packet.
                               // ***********************************************************************************

                               if ((srip.sri_flags & SRI_MEASUREMENT_ENTRY) != 0) {
                                   ConnectionPacket.flags(dgbp, (byte) 4);

                                   if (srip.sri_pkts_send_count == srip.sri_pkts_remaining) {
                                       ConnectionPacket.flags(dgbp, (byte) 1);
                                   } else if (srip.sri_pkts_remaining == 1) {
                                       ConnectionPacket.flags(dgbp, (byte) 2);
                                   }
                               }

                               // A failed or blocked write puts the packet back at the head of the
                               // queue, so its order is kept and its sequence number is reused on
                               // the next attempt.
                               if (send_data_pkt(dgbp) <= 0) {
                                   dgb_push(dgbp);
                                   burstCount = 0;
                                   continue;
                               }

                               // Sequence numbers stay within 0 to 2^30 - 1 and wrap back to 0,
                               // matching the modular gap arithmetic used for the window.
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
                               // Sequence numbers wrap at 2^30, so a negative gap means the
                               // sequence wrapped past zero; adding 2^30 restores the forward
                               // distance from the left edge of the window.
                               if ((seqGap = (seqNum - sendWindowLeftSeq)) < 0) {
                                   seqGap += 1073741824;
                               }

                               // The send window is a ring buffer anchored at sendWindowLeftIndex,
                               // which holds sendWindowLeftSeq; a packet sits seqGap slots further
                               // on, modulo the array size.
                               int winIdx = (sendWindowLeftIndex + seqGap) % sendWindowArraySize;

                               sendWindow[winIdx] = dgbp;


                            /*****************************************************************
                             * Update the sending connection's counters and post its send or
                             * shutdown events.
                             ****************************************************************/
                               if (dgbp.packetType() == PacketType.DATA || dgbp.packetType() == PacketType.SHUTDOWN) {

                                   cnp = connectionTable[ConnectionPacket.src_id(dgbp)];

                                   if (dgbp.packetType() == PacketType.DATA) {
                                       cnp.data_pkts_sent++;
                                       // Application byte count leaves out the 8-byte packet
                                       // header.
                                       cnp.bytes_sent += (dgbp.length() - 8);
                                   }

                                   switch (cnp.state) {
                                   case CONNECTED:
                                   case CLOSE_WAIT:
                                       if (!cnp.send_event_posted) {
                                           // The connection is told it may send more only while
                                           // the shared queue is under half its limit, and only if
                                           // no send event is already pending.
                                           if (sendCpktQueueCount < getMaxSendQueue() / 2) {
                                               cnp.post_send_event();
                                           }
                                       }
                                       break;

                                   case CLOSED:
                                   case CLOSING:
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
                           burstCount = 0;

                           // The empty queue is traced once per run of empty polls. resumeSendTime
                           // then keeps the next enqueue from sending sooner than one interval
                           // after the last scheduled send.
                           if (!sendQueueWasEmptied && !sendsPaused && !sendStalled) {
                               traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.SEND_QUEUE_EMPTY, (short) -1, (short) -1, (short) -1, 0, 0, 0);
                               sendQueueWasEmptied = true;
                               resumeSendTime = nextSendTime + srip.sri_send_interval;
                           }

                           // With nothing in flight the sender sleeps 3 s; otherwise it wakes at
                           // the ack deadline to resend if needed.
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
                           // Shutdown starts only once every queued packet has been sent and
                           // acknowledged. The first shutdown packet uses up one of the
                           // shutdownAttemptCount attempts.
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
                               // When the shutdown attempts run out, the session ends with a
                               // timeout and any waiters on the event are woken.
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
            // Burst statistics count only bursts that carried at least one data or resent packet.
            long burstEndTime = usTimer.get();

            burstCountAccumulator   += 1;
            burstPacketsAccumulator += dataPktsSent;
            burstTimeAccumulator    += (burstEndTime - burstStartTime);
        }

        return actualSentCount;
    }

    /**
     * Resends the newest unacknowledged packet to prompt the receiver to ack. Returns 1 only if a
     * write succeeded, and 0 if the window is empty or the write blocked or failed.
     */
    int resend_last_packet_in_window() {
        int seqNum, seqGap;
        DatagramBuffer dgbp;

        // Distance from the window's left sequence to the last sequence sent, with the same 2^30
        // wrap handling as when packets are placed in the window.
        if ((seqGap = ((sendCurrentSeq - 1) - sendWindowLeftSeq)) < 0) {
            seqGap += 1073741824;
        }

        // A gap of 2^29 or more, half the sequence space, is taken to mean nothing is outstanding,
        // as when sendCurrentSeq equals sendWindowLeftSeq and sendCurrentSeq - 1 wraps to a gap of
        // 2^30 - 1.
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
}
