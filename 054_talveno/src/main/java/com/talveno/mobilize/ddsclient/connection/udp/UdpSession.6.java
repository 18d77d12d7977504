package com.talveno.mobilize.ddsclient.connection.udp;
import com.talveno.mobilize.ddsclient.connection.udp.packets.DatagramBuffer;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportAck;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportAck2;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportType;
import java.io.IOException;
import java.util.concurrent.locks.Condition;
import java.util.logging.Logger;

public class UdpSession
{
	/*
	 * Transport layer connection states
	 */
	enum State
	{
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

	UdpTrace traceCtx;

	/*
	 * Transport layer connection state/synchronization data
	 */
	Condition event;
	State state;

	Logger sessionLog;

	int protocolVersion;

	/*
	 * Connection parameters/statistics
	 */
	int payloadSize;

	int last_ack_seq;

	long cpktsSent;				// number of UDP conditioned data packets sent
	long cpktsResent;				// number of UDP conditioned data packets resent

	int ackPktsReceived;			// number of ACK packets received
	int ack2PktsReceived;			// number of ACK2 packets received

	boolean sendStalled;			// true if sending suspended because window full
	boolean recvStalled;			// true if receiving suspended because window full

	boolean remoteRecvStalled;

	int recvWindowLeftSeq;		// sequence number of lowest packet in receive window

	int lastAckRecvdSeq;
	int lastAckRecvdSeqCount;
	int lastAckAcknowlegedSeq;

	int nextSenderSeq;

	int sendCpktQueueCount;		// current count of conditioned packets from app waiting to be sent

	int udpNegotiatedFlowWindowSize;	// window size negotiated when the connection completes

	int sendWindowSize;		// number of outstanding unacked packets we should attempt to maintain
	int sendWindowFilledCount;	// times we stopped sending packets because the send window is filled

	long sendStalledStartTime;		// time window became full
	long sendWindowStalledTime;		// time spent waiting for the send window to empty

	int unackedPktCount;			// current count of unacked packets

	long cpktsAcked;				// number of packets acked
	long cpktsAckedStats;			// number of released packets that were already marked acked

	long cpktBytesAcked;				// number of bytes acked
	long cpktBytesAckedStats;			// number of released bytes that were already marked acked

	long cpktsFromApplication;	// number of packets queued by application

	DatagramBuffer[] sendWindow;
	int sendWindowArraySize;	// the size of the array used to implement the sending seq windows
	int sendWindowLeftIndex;		// array element for lowest seq window packet
	int sendWindowLeftSeq;			// sequence number of lowest packet in the send window
	int sendCurrentSeq;				// next sequence number to be sent

	long nextAckTime;				// time next ack should be sent
	long nextAckExpTime;			// time next ack should be received
	long reportInterval;

	int runningReportIntervals;	// number of intervals stored in the running rate arrays

	long nextSendReportTime;		// time we should write our next send report
	long lastSendReportTime;		// time last send report was written

	long lastSendPktCount;		// cumulative sent packets in last send report
	long lastResendPktCount;		// cumulative resent packets in last send report
	long lastSendAppCount;		// cumulative application packets in last send report
	long lastSendsStalledTime;	// cumulative time "stalled" in last send report
	int lastSendsStalledCount;	// cumulative count of windows-filled in last send report

	int runningIdx;				// next element to be changed in the runningRate array
	double runningRate[];		// array of rates - rate of sending packets (in bytes)
	double runningApplRate[];		// array of rates - rate of queuing packets from appln (in bytes)
	double runningLossRate[];		// array of rates - rate packet loss (percentage)

	long ackInterval;				// current ack sending interval

	long sendInterval;			// current calculated send rate interval, measured in microseconds

	int connectRoundTripTime;		// round trip time measured at connection time
	int baseRoundTripTime;		// base line round trip time
	int averageRoundTripTime;	// moving average of round trip times

	int shortRoundTripTimeCounter;			// number of samples used to generate shortRoundTripTimeAccumulator
	int shortRoundTripTimeAccumulator;		// total of the short-term rtts received
	int longRoundTripTimeCounter;			// number of samples used to generate longRoundTripTimeAccumulator;
	int longRoundTripTimeAccumulator;		// total of the long-term rtts received

	long recvRateBaseTime;		// time used as base time for received byte rate calculation
	long recvRateBaseCpktCount;	// count of cpkts recvd at the time receive rate base time was set
	long lastCpktRecvTime;		// last time a cpkt or a cpkt nak was received
	int recvRate;				// current receive rate

	int sri_array_idx;			// sri (send rate info) array index

	long cummulativeRtt;			// total of all round trip times during connection session
	int rttCount;

	int receiverRoundTripTime;		// round trip time of connection, as reported by receiver
												// in ack packet;

	rtt_info[] rtt_info_array;

	int rtt_info_array_size;

	Buffers buffers;
	MicrosecondTimer usTimer;

	String id;

