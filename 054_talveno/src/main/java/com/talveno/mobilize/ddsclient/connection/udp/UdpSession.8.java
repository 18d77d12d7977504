package com.talveno.mobilize.ddsclient.connection.udp;

import com.talveno.interactivetransfer.engine.udp.exceptions.UdpBaseException;
import com.talveno.mobilize.ddsclient.connection.udp.packets.ConnectionPacket;
import com.talveno.mobilize.ddsclient.connection.udp.packets.DatagramBuffer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("UnusedDeclaration")
public class UdpSession {
	UdpTrace traceCtx;							// The tracing handle

	ReentrantLock lock;							// The UDP connection lock

	Condition event;							// Condition variable for waiting on events

	IOException lastError;						// Used to store an exception from the receive thread
												// for return with the next I/O operation.

	// Session state values
	enum State {
		IDLE,									// The session is ready for connection (client) or ready to accept a connection (server)
		CONNECTING,								// The client side has sent a connect message and is waiting for a response
		CONNECT_CMPLT_WAIT,     				// This is the client, the connection is complete, and we are waiting for a client confirmation
		ACCEPTING,								// The server side has not yet accepted the connection
		ACCEPT_CMPLT_WAIT,						// This is the server, the connection is complete, and we are waiting for a client confirmation
		PMTU_DETERMINATION_SERVER,				// The server side is sending segment probes to the peer
		PMTU_DETERMINATION_CLIENT,				// The client side is receiving segment probes from the peer
		PMTU_RESULT_WAIT_CLIENT,				// The client is waiting for the server's PMTU result
		CONNECTED,								// The connection is active
		CLOSE_PENDING,							// The local client has closed the connection (waiting for buffer transmission)
		CLOSING,								// The connection is already closing
		CLOSE_WAIT,								// The receiver has no more data to send and is waiting for its shutdown to be echoed
		TERMINATING,							// The session is terminating abnormally
	}

	State state;								// Current session state

	boolean udpTerminating;						// True if the connection is terminating without user intervention.
												// The session (UDP) will be reset.

	UdpConnection[] connectionTable;			// Active connection instances indexed by the session instance number

	UdpThread udpThread;

	Logger sessionLog;							// The session logger

	int protocolVersion;						// The driving protocol version in use.

	int payloadSize;							// The connection payload size in use.

	long cpktsReceived;							// Total number of packets received on this connection

	private int requestedPayloadSize;			// The requested payload size

	// State information for udp_select
	class select_wait_blk {
		Thread thread = Thread.currentThread();
		Condition event = lock.newCondition();			// The condition for this entry
		cnct_set rdMask;								// The read mask for the select
		cnct_set wrMask;								// The write mask for the select
		cnct_set shMask;								// The shutdown mask for the select
		boolean posted = false;
		public select_wait_blk() {
			rdMask = new cnct_set();
			wrMask = new cnct_set();
			shMask = new cnct_set();
		}
	}

	LinkedList<select_wait_blk> udpSelectWaitList;		// The list of threads currently waiting for select events

	// Receive window parameters
	DatagramBuffer[] recvWindow;				// An array of buffer pointers used to construct the current receive window.
												// Received data is placed into the correct offset of the palette based on its
												// sequence number. Then if the receive pointer can be advanced it is advanced
												// and a transport acknownledgement is sent to the peer. Positions are set to
												// null after the user has acknowledged receipt of the data.

	int recvWindowArraySize;					// The size of the array used to implement the receive window. This value is
												// specified by the user who decides how large a window to use. The flow window
												// negotiated with the peer must be less than or equal to this size.

	int recvWindowLeftIndex;					// The array index corresponding to the left-most position in the receive window.

	int recvWindowLeftSeq;						// The sequence number of the first byte in the receive window palette.
												// Subtracting this value from received sequence numbers gives the offset
												// into the receive buffer.

	int recvInitialSeq;							// The initial sequence number on data packets received

	int recvCurrentSeq;							// The receive sequence number of the last packet correctly received

	int lastAckSentSeq;							// The sequence number of the last acknowledgement sent to the peer

	int lastAckAcknowlegedSeq;					// The sequence number of the last acknowledgement for which the peer responded

	int nextSenderSeq;							// The next sequence number expected from the sender

	// Send window parameters
	DatagramBuffer[] sendWindow;
	
	int sendWindowArraySize;					// The size of the array used to implement the send window. This value is
												// specified by the user who decides how large a window to use. The flow window
												// negotiated with the peer must be less than or equal to this size.