	/*
	 * Ack sequence number to rtt data structure
	 */
	class rtt_info
	{
		/**
		 * One slot per outstanding ack, used to match the returning ACK2 and time the round trip.
		 */
		boolean entry_valid;	// true if entry contains valid data
		int ack_sequence;		// ack sequence number
		int sequence;			// packet sequence number
		long send_time;			// timestamp at which ack was sent

		public void reset()
		{
			entry_valid = false;
			ack_sequence = 0;
			sequence = 0;
			send_time = 0;
		}
	}

		/**
		 * process_transport_ack - process received ack messages
		 */
		void process_transport_ack(DatagramBuffer ackPktp) throws IOException
		{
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
					// Before protocol version 5 the peer acks the last sequence it received, which
					// is one below sendCurrentSeq, with the same 2^30 wrap. From version 5 on it
					// acks sendCurrentSeq itself.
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

					// The handshake completes only when the acked sequence matches exactly. Any
					// other ack leaves the state unchanged and sends no ACK2.
					if ( ack_seq_ndx == 0 )
					{
						int ack_rtt;

						ack_rtt = TransportAck.round_trip_time(ackPktp);
						connectRoundTripTime = ack_rtt;
						// The measured connect RTT is kept as is, but the RTT baselines are
						// floored at 20000 microseconds. This stops a very small handshake sample
						// from driving later timing values too low.
						if (ack_rtt < 20000)
							ack_rtt = 20000;
						baseRoundTripTime = ack_rtt;
						averageRoundTripTime = ack_rtt;

						cummulativeRtt = ack_rtt;
						rttCount = 1;

						shortRoundTripTimeAccumulator = ack_rtt;
						shortRoundTripTimeCounter = 1;
						longRoundTripTimeAccumulator = ack_rtt;
						longRoundTripTimeCounter = 1;

						udpNegotiatedFlowWindowSize = TransportAck.window_size(ackPktp);

						setSendWindowSize(udpNegotiatedFlowWindowSize, (short)UdpTrace.SEND_WINDOW_CHANGE_TYPES.SWC_CONNECT_COMPLETE.ordinal());
						setRecvWindowSize(udpNegotiatedFlowWindowSize, (short)UdpTrace.RECV_WINDOW_CHANGE_TYPES.RWC_CONNECT_COMPLETE.ordinal());
						// The receive side is marked stalled right after the windows are set. It
						// is the connection-complete path that sets this flag.
						recvStalled = true;

						// The first ack timer is 3000000 microseconds (3 s) after connect
						// completion.
						ackInterval = 3000000L;
						nextAckTime = curr_time + ackInterval;

						traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.ACK_TIMER_SET,
								(short) -1, (short) -1, (short) -1,
								nextAckTime - curr_time, 0, 0);

						recvRateBaseTime = 0;
						lastCpktRecvTime = 0;
						recvRateBaseCpktCount = 0;
						recvRate = 0;

						// Send ACK2
						send_transport_ack2(TransportAck.ack_seq(ackPktp));

						// Record the acknowledged sequence
						lastAckRecvdSeq = TransportAck.cpkt_sequence(ackPktp);

						// From protocol version 6 on, the session does not enter CONNECTED here.
						// It runs path MTU determination first, and waiters stay blocked until
						// that completes.
						if (protocolVersion >= 6)
						{
							// Start Path MTU Determination
							start_pmtu_determination(State.PMTU_DETERMINATION_SERVER);
						} else
						{
							// The logged packet size is payloadSize plus 8.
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

					recvRate = TransportAck.bandwidth(ackPktp);
					// A bandwidth of 0 is raised to 1 to avoid dividing by zero. The send interval
					// in microseconds is ceil(1e6 / rate). For example, a rate of 4000 gives an
					// interval of 250, and a rate of 3 gives 333334.
					if (recvRate == 0)
						recvRate = 1;
					sendInterval = (long)Math.ceil(1000000.0 / recvRate);

					traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.PATH_MTU_DETERMINATION,
							(short) -1, (short) -1, (short)UdpTrace.PATH_MTU_CODES.PMTU_COMPLETE.ordinal(),
							sendInterval, payloadSize, 0);

					// Interval limits and the receive window are recomputed before the state
					// becomes CONNECTED and waiters are signalled, so woken threads see the final
					// parameters.
					recompute_send_interval_limits();
					compute_new_recv_window_size(UdpTrace.RECV_WINDOW_CHANGE_TYPES.RWC_PMTU_COMPLETE);

					setSendWindowSize(TransportAck.window_size(ackPktp), (short)UdpTrace.SEND_WINDOW_CHANGE_TYPES.SWC_PMTU_COMPLETE.ordinal());

					setState(State.CONNECTED);

					event.signalAll();

					// The send rate info index is reset before initialisation, so rate tracking
					// starts at slot 0 for the new connection.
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

					// Bit 0x01 of the flags means the peer's receive side is stalled. Every ack
					// sets or clears remoteRecvStalled from it.
					if((TransportAck.flags(ackPktp) & 0x01) != 0)
					{ // peer is blocked, not accepting any bytes at the moment
						remoteRecvStalled = true;
					} else remoteRecvStalled = false;

					/*
					 * Validate the ack sequence number
					 */
					if(( ack_seq = TransportAck.ack_seq(ackPktp) - last_ack_seq ) < 0)
						ack_seq += 65536;
					if(ack_seq < 1 || ack_seq > 32768)
					{ // out of order, discard
						return;
					}

					/*
					 * Count how many acks in a row report the same sequence
					 */
					if(lastAckRecvdSeq == TransportAck.cpkt_sequence(ackPktp))
					{
						lastAckRecvdSeqCount++;
					} else
					{
						lastAckRecvdSeq = TransportAck.cpkt_sequence(ackPktp);
						lastAckRecvdSeqCount = 1;
					}
					process_acked_sequence(TransportAck.cpkt_sequence(ackPktp) , TransportAck.bandwidth(ackPktp));

					if(sendWindowSize != TransportAck.window_size(ackPktp))
					{ // The congestion window size changed- this could open up the window to send again
						// Only growth of the window can let a stalled sender resume on its own. A
						// shrinking window is applied but never wakes the sender.
						if(TransportAck.window_size(ackPktp) > sendWindowSize)
							expand_send_window = true;
						setSendWindowSize(TransportAck.window_size(ackPktp), (short)UdpTrace.SEND_WINDOW_CHANGE_TYPES.SWC_NORMAL.ordinal());
					}
					// Send ACK2
					send_transport_ack2(TransportAck.ack_seq(ackPktp));

					receiverRoundTripTime = TransportAck.round_trip_time(ackPktp);

					/*
					 * Release the acked packets from the send window
					 */
					int release_count = 0;
					// A seq_ndx at or beyond the array size is treated as stale or out of range,
					// and nothing is released. Without this check the loop would walk past the
					// packets actually held in the window.
					if(seq_ndx < sendWindowArraySize)
					{
						// The bound is inclusive, so an ack for sequence S releases every packet
						// up to and including S. A seq_ndx of 0 releases exactly one packet.
						for (int release_ndx = 0; release_ndx <= seq_ndx; release_ndx++)
						{ // release all packets leading up through the acked packet
							DatagramBuffer dgbp = sendWindow[sendWindowLeftIndex];
							sendWindow[sendWindowLeftIndex] = null;

							// A packet already marked acked only adds to the "already acked"
							// statistics. Otherwise it is marked now, before it goes back to the
							// buffer pool.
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

							// The slot is cleared before the buffer is returned to the pool, so
							// the window never keeps a reference to a buffer that has been reused.
							buffers.putback(dgbp);

							release_count++;
							// The sequence number and the array index advance together, each
							// wrapping at its own modulus, so the left slot always holds the
							// packet for sendWindowLeftSeq.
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
					// The next ack is expected within the receiver's RTT plus 20000 microseconds,
					// or within the send interval if that is longer. For example, an RTT of 50000
					// and an interval of 100000 give 100000.
					if(sendInterval > (next_ack_exp_delay =  receiverRoundTripTime + 20000L))
						next_ack_exp_delay = sendInterval;

					curr_time = usTimer.get();
					nextAckExpTime = curr_time + next_ack_exp_delay;

					// A stalled sender resumes only if this ack freed window slots or widened the
					// window. The time spent stalled is added to sendWindowStalledTime.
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
						// All counters in the report are deltas since the previous report. Their
						// baselines are refreshed at the end of this block.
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
						// The loss rate is resent packets as a percentage of all transmissions in
						// the interval. With no sends in the interval this is 0/0, which gives
						// NaN. The interval rates divide by the elapsed time.
						double lossRate = (current_pkts_resent * 100.0) / (current_pkts_sent + current_pkts_resent);

						for( int i = 0; i < runningReportIntervals; i++ )
						{
							runningSendRate += runningRate[i];
							runningApplRate += this.runningApplRate[i];
							runningLossRate += this.runningLossRate[i];
						}

						// The running averages divide by runningReportIntervals, and the index
						// below wraps modulo the same value. It must therefore be greater than 0,
						// and both arrays must hold at least that many elements.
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
					// If the peer's next sequence has not moved since the last ACK2 while our
					// receive window is still behind it, a NAK is sent.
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
					if (rttip.entry_valid)
					{
						// The RTT is the time between sending the ack and the arrival of the
						// matching ACK2. It is narrowed to int.
						rtt_test = (int)(dgbp.getReadAtTime() - rttip.send_time);
						compute_moving_averages(rtt_test);
						rttip.entry_valid = false;
						lastAckAcknowlegedSeq = rttip.sequence;
					}

					traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.TRANSPORT_PKT_RECEIVED,
							(short) -1, (short) -1, TransportType.ACK2.code(),
							TransportAck2.ack_seq(dgbp), TransportAck2.next_cnct_seq(dgbp), rtt_test);

					// On the connecting side, the first valid ACK2 completes the 3-way handshake.
					// From protocol version 6 on, path MTU determination starts instead of going
					// straight to CONNECTED.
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


}