	int sendWindowLeftIndex;					// The array index corresponding to the left-most position in the send window.

	int sendWindowLeftSeq;						// The sequence number of the first byte in the send window palette.

    DatagramBuffer blockedResendPacket;  		// A packet handle used to maintain retransmission of packets already
												// resent but blocked due to combined packet size requirements.

	loss_report lossReportList;					// The structure used to store lost packet information to be sent
	loss_report lossReportListEnd;
	loss_report freeLossReports;

	nak_descriptor nakDescriptorList;			// The list used to record NAKs sent
	nak_descriptor nakDescriptorListEnd;
	nak_descriptor freeNakDescriptors;


	// Time base for rate control
	long nextSendTime;							// The time at which the next data packet can be sent

	// NAK timing
	long nakDelay;    							// The delay factor for NAK packets
	int pktsInLastAckInterval;

	int lastAckRecvSeq;

	// Receiver information
	long recvRateBaseTime;						// The arrival time of the first packet in the interval
	long recvRateBaseCpktCount;					// The cummulative packet count at the last measure interval
	int recvRate;								// The most recent receive rate measurement
	boolean quickstartRecvRateMeasurement;		// Whan a QuickStart operation was in progress
	int quickstartStartWindowIdx;				// The receive window start index for QuickStart measurement
	int quickstartEndWindowIdx;					// The receive window end index for QuickStart measurement

	// Flow control and round trip time parameters
	int udpNegotiatedFlowWindowSize;				// The negotiated size of the congestion control flow window

	// Transmitter information
	long bestSustainedInterval;					// The tuned send interval for the connection
	long minProbedInterval;						// The minimum probed send interval for the connection
	int baseRoundTripTime;						// The base round trip time (microseconds) measured on this connection
	int averageRoundTripTime;					// The moving average round trip time measured for this connection
	long cummulativeRtt;						// The cummulative total of all round trip measurements (used to compute the moving average)
	int rttCount;								// The count of round trip time samples measured
	int shortRoundTripTimeCounter;				// The number of samples in the short round time accumulator
	int shortRoundTripTimeAccumulator;			// Sum of round trip samples in the current short interval
	int longRoundTripTimeCounter;				// The number of intervals in the long round trip time accumulator
	int longRoundTripTimeAccumulator;			// Sum of round trip averages in the current long interval

	// Send rate information
	int sri_array_idx;
	int sri_last_acked_idx;
	int sendRateCaptureInterval;
	int probeInterval;

	Buffers buffers;   	// The buffer manager object

 	MicrosecondTimer usTimer;		// The microsecond accuracy timer object

	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);


    /**
     * Routes a received connection packet to the connection named by its target id. Packets with
     * no active target are returned to the buffer pool here; otherwise the per-type handler gets
     * the buffer and its result is returned.
     */
    boolean demux_received_connection_packet(DatagramBuffer dgb) {
		boolean rtn_val = true;

		int tgtId = ConnectionPacket.tgt_id(dgb);
		// A target id outside the table is treated like an empty slot, so stray or corrupt ids are
		// discarded rather than indexing out of bounds.
		UdpConnection cnp = (tgtId >= 0 && tgtId < connectionTable.length) ? connectionTable[tgtId] : null;
		if (cnp == null || !cnp.isActive()) {
			switch (dgb.packetType()) {
				case CONNECT:
					// A CONNECT aimed at an existing but inactive connection is answered with a
					// rejection. A failure to send it is ignored, and the packet is still
					// discarded below as wrong-state.
					if (cnp != null) {
						try {
							cnp.send_rejection();
						} catch (UdpBaseException ignored) {
						}
					}
					break;

				// Measurement packets for an inactive target are discarded with their own trace
				// reason and do not reach the wrong-state trace below.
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
		// Each handler receives ownership of the buffer, so only the default branch puts it back
		// here.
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
		DatagramBuffer dgb;

		// If a packet is blocked waiting for retransmission then send it. The data should change if is was
		// originally retransmitted and continues to be blocked.

		if ((dgb = blockedResendPacket) != null) {
			// Cleared before returning so a blocked packet is handed out once per call; it must be
			// stored again if it stays blocked.
			blockedResendPacket = null;
			return dgb;
		}

		// If the lost packet report list is empty then return null. Otherwise find the next
		// lost packet represented in the report.

		loss_report lrptp;

		if ((lrptp = lossReportList) == null)
			return null;

		int lossSeq;

		// Entries with the high bit set start a range whose last sequence is the following entry,
		// and lrpt_offset walks through that range. For entries {100|0x80000000, 102}, calls yield
		// 100, 101, then entry 102 as a single loss.
		while(lrptp.lrpt_idx < lrptp.lrpt_count) {

			// Get the next entry from the loss report. If the lost rage bit is set then decode
			// the current lost packets sequecne number and determine if this is the end of the
			// range.

			if ((lossSeq = lrptp.lrpt_entries[lrptp.lrpt_idx]) < 0) {
				lossSeq &= 0x7fffffff;
				// Sequence numbers live in a 2^30 (1073741824) space, so the offset addition wraps
				// there.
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
				// The exhausted report is moved to the free list before lossSeq is used; lossSeq
				// was already read, so the recycled report is not touched again.
				if ((lossReportList = lrptp.lrpt_next) == null)
					lossReportListEnd = null;
				lrptp.lrpt_next = freeLossReports;
				freeLossReports = lrptp;
			}

			// Convert the lost packet sequence number to an offset into the current send window.
			// If the packet has already by acknownledged by the peer skip it. It is possible
			// for all lost packets in the report to be acknowledged.

			int seqGap;

			// The gap is taken modulo 2^30. A gap of half the space (536870912) or more means the
			// sequence lies left of the window, is already acknowledged, and is skipped.
			if ((seqGap = lossSeq - sendWindowLeftSeq) < 0)
				seqGap += 1073741824;
			if (seqGap >= 536870912)
				continue;

			// If the packet is still in the window then return it for retransmission.

			int winIdx = (sendWindowLeftIndex+seqGap) % sendWindowArraySize;
			return sendWindow[winIdx];
        }

        return null;
    }


	/**
	 * On interruption this returns without the lock held, and logs only. FINEST logging records
	 * the caller frame, index 2 of the stack trace.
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
		nextSendTime = usTimer.get();
		enable_udp_send_without_send_time_change();
	}


	void enable_udp_send_without_send_time_change() {
		UdpThread thrd = udpThread;
		if (thrd != null && thrd.isAlive()) {
			udpThread.wakeup();
		}
	}

	/**
	 * Moves the session to TERMINATING, stores the error for the next I/O call and wakes every
	 * waiter. It may be called with or without the session lock held; the lock is only taken and
	 * released here when not already held.
	 */
	void abort(IOException e) {
		boolean needUnlock = false;
		try {
			if (!lock.isHeldByCurrentThread()) {
				lock();
				needUnlock = true;
			}
			// The state is captured before setState so the listener decision below sees the state
			// the abort interrupted.
			State currentState = state;
			lastError = e;
			udpTerminating = true;
			if (state != State.IDLE) {
				setState(State.TERMINATING);
			}
			// Condition signalling requires the session lock, which is why the lock is ensured
			// above; the select conditions are created from the same lock.
			event.signal(); // Wake up a thread waiting on the session event
			// signal select()
			synchronized (udpSelectWaitList) {
				// A copy is iterated while each waiter is marked posted and signalled, then the
				// whole list is cleared. posted lets a woken select tell this wakeup apart.
				for (select_wait_blk b : (LinkedList<select_wait_blk>) udpSelectWaitList.clone()) {
					b.posted = true;
					b.event.signal();
				}
				udpSelectWaitList.clear();
			}

			// Listeners hear of the exception only when the abort interrupts a live, non-closing,
			// non-idle session and an error was given.
			if (currentState != State.CLOSE_PENDING && currentState != State.CLOSE_WAIT && currentState != State.CLOSING
						&& currentState != State.TERMINATING && currentState != State.IDLE && e != null) {
				final Exception error = e;
				// The event is fired on a new thread so listeners do not run while this thread
				// holds the session lock.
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
		// A client rejects a peer offering a protocol above 6 or a payload above 1480 bytes. A
		// server instead clamps to version 6 and to its requested payload size.
		case CONNECTING:
			if (protocolVers > 6 || maxPayload > 1480) {
				lastError = new ProtocolException("Protocol version too high: " + protocolVers);
				return false;
			}
			break;

		case ACCEPT_CMPLT_WAIT:
			if (protocolVers > 6)
				protocolVers = 6;
			if (maxPayload > requestedPayloadSize)
				maxPayload = requestedPayloadSize;
			break;

		default:
			break;
		}

		// The client completion step always records version 6.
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
		// The last received sequence is one before the initial sequence, wrapping in the 2^30
		// space. An initial sequence of 0 gives 1073741823.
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
		sendRateCaptureInterval = 100000;
		probeInterval = 5;

		// Reset the send rate index values. For protocol versions below 6 the send
		// rate information is initialized.

		sri_array_idx = 0;
		sri_last_acked_idx = 0;
		if (protocolVersion < 6) {
			initialize_send_rate_info();
		}

		return true;
	}


	/**
	 * Builds a NAK list of at most maxCount entries from empty receive-window slots, using the
	 * same range encoding as loss reports. lostPktCount receives the number of individual lost
	 * packets. The returned array is sized to the entries used and is empty when nothing is
	 * reported.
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
		if (protocolVersion >= 5) {
			int rtt;
			if ((rtt = averageRoundTripTime) == 0)
				rtt = baseRoundTripTime;
			int rate;
			if ((rate = recvRate) == 0) {
				long elapsedTime = currTime - recvRateBaseTime;
				long pktCount = cpktsReceived - recvRateBaseCpktCount;
				// With no measured rate, the rate comes from packets since the base time, for
				// example 500 packets over 250000 us gives 2000 per second. With no packets it
				// defaults to 100 per second.
				rate = pktCount > 0 ? (int) Math.ceil(pktCount * 1e6 / elapsedTime) : 100;
			}

			while ((nakdp = nakDescriptorList) != null) {
				// Check to see if the receive window has already advanced past this
				// NAK range.

				startSeq = nakdp.nakd_lastSequence;
				int seqGap;
				if ((seqGap = startSeq - recvWindowLeftSeq) < 0)
					seqGap += 1 << 30;
				// A descriptor whose last sequence is more than half the space ahead of the
				// window's left edge is actually behind it. It has been fully received, so it is
				// recycled.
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
					// While NAKs are still outstanding, scanning resumes after the newest NAKed
					// sequence so the same packets are not NAKed again too soon.
					nakdp = nakDescriptorListEnd;
					startSeq = (nakdp.nakd_lastSequence + 1) % 1073741824;
					break;
				}
			}
		}
		else {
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
		// The scan stops short of the newest packet by pktsInLastAckInterval * nakDelay / 10000
		// packets, leaving room for packets likely still in flight. For example, 50 * 200 / 10000
		// holds back 1 packet.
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

			// Closes a range still open when the scan ends.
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
			// The flag bit is masked off; the last entry is either a single loss or a range end.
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
	 * Counts every received packet and updates recvRate. The low three flag bits mark QuickStart
	 * packets: bit 1 starts a measurement window and bit 2 ends one.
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
				// During QuickStart the rate is recomputed on every flagged packet over the whole
				// measurement so far.
				recvRate = (int)Math.ceil(pktCount*1e6 / elapsedTime);
			}

			// Determine if all the window positions between the start and stop markers
			// are filled.

			if (quickstartStartWindowIdx != -1 && quickstartEndWindowIdx != -1) {
				int winIdx;

				// The measurement completes only when every slot from the window's left edge up to
				// the end marker holds a packet.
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

  					send_transport_ack();
				}
			}
		}
		else if (!quickstartRecvRateMeasurement) {
			// If more than 10ms have passed since we last measured a receive rate we will compute another
			// one now. The new measurement will be averaged with the old to provide some history from which
			// to predict the changes in receive rate.

			int intervalRecvRate;

			// The first packet outside QuickStart only sets the baseline; no rate is computed from
			// it.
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

					// Each interval over 10 ms is averaged equally with the previous rate. For
					// example, 1000 and 3000 give 2000.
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
	 * Keeps RTT statistics in microseconds. Samples below 20000 are raised to 20000. Short
	 * averages over 32 samples feed a long average.
	 */
	void compute_moving_averages(int currentRtt) {
		int stAvg = 0;

		if (currentRtt < 20000)
			currentRtt = 20000;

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


	/*
	 * Lost packet report received from the peer.
	 */

	private class loss_report {
		loss_report lrpt_next;
		int lrpt_idx;
		int lrpt_offset;
		long lrpt_time;
		int lrpt_count;
		/**
		 * A report holds at most 370 entries, with range starts using two of them.
		 */
		int[] lrpt_entries = new int[370];

		loss_report() {}
	}

	private class nak_descriptor {
		nak_descriptor nakd_next;
		long nakd_sendTime;
		int nakd_firstSequence;
		int nakd_lastSequence;
	}
}
