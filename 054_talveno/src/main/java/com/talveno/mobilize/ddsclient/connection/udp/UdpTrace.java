/*
 * Keeps a fixed-size circular trace of UDP transport events and renders it as readable text.
 * Callers log through udp_trace, which keeps an entry only when the mask from setTraceMask shares
 * a bit with the class that initTypeClassMappingTable gave its record type, and then overwrites
 * the next preallocated TraceRecord in trc_buffer. udp_trace_print walks the ring from its oldest
 * entry and turns each record into one line with format_trace_line, its decoding helpers and the
 * nested enums. It writes the lines between BEGIN and END banners and then empties the ring.
 * Recording and printing both synchronize on the trc_buffer array, and resizeTraceBuffer keeps the
 * newest entries when the ring changes size.
 */
package com.talveno.mobilize.ddsclient.connection.udp;

import com.talveno.mobilize.ddsclient.connection.udp.packets.PacketType;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportType;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This package implements the tracing facility of the udptransport package
 *
 */
public class UdpTrace {

	/**
	 * Each class flag has its own bit, so a trace mask can OR several together; a record is kept
	 * when the mask ANDed with its type's class from trc_classTable is nonzero. For example a mask
	 * of TRACE_API | TRACE_ERRORS is 0x00002001 and keeps SELECT_API_ERROR, whose class is
	 * TRACE_ERRORS | TRACE_API.
	 */
	final static int TRACE_API                  = 0x00000001;    /* high level API calls	*/
	final static int TRACE_TIMERS               = 0x00000002;    /* all timer activity */
	final static int TRACE_TRANSPORT_PKTS       = 0x00000004;    /* transport packets */
	final static int TRACE_CPKTS                = 0x00000008;    /* data connection packets */
	final static int TRACE_RATE_CONTROL         = 0x00000010;    /* rate control activity */
	final static int TRACE_LOCKING              = 0x00000020;    /* tracks locking & contention	*/
	final static int TRACE_STATE                = 0x00000040;    /* session, connection state changes */
	final static int TRACE_PROFILING            = 0x00000080;    /* performance monitoring */
	final static int TRACE_DG_BUFFERS           = 0x00000100;    /* datagram buffer management */
	final static int TRACE_RECV_EVENTS          = 0x00000200;    /* receive events	*/
	final static int TRACE_SEND_EVENTS          = 0x00000400;    /* send events */
	final static int TRACE_THREADS              = 0x00000800;    /* thread creation & termination */
	final static int TRACE_QUEUE_LIMITS         = 0x00001000;    /* queue full conditions */
	final static int TRACE_ERRORS               = 0x00002000;    /* all errors */
	final static int TRACE_CNCT_BLOCKS          = 0x00004000;    /* connection block allocation & release */
	final static int TRACE_STATISTICS           = 0x00008000;    /* statistics gathering */

	/**
	 * With all 32 bits set, as a mask it enables every class, and as a record class it makes that
	 * type recorded under any nonzero mask.
	 */
	final static int TRACE_ALL  = -1;					         /* everything	*/
	/**
	 * A zero mask ANDs to zero with every class, including TRACE_ALL, so nothing at all is
	 * recorded.
	 */
	final static int TRACE_NONE = 0;						     /* nothing      */



	/*
	*  Trace record types
	*/
	enum TRACE_RECORD_TYPES
	{
		/**
		 * The ordinal of each constant indexes trc_classTable, so a new type needs a case in
		 * initTypeClassMappingTable; without one its class stays 0 and udp_trace never records it.
		 * Types without a case in format_trace_line still print through its default branch with
		 * their ordinal.
		 */
		TRACE_INITIALIZED,
		ACK_TIMER_SET,
		NEW_WINDOW_SIZE,
		SEND_RATE_CAPTURE,

		DGB_ALLOCATED,
		DGB_ALLOCATION_FAILURE,
		DGB_RELEASED,
		DGB_ENQUEUED_SEND,
		DGB_PKT_SENT,
		DGB_PKT_RECEIVED,

		LOCK_WAIT,
		LOCK_OBTAINED,
		LOCK_ERROR,
		LOCK_RELEASED,

		POSTING_RECV_EVENT,
		POSTING_SEND_EVENT,
		POSTING_SHUTDOWN_EVENT,

		DISCARDING_RECEIVED_PKT,
		DISCARDING_RECEIVED_CPKT,
		DISCARDING_RECEIVED_TRANSPORT_PKT,

		RECEIVE_WINDOW_FULL,
		THREAD_TERM_WAIT,
		THREAD_TERM_WAIT_COMPLETE,
		TRANSPORT_PKT_RECEIVED,
		TRANSPORT_PKT_SENT,
		ADDITIONAL_TRANSPORT_PKT_INFO,
		CPKT_RECEIVED,
		CPKT_RECEIVED_GAP,
		CPKT_DEMUXED,
		CPKT_SENT,
		CPKT_RESENT,
		CPKT_SEND_NO_BUFFER,
		NEW_CONNECTION_STATE,
		NEW_SESSION_STATE,
		ACCEPT_TIMEOUT,
		CONNECTION_RESET,
		UDP_SOCKET_EMPTY,
		UDP_SOCKET_FULL,
		UDP_SOCKET_WRITE_ERROR,
		UDP_SOCKET_READ_ERROR,
		UDP_SOCKET_BUFFER_SIZE,
		SEND_FLOW_WINDOW_FULL,
		SEND_QUEUE_EMPTY,
		RECV_QUEUE_FULL,
		THREAD_PAUSE,
		THREAD_RESUME,
		THREAD_START_STOP,
		RECV_EVENT_WAIT,
		RECV_EVENT_WAIT_DONE,
		SEND_EVENT_WAIT,
		SEND_EVENT_WAIT_DONE,
		SHUTDOWN_EVENT_WAIT,
		SHUTDOWN_EVENT_WAIT_DONE,
		API_ENTRY,
		API_EXIT,
		SELECT_ERROR,
		CONNECTION_ALLOCATED,
		CONNECTION_RELEASED,
		FAKED_NAK,
		SELECT_RETURN,
		SELECT_TIMEOUT_VALUE,
		SELECT_API_ERROR,
		PACKET_RETRANSMISSION_COUNT_EXCEEDED,
		CHECK_RECEIVE_RATE,
		SEND_PAUSE,
		SEND_RESUME,
		UDP_ABORT,
		RECV_LOOP_EXIT,
		SEND_LOOP_EXIT,
		RATE_PARAMETER_SET,
		STATS_REPORT,
		SENDING_RESUMES,
		OUT_OF_MEMORY,
		PATH_MTU_DETERMINATION,
		DATAGRAM_BUFFER_PAYLOAD,
		TICKLE_PROBE,
		BUFFER_BLOCK_ALLOCATION,
		MEMORY_USAGE,
		TIMER_PERFORMANCE,
		JAVA_WAIT_METHOD,
		JAVA_BURST_PERFORMANCE,
		GP_TRACE_ENTRY
	}

	/**
	 * Decoded from trc_pkt_type of THREAD_TERM_WAIT and THREAD_START_STOP records; callers store
	 * the ordinal, so the constant order must not change.
	 */
	enum THREAD_TYPES{
		UDP_THREAD,
		TIMER_THREAD,
		UNDEFINED;

		/**
		 * Maps a stored ordinal back to its constant by indexing values(); an index outside the
		 * array, negative or too large, raises ArrayIndexOutOfBoundsException and yields UNDEFINED
		 * instead. For example convert(1) gives TIMER_THREAD, while convert(7) and convert(-1)
		 * give UNDEFINED. The int convert methods of the other enums here repeat this pattern.
		 */
		static THREAD_TYPES convert(int intValue){
			try{
				return(THREAD_TYPES.values()[intValue]);
			}catch (ArrayIndexOutOfBoundsException aioobx){
				return(UNDEFINED);
			}
		}
	}

	/**
	 * Decoded from trc_lclid of a NEW_WINDOW_SIZE record whose trc_pkt_type is 0, meaning a
	 * receive window change.
	 */
	enum RECV_WINDOW_CHANGE_TYPES {
		RWC_CONNECT,
		RWC_PMTU_COMPLETE,
		RWC_CONNECT_COMPLETE,
		RWC_MEASURE_START,
		RWC_MEASURE_COMPLETE,
		RWC_NORMAL,
		RWC_IDLE,
		UNDEFINED;

		/**
		 * Ordinals run from 0 for RWC_CONNECT to 6 for RWC_IDLE; 7 is UNDEFINED's own ordinal and
		 * anything larger falls back to it.
		 */
		static RECV_WINDOW_CHANGE_TYPES convert(int intValue){
			try{
				return(RECV_WINDOW_CHANGE_TYPES.values()[intValue]);
			}catch (ArrayIndexOutOfBoundsException aioobx){
				return(UNDEFINED);
			}
		}
	}

	/**
	 * Decoded from trc_lclid of a NEW_WINDOW_SIZE record with a nonzero trc_pkt_type;
	 * SWC_MEASURE_COMPLETE and UNDEFINED have no label there, so such a line shows the reason as
	 * '?'.
	 */
	enum SEND_WINDOW_CHANGE_TYPES	{
		SWC_CONNECT,
		SWC_CONNECT_COMPLETE,
		SWC_PMTU_COMPLETE,
		SWC_MEASURE_START,
		SWC_MEASURE_COMPLETE,
		SWC_NORMAL,
		UNDEFINED;

		static SEND_WINDOW_CHANGE_TYPES convert(int intValue){
			try{
				return(SEND_WINDOW_CHANGE_TYPES.values()[intValue]);
			}catch (ArrayIndexOutOfBoundsException aioobx){
				return(UNDEFINED);
			}
		}
	}

	/**
	 * Decoded from trc_pkt_type of a SEND_RATE_CAPTURE record to pick the message;
	 * RATE_MEASUREMENT_FAILED and UNDEFINED have no case there and print the generic
	 * unknown-subtype line with the raw fields.
	 */
	enum SEND_RATE_CHANGE_REASONS	{
		INITIAL_NEGOTIATED_RATE,
		CAPTURE_INTERVAL_RATE,
		START_CAPTURE_INTERVAL,
		RESTART_MEASUREMENT_INTERVAL,
		START_CAPTURE_DELAY,
		END_CAPTURE_INTERVAL,
		CAPTURE_INTERVAL_COMPLETE,

		RATE_PROBE_SUPRESSED,
		RATE_PROBE_OVER,
		RATE_INCREMENT,
		RATE_PROBE_FAILS,
		RATE_DECREMENT,
		RATE_UNCHANGED,
		RATE_MEASURED,
		RATE_MEASUREMENT,
		RATE_MEASUREMENT_FAILED,
		UNDEFINED;

		static SEND_RATE_CHANGE_REASONS convert(int intValue){
			try{
				return(SEND_RATE_CHANGE_REASONS.values()[intValue]);
			}catch (ArrayIndexOutOfBoundsException aioobx){
				return(UNDEFINED);
			}
		}
	}

	/**
	 * Decoded from trc_pkt_type of a CHECK_RECEIVE_RATE record; UNDEFINED has no case there, so
	 * such a line carries only the time and thread prefix.
	 */
	enum RECV_RATE_CHANGE_REASONS	{
		QUICKSTART_MEASURE_INTERVAL_START,
		QUICKSTART_MEASURE_START,
		QUICKSTART_MEASURE_STOP,
		QUICKSTART_MEASURE_COMPLETE,
		NORMAL_INTERVAL,
		UNDEFINED;

		static RECV_RATE_CHANGE_REASONS convert(int intValue){
			try{
				return(RECV_RATE_CHANGE_REASONS.values()[intValue]);
			}catch (ArrayIndexOutOfBoundsException aioobx) {
				return (UNDEFINED);
			}
		}
	}

	/**
	 * Decoded from trc_lclid of a RATE_UNCHANGED send rate record to pick the explanatory phrase;
	 * UNDEFINED leaves the phrase as '?'.
	 */
	enum RATE_UNCHANGED_REASONS	{
		PROBE_SENDING_STALLED,
		PROBE_SENDING_UNSUSTAINABLE,
		PROBE_ALREADY_DECREASED,
		REGULAR_ACCEPTABLE,
		REGULAR_ALREADY_DECREASED,
		UNDEFINED;

		static RATE_UNCHANGED_REASONS convert(int intValue){
			try{
				return(RATE_UNCHANGED_REASONS.values()[intValue]);
			}catch (ArrayIndexOutOfBoundsException aioobx){
				return(UNDEFINED);
			}
		}
	}

	/**
	 * Decoded from trc_lclid of a RATE_DECREMENT record; UNSUSTAINABLE_SEND_RATE only has a
	 * message for probe or regular intervals, not for the initial rate.
	 */
	enum RATE_DECREMENT_REASONS	{
		LOW_BANDWIDTH,
		PACKET_LOSS,
		UNSUSTAINABLE_SEND_RATE,
		UNDEFINED;

		static RATE_DECREMENT_REASONS convert(int intValue) {
			try{
				return(RATE_DECREMENT_REASONS.values()[intValue]);
			}catch (ArrayIndexOutOfBoundsException aioobx){
				return(UNDEFINED);
			}
		}
	}

	/**
	 * Decoded from trc_lclid of the four LOCK_* records to name the lock in the line; UNDEFINED
	 * prints '?'.
	 */
	enum LOCK_IDENTIFIERS	{
		SESSION_LOCK,
		FRAMEWORK_LOCK,
		CONNECTION_TABLE_LOCK,
		UNDEFINED;

		static LOCK_IDENTIFIERS convert(int intValue){
			try{
				return(LOCK_IDENTIFIERS.values()[intValue]);
			}catch (ArrayIndexOutOfBoundsException aioobx){
				return(UNDEFINED);
			}
		}
	}

	/**
	 * Decoded by pktDiscardReason from trc_par1 of the three DISCARDING_RECEIVED_* records;
	 * PKT_DISCARD_MEASUREMENT and UNDEFINED both print 'Reason unknown'.
	 */
	enum PKT_DISCARD_REASONS	{
		PKT_DISCARD_INVALID,
		PKT_DISCARD_LISTEN_QUEUE_FULL,
		PKT_DISCARD_NO_AVAILABLE_CONNECTIONS,
		PKT_DISCARD_WRONG_STATE,
		PKT_DISCARD_DUPLICATE,
		PKT_DISCARD_LEFT_OF_RECV_WINDOW,
		PKT_DISCARD_RIGHT_OF_RECV_WINDOW,
		PKT_DISCARD_SHORT_HEADER,
		PKT_DISCARD_BAD_CONNECTION_TARGET_ID,
		PKT_DISCARD_BAD_CONNECTION_SOURCE_ID,
		PKT_DISCARD_BAD_PKT_SOURCE_ADDRESS,
		PKT_DISCARD_UNSUPPORTED_VERSION,
		PKT_DISCARD_MEASUREMENT,
		UNDEFINED;

		static PKT_DISCARD_REASONS convert(int intValue){
			try{
				return(PKT_DISCARD_REASONS.values()[intValue]);
			}catch (ArrayIndexOutOfBoundsException aioobx){
				return(UNDEFINED);
			}
		}
		static int convert(PKT_DISCARD_REASONS reason) {
			return(1);
		}
	}

	/**
	 * Decoded by sessionState from trc_par1 of NEW_SESSION_STATE records.
	 */
	enum SESSION_STATES	{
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
		TERMINATING,
		UNDEFINED;

		static SESSION_STATES convert(int intValue){
			try{
				return(SESSION_STATES.values()[intValue]);
			}catch (ArrayIndexOutOfBoundsException aioobx){
				return(UNDEFINED);
			}
		}
	}

	/**
	 * Decoded by connectionState from trc_par1 of NEW_CONNECTION_STATE records; these constants
	 * are separate from those in SESSION_STATES even where names match, and each table is indexed
	 * by its own ordinals.
	 */
	enum CONNECTION_STATES	{
		IDLE,
		INITIALIZING,
		LISTENING,
		CONNECTING,
		CONNECTED,
		CLOSING,
		CLOSE_WAIT,
		CLOSED,
		UNDEFINED;

		static CONNECTION_STATES convert(int intValue){
			try{
				return(CONNECTION_STATES.values()[intValue]);
			}catch (ArrayIndexOutOfBoundsException aioobx){
				return(UNDEFINED);
			}
		}
	}

	/**
	 * Decoded from trc_par1 of RECV_EVENT_WAIT_DONE and SEND_EVENT_WAIT_DONE; anything other than
	 * success or timeout, including an out-of-range value, is printed as an aborted wait.
	 */
	enum WAIT_RESULT_CODES{
		WAIT_SUCCESS,
		WAIT_TIMED_OUT,
		WAIT_ERROR,
		UNDEFINED;

		static WAIT_RESULT_CODES convert(int intValue) {
			try{
				return(WAIT_RESULT_CODES.values()[intValue]);
			}catch (ArrayIndexOutOfBoundsException aioobx){
				return(UNDEFINED);
			}
		}
	}
	/**
	 * Decoded by apiName from trc_par1 of API_ENTRY and API_EXIT records.
	 */
	enum API_RTN_CODES{
		UDP_SESSION_CONNECT,
		UDP_SESSION_ACCEPT,
		UDP_SESSION_WAIT_CONNECTED,
		UDP_SESSION_DISCONNECT,
		UDP_CONTROL,
		UDP_CREATE,
		UDP_ACCEPT,
		UDP_CONNECT,
		UDP_LISTEN,
		UDP_RECEIVE,
		UDP_DUMMY_RECEIVE,
		UDP_SEND,
		UDP_DUMMY_SEND,
		UDP_SELECT,
		UDP_SELECT_INTERRUPT,
		UDP_SHUTDOWN,
		UDP_SET_CONNECTION_MODE,
		UDP_GET_CONNECTION_ERROR_STATUS,
		UDP_GET_CONNECTION_PENDING,
		UDP_GET_SESSION_STATS,
		UDP_GET_CONNECTION_STATS,
		UDP_DESTROY,
		UDP_TERM,
		UNDEFINED;

		static API_RTN_CODES convert(int intValue) {
			try{
				return(API_RTN_CODES.values()[intValue]);
			}catch (ArrayIndexOutOfBoundsException aioobx){
				return(UNDEFINED);
			}
		}
	}

	/**
	 * Decoded from trc_pkt_type of PATH_MTU_DETERMINATION records; UNDEFINED adds no message text.
	 */
	enum PATH_MTU_CODES	{
		PMTU_STARTING,
		PMTU_DF_FAILED,
		PMTU_COMPLETE,
		UNDEFINED;

		static  PATH_MTU_CODES convert(int intValue){
			try{
				return(PATH_MTU_CODES.values()[intValue]);
			}catch (ArrayIndexOutOfBoundsException aioobx){
				return(UNDEFINED);
			}
		}
	}

	/**
	 * Decoded from trc_pkt_type of STATS_REPORT records; the receive side has messages for the
	 * first three reports only, so STATS_REPORT_4 with a nonzero trc_lclid prints just the prefix.
	 */
	enum STATS_REPORT_TYPES {
		STATS_REPORT_1,
		STATS_REPORT_2,
		STATS_REPORT_3,
		STATS_REPORT_4,
		UNDEFINED;

		static STATS_REPORT_TYPES convert(int intValue){
			try{
				return(STATS_REPORT_TYPES.values()[intValue]);
			}catch (ArrayIndexOutOfBoundsException aioobx){
				return(UNDEFINED);
			}
		}
	}

	/**
	 * Decoded from trc_pkt_type of RATE_PARAMETER_SET records to choose which parameter message to
	 * print.
	 */
	enum RATE_PARAMETER_TYPES{
		AGGRESSIVENESS,
		CEILING,
		FLOOR,
		BURST_QUANTUM_MS,
		LOSS_TOLERANCE,
		UNDEFINED;

		static RATE_PARAMETER_TYPES convert(int intValue){
			try{
				return(RATE_PARAMETER_TYPES.values()[intValue]);
			}catch (ArrayIndexOutOfBoundsException aioobx){
				return(UNDEFINED);
			}
		}
	}

	/**
	 * One slot of the ring buffer. resizeTraceBuffer allocates the slots and udp_trace overwrites
	 * them in place, so the meaning of trc_lclid, trc_rmtid, trc_pkt_type and the three parameters
	 * depends on trc_type and is fixed only by the matching case in format_trace_line.
	 */
	protected class TraceRecord    {
		/**
		 * Reading of trc_usTimer when the entry was recorded; printed relative to trc_startUsTime.
		 */
		long     trc_time;
		/**
		 * Id of the Java thread that called udp_trace, shown in parentheses after the time.
		 */
		long     trc_thread;
		TRACE_RECORD_TYPES     trc_type;
		/**
		 * Often a packet type code with bit 0x80 set for transport packets, but many record types
		 * reuse it as a subtype ordinal or a send/receive flag.
		 */
		short    trc_pkt_type;
		short    trc_lclid;
		short    trc_rmtid;
		long     trc_par1;    /* trace entry parameter to be interpreted on a per entry type basis */
		int      trc_par2;
		int      trc_par3;
	}; /* TraceRecord */

	/**
	 * Class bits currently enabled; udp_trace reads it before taking the buffer lock.
	 */
	int               trc_mask;
	/**
	 * Class bits per record type, indexed by TRACE_RECORD_TYPES ordinal and filled once by
	 * initTypeClassMappingTable.
	 */
	int[]             trc_classTable;
	/**
	 * Slot the next udp_trace call overwrites; once the ring has wrapped it is also the slot of
	 * the oldest entry.
	 */
	int               trc_bufferIdx;
	/**
	 * Length of trc_buffer; 0 only until the constructor's first resizeTraceBuffer call.
	 */
	int               trc_bufferSize;
	/**
	 * Entries recorded since the last print or resize; it keeps counting past trc_bufferSize,
	 * which is how udp_trace_print detects that the ring has wrapped.
	 */
	int               trc_entryCount;
	/**
	 * Ring of reused records; also the monitor that udp_trace and udp_trace_print synchronize on.
	 */
	TraceRecord[]     trc_buffer;
	MicrosecondTimer  trc_usTimer;
	/**
	 * Wall-clock time at construction in microseconds, obtained by multiplying
	 * System.currentTimeMillis by 1000, so its resolution is still one millisecond.
	 */
	long              trc_startSystemTime;
	/**
	 * Timer reading at construction; format_trace_line subtracts it from each record's trc_time,
	 * so printed times are seconds since the trace was created.
	 */
	long                   trc_startUsTime;

	/*
	*  Define the minimum and maximum trace buffer sizes
	*/
	public final static int MIN_TRACE_BUFFER_SIZE = 100;
	/**
	 * resizeTraceBuffer clamps any requested size into this range, so a request of 0 gives 100
	 * slots and 20,000,000 gives 10,000,000.
	 */
	public final static int MAX_TRACE_BUFFER_SIZE = 10000000;

	/**
	 * Order matters: size, index and count are zeroed before resizeTraceBuffer so it takes its
	 * not-full path, copies nothing and creates a fresh TraceRecord for every slot. The class
	 * table must exist before any udp_trace call indexes it.
	 */
	UdpTrace(int traceMask, int traceBufferSize)  {
		setTraceMask(traceMask);
		trc_bufferSize = 0;
		trc_bufferIdx = 0;
		trc_entryCount = 0;
		resizeTraceBuffer(traceBufferSize);
		initTypeClassMappingTable();
		// The timer is obtained before the start readings are taken, and each udp_trace call reads
		// it again for trc_time.
		trc_usTimer = MicrosecondTimer.getInstance();
		trc_startSystemTime = System.currentTimeMillis() * 1000;  /* equivalent microseconds */
		trc_startUsTime = trc_usTimer.get();
	} /* UdpTrace */



	/*
	*   Print the trace buffer to the given writer.
	*
	*   The trace buffer is reset upon completion.
	*/
	void udp_trace_print(int    payloadSize,
						 String idTag,
						 FileWriter trcOutput)
			throws IOException{

		// Writes every retained entry, oldest first, to trcOutput as formatted lines framed by
		// banners carrying idTag. payloadSize only feeds the byte-rate arithmetic in
		// format_trace_line, where 28 is added to it.
		TraceRecord   trcRec;
		String        traceLine;
		int			  outputCount;
		int           i;
		int           oldestIdx;
		/*
		*  Save the oldest count and index value in case any traces occur
		*  while we are formatting
		*/
		synchronized(trc_buffer)  {

				/*
				*  Determine the oldest entry if the buffer has wrapped
				*/
				if (trc_entryCount <= trc_bufferSize)   {
					// Not wrapped: entries occupy slots 0 to trc_entryCount-1. This also covers an
					// exactly full ring, where trc_bufferIdx has wrapped back to 0.
					oldestIdx = 0;
				}
				else    {
					/*
					*  the oldest entry is the one just after the newest entry
					*/
					oldestIdx = trc_bufferIdx;
					// Capping the count limits the loop to one pass over the ring. Example: 100
					// slots after 250 records leaves trc_bufferIdx at 50, so lines come from slots
					// 50..99 and then 0..49.
					trc_entryCount = trc_bufferSize;
				}

				traceLine = new String("\n>>> BEGIN (" + idTag +
								") UDP trace ---------------------------------------------------------------\n\n"
				);
				trcOutput.write(traceLine);


				i = oldestIdx;
				// The lock is held through all the writes, so any thread calling udp_trace waits
				// until printing finishes; an IOException from a write leaves this method before
				// the ring is reset.
				for (outputCount = 0; outputCount < trc_entryCount; outputCount ++)       {
					trcRec = trc_buffer[i];

					try {
						// A formatting exception, such as an ArithmeticException from a zero
						// divisor in the rate arithmetic, becomes one error line instead of
						// aborting the dump.
						traceLine = format_trace_line(trcRec, payloadSize);
					}
					catch (Exception e) {
						traceLine = "*** The attempt to format trace record type %d causes: " + e.toString() + "\n";
					}
					trcOutput.write(traceLine);

					// Wraps the read position exactly as udp_trace wraps its write position.
					if (++i == trc_bufferSize) {
						i = 0;
					} /* if */
				}

				traceLine = new String( "\n<<< END   (" +  idTag +
						") UDP trace ---------------------------------------------------------------\n\n"
				);
				trcOutput.write(traceLine);

				// Entries are not cleared, only forgotten: the next record overwrites slot 0 and
				// the next print starts there.
				trc_bufferIdx = 0;
				trc_entryCount = 0;

		} /* synchronized */

	}     /* UdpTrace.udp_trace_print */

	/**
	 * Same procedure as the FileWriter overload, but each line is turned into bytes with
	 * String.getBytes, using the platform default charset, before being written; main calls this
	 * overload with System.out.
	 */
	void udp_trace_print(int    payloadSize,
						 String idTag,
						 OutputStream trcOutput)
			throws IOException{

		TraceRecord   trcRec;
		String        traceLine;
		int			  outputCount;
		int           i;
		int           oldestIdx;

		/*
		*  Save the oldest count and index value in case any traces occur
		*  while we are formatting
		*/
		synchronized(trc_buffer)  {

				/*
				*  Determine the oldest entry if the buffer has wrapped
				*/
				if (trc_entryCount <= trc_bufferSize)   {
					oldestIdx = 0;
				}
				else    {
					/*
					*  the oldest entry is the one just after the newest entry
					*/
					oldestIdx = trc_bufferIdx;
					// As in the other overload, this caps the loop to exactly one pass starting at
					// the oldest slot.
					trc_entryCount = trc_bufferSize;
				}

				traceLine = new String("\n>>> BEGIN (" + idTag +
								") UDP trace ---------------------------------------------------------------\n\n"
				);
				trcOutput.write(traceLine.getBytes());


				i = oldestIdx;
				for (outputCount = 0; outputCount < trc_entryCount; outputCount ++)       {
					trcRec = trc_buffer[i];

					try {
						traceLine = format_trace_line(trcRec, payloadSize);
					}
					catch (Exception e) {
						traceLine = "*** The attempt to format trace record type %d causes: " + e.toString() + "\n";
					}
					trcOutput.write(traceLine.getBytes());

					if (++i == trc_bufferSize) {
						i = 0;
					} /* if */
				}

				traceLine = new String( "\n<<< END   (" +  idTag +
						") UDP trace ---------------------------------------------------------------\n\n"
				);
				trcOutput.write(traceLine.getBytes());

				trc_bufferIdx = 0;
				// Reset under the lock, so entries traced while the dump ran wait for it and then
				// start at slot 0.
				trc_entryCount = 0;

			} /* synchronized */
	}     /* UdpTrace.udp_trace_print */
	/*
	*  Format a single trace line
	*/
	private String format_trace_line(TraceRecord trcRec,
									 int payloadSize)    {
		// Builds one output line: a prefix of elapsed seconds and thread id, then text chosen by
		// trc_type and, for many types, by a subtype code held in trc_pkt_type or trc_lclid. The
		// '?' defaults in reason, lockName and threadName survive when a subtype maps to UNDEFINED
		// or has no case.
		int            pktSize;
		double         trcTime;
		String         traceLine;
		String         reason="?";
		String         lockName="?";
		String         threadName ="?";

		// Elapsed seconds since construction: a record stamped 3,250,000 with a start reading of
		// 1,000,000 prints as 2.250000.
		trcTime = (trcRec.trc_time - trc_startUsTime) / 1000000.0;
		// Rates are computed from the on-wire packet size: a payloadSize of 1460 gives 1488 bytes.
		pktSize = payloadSize + 28; /* 28 is sizeof(IP_HDR) plus sizeof(UDP_HDR)*/

		// Example prefix: '2.250000 (17) ' for thread id 17.
		traceLine = String.format("%.6f (%d) ", trcTime, trcRec.trc_thread);

		switch (trcRec.trc_type)    {

	/* framework tracing */
			case TRACE_INITIALIZED:
				// trc_par1 carries the mask that was in force, printed as eight hex digits.
				traceLine = traceLine + String.format("UDP tracing has been initialized with trace mask 0x%08x\n",
												    trcRec.trc_par1
											       );
				break;

			case ACK_TIMER_SET:
				traceLine =
						traceLine + String.format(	"Resetting the ack timer for %d microsecnds hence\n",
													trcRec.trc_par1);
				break;

			case NEW_WINDOW_SIZE:
				// trc_pkt_type 0 marks a receive window change, any other value a send window
				// change; the change kind is in trc_lclid either way.
				if (trcRec.trc_pkt_type == 0)    {
					 switch(RECV_WINDOW_CHANGE_TYPES.convert(trcRec.trc_lclid)){
						 case RWC_CONNECT:
							 reason = "connect";
							 break;

						 case RWC_CONNECT_COMPLETE:
							 reason = "initial negotiated";
							 break;

						 case RWC_PMTU_COMPLETE:
							 reason = "path MTU determination complete";
							 break;

						 case RWC_MEASURE_START:
							 reason = "quickstart measure begin";
							 break;

						 case RWC_MEASURE_COMPLETE:
							 reason = "quickstart measure complete";
							 break;

						 case RWC_NORMAL:
							 reason = "normal flow control";
							 break;

						 case RWC_IDLE:
							 reason = "idle";
							 break;
					 }

					// The receive line casts trc_par1 to int for the window size and adds rtt and
					// bandwidth, while the send branch below prints trc_par2 as the size.
					traceLine =
						traceLine + String.format("New %s receive window size is %d, long term avg rtt=%d, recv_bandwidth=%d\n",
											    reason, (int)trcRec.trc_par1, trcRec.trc_par2, trcRec.trc_par3
											       );
				}
				else    {
				 	switch(SEND_WINDOW_CHANGE_TYPES.convert(trcRec.trc_lclid)){
						 case SWC_CONNECT:
							 reason = "connect";
							 break;

						 case SWC_CONNECT_COMPLETE:
							 reason = "initial negotiated";
							 break;

						 case SWC_PMTU_COMPLETE:
							 reason = "path MTU determination complete";
							 break;

						 case SWC_MEASURE_START:
							 reason = "quickstart measure begin";
							 break;

						 case SWC_NORMAL:
							 reason = "normal flow control";
							 break;
				 	}

					traceLine =
						traceLine + String.format("New %s send window size is %d\n", reason, trcRec.trc_par2);
				 }
				break;

			case UDP_SOCKET_BUFFER_SIZE:
				// Nonzero trc_pkt_type reports the send buffer, zero the receive buffer; the size
				// is in trc_par1.
				if (trcRec.trc_pkt_type != 0)    {
					traceLine =
						traceLine + String.format("Using UDP socket send buffer of %d bytes\n", trcRec.trc_par1);
				}
				else    {
					traceLine =
						traceLine + String.format("Using UDP socket receive buffer of %d bytes\n", trcRec.trc_par1);
				}
				break;

			case SEND_RATE_CAPTURE:
				// In many send rate messages trc_par1 (and sometimes trc_par2) is an interval in
				// microseconds between packets, shown as 1,000,000 * pktSize / interval bytes per
				// second: with pktSize 1488 and an interval of 1000 this prints 1,488,000. A zero
				// interval throws ArithmeticException, which udp_trace_print turns into an error
				// line.
				switch(SEND_RATE_CHANGE_REASONS.convert(trcRec.trc_pkt_type)) {
					case INITIAL_NEGOTIATED_RATE:
						// The new rate comes from the interval in trc_par1 and the previous rate
						// from the one in trc_par2.
						traceLine =
							traceLine + String.format(
								"SR capture: Initial send rate is %d bytes/second, previous rate was %d bytes/second\n",
								(1000000 * pktSize) / trcRec.trc_par1,
								(1000000 * pktSize) / trcRec.trc_par2);
						break;
					case CAPTURE_INTERVAL_RATE:
						traceLine =
								traceLine + String.format(
										"SR capture: For this send rate interval the send interval will be %d which is approximately %d bytes/second\n",
										trcRec.trc_par1,
										(1000000 * pktSize) / trcRec.trc_par1);
						break;
					case RESTART_MEASUREMENT_INTERVAL:
						// trc_lclid picks the cause of the restart: 0 for packet loss, 1 for a
						// stalled send; any other value adds no text.
						switch (trcRec.trc_lclid){
								case 0:
									traceLine =
											traceLine + String.format(
													"SR capture: Will restart the measurement rate capture interval with a smaller quick start burst because of packet loss\n"
											);
									break;

								case 1:
									traceLine =
											traceLine + String.format(
													"SR capture: Will restart the measurement rate capture interval because sending stalled on the previous attempt\n"
											);
									break;

								default:
									break;
						}
						break;

					case START_CAPTURE_INTERVAL:
						// trc_lclid gives the interval kind (0 measurement, 1 probe, 2 regular)
						// and trc_rmtid the interval number; the delay, end and complete subtypes
						// decode them the same way.
						switch(trcRec.trc_lclid)  {
							case 0:
								reason = "measurement";
								break;

							case 1:
								reason = "probe";
								break;

							case 2:
								reason = "regular";
								break;

							default:
								reason = "(unknown type)";
								break;
						}
						traceLine =	traceLine +
								String.format("SR capture: Starting %s rate capture interval %d at seq %d, packet send count is %d, interval length is %d microseconds\n",
										reason,
										trcRec.trc_rmtid,
										trcRec.trc_par1,
										trcRec.trc_par2,
										trcRec.trc_par3);
						break;

					case START_CAPTURE_DELAY:
						switch(trcRec.trc_lclid)  {
							case 0:
								reason = "measurement";
								break;

							case 1:
								reason = "probe";
								break;

							case 2:
								reason = "regular";
								break;

							default:
								reason = "(unknown type)";
								break;
						}
						traceLine =	traceLine +
								String.format("SR capture: Delaying start of %s rate capture interval %d - awaiting teh completion of previous activity\n",
										reason,
										trcRec.trc_rmtid);
						break;

					case END_CAPTURE_INTERVAL:
						switch(trcRec.trc_lclid)  {
							case 0:
								reason = "measurement";
								break;

							case 1:
								reason = "probe";
								break;

							case 2:
								reason = "regular";
								break;

							default:
								reason = "(unknown type)";
								break;
						}
						// trc_par3 here is already a packet rate, not an interval, so it is
						// printed as is.
						traceLine =	traceLine +
								String.format("SR capture: Sending complete for %s rate capture interval %d, ending seq was %d, packet sent count was %d, rate was %d packets/second\n",
										reason,
										trcRec.trc_rmtid,
										(int)trcRec.trc_par1,
										trcRec.trc_par2,
										trcRec.trc_par3);
						break;

					case RATE_PROBE_SUPRESSED:
						// trc_lclid selects why the probe is suppressed; only case 0 uses
						// trc_par1, as the remaining settling count.
						switch(trcRec.trc_lclid)  {
							case 0:
								traceLine = traceLine +
										String.format("SR capture: The next rate probe will be supressed, there are still %d probe intervals left for settling\n",
												trcRec.trc_par1);
								break;

							case 1:
								traceLine = traceLine +
										String.format("SR capture: The next rate probe will be supressed, there are no results from the last probe yet\n");
								break;

							case 2:
								traceLine = traceLine +
										String.format("SR capture: The next rate probe will be supressed, we are already sending at the maximum rate\n");
								break;

							default:
								traceLine = traceLine +
										String.format("SR capture: The next rate probe will be supressed, reason unknown\n");
								break;
						}
						break;

					case RATE_PROBE_OVER:
						traceLine = traceLine +
								String.format("SR capture: Rate probe over. Reverting to the current rate of %d bytes/second\n",
										(1000000 * pktSize) / trcRec.trc_par1);
						break;

					case RATE_PROBE_FAILS:
						// trc_lclid 0 blames low bandwidth and 1 packet loss, with the percentage
						// or loss per 1000 in trc_par2 and the number of suppressed future probes
						// in trc_par3; other values add nothing.
						switch(trcRec.trc_lclid){
							case 0:
								traceLine = traceLine
										+ String.format(
										"SR capture: Rate probe of %d bytes/seconds was unsuccessful (low bandwidth %d%%) - the next %d probe attempts will be supressed\n",
										(1000000 * pktSize) / trcRec.trc_par1,
										trcRec.trc_par2,
										trcRec.trc_par3
								);
								break;

							case 1:
								traceLine = traceLine +
										String.format("SR capture: Rate probe of %d bytes/seconds was unsuccessful (excessive packet loss of %d packets/1000) - the next %d probe attempts will be supressed\n",
												(1000000 * pktSize) / trcRec.trc_par1,
												trcRec.trc_par2,
												trcRec.trc_par3
										);
								break;
						}
						break;

					case RATE_INCREMENT:
						traceLine = traceLine +
								String.format("SR capture: Confirmed rate probe, increasing send rate to %d bytes/second, recv/send=%d%%, packet_loss=%d packets/1000\n",
										(1000000 * pktSize) / trcRec.trc_par1,
										trcRec.trc_par2,
										trcRec.trc_par3
								);
						break;

					case RATE_UNCHANGED:
						// trc_par1 is the interval of the rate being kept and trc_par2 that of the
						// interval's rate, both converted to bytes per second the same way.
						switch(RATE_UNCHANGED_REASONS.convert(trcRec.trc_lclid))	{
							case PROBE_SENDING_STALLED:
								reason = "sending stalled during the interval";
								break;

							case PROBE_SENDING_UNSUSTAINABLE:
								reason = "unsustainable send rate";
								break;

							case PROBE_ALREADY_DECREASED:
								reason = "the rate was decreased before the probe results were available";
								break;

							case REGULAR_ACCEPTABLE:
								reason = "the interval performance was acceptable";
								break;

							case REGULAR_ALREADY_DECREASED:
								reason = "the rate has already been reduced below the interval send rate";
								break;
						}

						traceLine = traceLine +
								String.format("SR capture: The send rate will remain at %d bytes/second (interval rate was %d bytes/second) - %s\n",
										(1000000 * pktSize) / trcRec.trc_par1,
										(1000000 * pktSize) / trcRec.trc_par2,
										reason
								);
						break;

					case RATE_DECREMENT:
						// trc_rmtid 0 means the initial negotiated rate is being lowered, so no
						// probe suppression count is printed; other values are probe or regular
						// intervals that also report trc_par3.
						if (trcRec.trc_rmtid == 0)    {
							switch(RATE_DECREMENT_REASONS.convert(trcRec.trc_lclid))	{
								case LOW_BANDWIDTH:
									traceLine = traceLine
											+ String.format("SR capture: Decreasing the initial send rate to %d bytes/second, (low bandwidth %d%%)\n",
											(1000000 * pktSize) / trcRec.trc_par1,
											trcRec.trc_par2
									);
									break;

								case PACKET_LOSS:
									traceLine = traceLine
											+ String.format("SR capture: Decreasing the initial send rate to %d bytes/second, (excessive packet loss of %d packets/1000)\n",
											(1000000 * pktSize) / trcRec.trc_par1,
											trcRec.trc_par2
									);
									break;
							}
						}
						else    {
							/*
							*  probe or regular interval
							*/
							switch(RATE_DECREMENT_REASONS.convert(trcRec.trc_lclid)) {
									case LOW_BANDWIDTH:
									traceLine = traceLine
											+ String.format(
											"SR capture: Decreasing the send rate to %d bytes/second, (low bandwidth %d%%) - the next %d probe attempts will be supressed\n",
											(1000000 * pktSize) / trcRec.trc_par1,
											trcRec.trc_par2,
											trcRec.trc_par3
									);
									break;

									case PACKET_LOSS:
									traceLine = traceLine +
											String.format(
											"SR capture: Decreasing the send rate to %d bytes/second, (excessive packet loss of %d packets/1000) - the next %d probe attempts will be supressed\n",
											(1000000 * pktSize) / trcRec.trc_par1,
											trcRec.trc_par2,
											trcRec.trc_par3
									);
									break;

									case UNSUSTAINABLE_SEND_RATE:
									traceLine = traceLine +
											String.format(
											"SR capture: Decreasing the send rate to %d bytes/second, (unsustainable send rate %d%% of nominal) - the next %d probe attempts will be supressed\n",
											(1000000 * pktSize) / trcRec.trc_par1,
											trcRec.trc_par2,
											trcRec.trc_par3
									);
									break;
							}
						}
						break;

					case RATE_MEASURED:
						traceLine = traceLine +
								String.format("SR capture: The measured link rate was %d bytes/second, %d packets/second\n",
										(1000000 * pktSize) / trcRec.trc_par1,
										trcRec.trc_par2
								);
						break;

					case  RATE_MEASUREMENT:
						// For case 0 the packet count is in trc_par2 and the maximum rate's
						// interval in trc_par1, printed in that order; case 1 means the interval
						// was postponed.
						switch(trcRec.trc_lclid)	{
							case 0:
								traceLine = traceLine +
										String.format("SR capture: The next interval will be a special rate measurement interval of %d packets at a maximum rate of %d bytes/second\n",
												(trcRec.trc_par2),
												(1000000 * pktSize) / trcRec.trc_par1
										);
								break;

							case 1:
								traceLine = traceLine +
										String.format("SR capture: The special rate measurement interval of %d packets postponed: insufficient queued data available\n",
												trcRec.trc_par2
										);
								break;
						}
						break;

					case CAPTURE_INTERVAL_COMPLETE:
						switch(trcRec.trc_lclid)  {
							case 0:
								reason = "measurement";
								break;

							case 1:
								reason = "probe";
								break;

							case 2:
								reason = "regular";
								break;

							default:
								reason = "(unknown type)";
								break;
						}
						traceLine = traceLine +
								String.format("SR capture: Information complete for %s rate capture interval %d ending seq %d, recv/send=%d%%, packet_loss %d packets/1000\n",
										reason,
										trcRec.trc_rmtid,
										(int)trcRec.trc_par1,
										trcRec.trc_par2,
										trcRec.trc_par3);
						break;

					default:
						// Reached for UNDEFINED and for RATE_MEASUREMENT_FAILED, which has no
						// message of its own.
						traceLine = traceLine +
								String.format("SR capture: Unknown send rate capture subtype %d, p1=%d, p2=%d, p3=%d\n",
										trcRec.trc_pkt_type,
										trcRec.trc_par1,
										trcRec.trc_par2,
										trcRec.trc_par3);
						break;
				}
				break;

	/* datagram buffer tracing */

			case DGB_ALLOCATED:
				// The DGB_* records carry the datagram buffer number in trc_par1.
				traceLine =
					traceLine + String.format("Allocated dgb number %d\n",
											(int)trcRec.trc_par1);
				break;

			case DGB_ALLOCATION_FAILURE:
				traceLine =
					traceLine + String.format("Datagram buffer allocation failure\n");
				break;

			case DGB_RELEASED:
				traceLine =
					traceLine + String.format("Released dgb number %d\n",
											(int)trcRec.trc_par1);
				break;

			case DGB_ENQUEUED_SEND:
				// trc_lclid and trc_rmtid are the local and remote connection ids, printed as
				// local->remote.
				traceLine =
					traceLine + String.format("Enqueing dgb number %d: %d->%d on session send queue\n",
											(int)trcRec.trc_par1,
											(int)trcRec.trc_lclid,
											(int)trcRec.trc_rmtid);
				break;

			case DGB_PKT_RECEIVED:
				// datagramType names the packet from trc_pkt_type, checking bit 0x80 to choose the
				// transport or the data packet table.
				traceLine =
					traceLine + String.format("Received a %s packet into dgb number %d\n",
											datagramType((short)trcRec.trc_pkt_type),
											(int)trcRec.trc_par1);
				break;

			case DGB_PKT_SENT:
				traceLine =
					traceLine + String.format("Sent a %s packet from dgb number %d\n",
											datagramType((short)trcRec.trc_pkt_type),
											(int)trcRec.trc_par1);
				break;

	/* locking */

			case LOCK_WAIT:
				// The four lock records decode trc_lclid the same way; an id outside 0 to 2 prints
				// the lock as '?'.
				switch(LOCK_IDENTIFIERS.convert(trcRec.trc_lclid)) {
					case SESSION_LOCK:
						lockName = "session";
						break;

					case FRAMEWORK_LOCK:
						lockName = "framework";
						break;

					case CONNECTION_TABLE_LOCK:
						lockName = "connection table";
						break;
				}
				traceLine =
					traceLine + String.format("Waiting for the %s lock\n", lockName);
				break;

			case LOCK_OBTAINED:
				switch(LOCK_IDENTIFIERS.convert(trcRec.trc_lclid)) {
					case SESSION_LOCK:
						lockName = "session";
						break;

					case FRAMEWORK_LOCK:
						lockName = "framework";
						break;

					case CONNECTION_TABLE_LOCK:
						lockName = "connection table";
						break;
				}
				traceLine =
					traceLine + String.format("Obtained the %s lock\n", lockName);
				break;

			case LOCK_ERROR:
				switch(LOCK_IDENTIFIERS.convert(trcRec.trc_lclid)) {
					case SESSION_LOCK:
						lockName = "session";
						break;

					case FRAMEWORK_LOCK:
						lockName = "framework";
						break;

					case CONNECTION_TABLE_LOCK:
						lockName = "connection table";
						break;
				}
				traceLine =
					traceLine + String.format("The wait for the %s lock was aborted\n", lockName);
				break;

			case LOCK_RELEASED:
				switch(LOCK_IDENTIFIERS.convert(trcRec.trc_lclid)) {
					case SESSION_LOCK:
						lockName = "session";
						break;

					case FRAMEWORK_LOCK:
						lockName = "framework";
						break;

					case CONNECTION_TABLE_LOCK:
						lockName = "connection table";
						break;
				}
				traceLine =
						traceLine + String.format("Released the %s lock\n", lockName);
				break;

	/* event posting */

			case POSTING_RECV_EVENT:
				traceLine =
					traceLine + String.format("Posting the cid %d receive event\n", (int)trcRec.trc_lclid);
				break;

			case POSTING_SEND_EVENT:
				traceLine =
					traceLine + String.format("Posting the cid %d send event\n", (int)trcRec.trc_lclid);
				break;

	/* discarding packets */

			case DISCARDING_RECEIVED_PKT:
				// The three discard records share pktDiscardReason on trc_par1; the data packet
				// variant adds ids, sequence and left window edge, the transport variant a subcode
				// pair.
				traceLine =
					traceLine + String.format("Discarding received %s packet: %s\n",
											datagramType((short)trcRec.trc_pkt_type),
											pktDiscardReason((int)trcRec.trc_par1));
				break;

			case DISCARDING_RECEIVED_CPKT:
				traceLine =
					traceLine + String.format("Discarding received %s packet %d<-%d, seq=%d, win_left=%d: %s\n",
											datagramType((short)trcRec.trc_pkt_type),
											(int)trcRec.trc_lclid,
											(int)trcRec.trc_rmtid,
											(int)trcRec.trc_par2,
											(int)trcRec.trc_par3,
											pktDiscardReason((int)trcRec.trc_par1));
				break;

			case DISCARDING_RECEIVED_TRANSPORT_PKT:
				traceLine =
					traceLine + String.format("Discarding received %s packet: %s, subcode=%d, subcode_info=%d\n",
											datagramType((short)trcRec.trc_pkt_type),
											pktDiscardReason((int)trcRec.trc_par1),
											(int)trcRec.trc_par2,
											(int)trcRec.trc_par3);
				break;

			case RECEIVE_WINDOW_FULL:
				traceLine =
					traceLine + String.format("The receive window of %d is filled\n",
											(int)trcRec.trc_par1);
				break;

			case THREAD_TERM_WAIT:
				// trc_pkt_type 0 is the UDP thread and 1 the timer thread; other values print '?'.
				switch(THREAD_TYPES.convert(trcRec.trc_pkt_type)) {
					case UDP_THREAD:
						threadName = "UDP";
						break;

					case TIMER_THREAD:
						threadName = "timer";
						break;
				}
				traceLine =
					traceLine + String.format("Waiting for the termination of the %s thread\n", threadName);
				break;

			case NEW_CONNECTION_STATE:
				traceLine =
					traceLine + String.format("The cid %d state is now %s\n",
											(int)trcRec.trc_lclid,
											connectionState((int)trcRec.trc_par1));
				break;

			case NEW_SESSION_STATE:
				traceLine =
					traceLine + String.format("The session state is now %s\n",
											sessionState((int)trcRec.trc_par1));
				break;

			case THREAD_START_STOP:
				switch(THREAD_TYPES.convert(trcRec.trc_pkt_type)) {
					case UDP_THREAD:
						threadName = "UDP";
						break;

					case TIMER_THREAD:
						threadName = "timer";
						break;
				}
				// trc_lclid 0 means the thread starts and any other value that it terminates;
				// trc_par1 holds the thread id.
				traceLine =
					traceLine + String.format("The %s thread (tid=%d), %s\n",
											threadName,
											trcRec.trc_par1,
											(trcRec.trc_lclid == 0) ? "starts" : "terminates");
				break;

			case ACCEPT_TIMEOUT:
				traceLine =
					traceLine + String.format("Accepting of connection %d<-%d failed: Timed out\n",
											(int)trcRec.trc_lclid,
											(int)trcRec.trc_rmtid);
				break;

			case TRANSPORT_PKT_RECEIVED:
			case CPKT_RECEIVED:
			case CPKT_RECEIVED_GAP:



					// Bit 0x80 of trc_pkt_type separates transport packet codes, looked up in
					// TransportType, from data packet codes in PacketType. Each branch ends the
					// outer case with its own break, so control never falls into
					// TRANSPORT_PKT_SENT.
					if ((trcRec.trc_pkt_type & 0x80) != 0) {
						// This is for transport packets, 0x80 is 128 decimal

						TransportType transportPktType = TransportType.code(trcRec.trc_pkt_type);
						switch (transportPktType) {

							case CONNECT:
								// For a connect packet trc_lclid holds the connect sequence and
								// trc_rmtid the flags, printed as four hex digits.
								traceLine =
										traceLine + String.format("Received a transport connect packet: cnct_sq=%d flags=0x%04x protocol_vers=%d bandwidth=%d initial_sq=%d\n",
												trcRec.trc_lclid,
												trcRec.trc_rmtid,
												(int) trcRec.trc_par1,
												trcRec.trc_par2,
												trcRec.trc_par3);
								break;

							case ACK:
								traceLine =
										traceLine + String.format("Received a transport ack packet: ack_sq=%d data_sq=%d, rtt=%d\n",
												(int) trcRec.trc_par1,
												trcRec.trc_par2,
												trcRec.trc_par3);
								break;

							case ACK2:
								traceLine =
										traceLine + String.format("Received a transport ack2 packet: ack_sq=%d, next_data_sq=%d, rtt=%d\n",
												(int) trcRec.trc_par1,
												trcRec.trc_par2,
												trcRec.trc_par3);
								break;

							case KEEPALIVE:
								traceLine =
										traceLine + String.format("Received a transport keepalive packet\n");
								break;

							case NAK:
								traceLine =
										traceLine + String.format("Received a transport nak packet: lost_count=%d, first_lost_sq=%d, last_lost_sq=%d\n",
												(int) trcRec.trc_par1,
												trcRec.trc_par2,
												trcRec.trc_par3);
								break;

							case PMTU:
								traceLine =
										traceLine + String.format("Received a transport pmtu packet: pmtu_sq=%d, payload_size=%d, conf=%d\n",
												(int) trcRec.trc_par1,
												trcRec.trc_par2,
												trcRec.trc_par3);
								break;

							case SHUTDOWN:
								traceLine =
										traceLine + String.format("Received a transport shutdown packet\n");
								break;

							case REDIRECT:
								traceLine =
										traceLine + String.format("Received a transport redirect packet: cnct_sq=%d, redirected_port=%d, original_tgt_port=%d\n",
												(int) trcRec.trc_par1,
												trcRec.trc_par2,
												trcRec.trc_par3);
								break;

							case RESET:
								traceLine =
										traceLine + String.format("Received a transport reset packet\n");
								break;

						} /* switch */
						break;
					}
					else{
						/* DATA, CONNECT, SHUTDOWN, RESET */
						PacketType dataPktType = PacketType.code((byte) trcRec.trc_pkt_type);
						// All four data packet kinds print the same layout: ids as local<-remote,
						// sequence in trc_par1, length in trc_par2 and gap from the last received
						// in trc_par3.
						switch (dataPktType) {
							case CONNECT:
								traceLine =
										traceLine + String.format("Received a %s packet %d<-%d: sq=%d len=%d, gap from last received=%d\n",
												datagramType((short) trcRec.trc_pkt_type),
												trcRec.trc_lclid,
												trcRec.trc_rmtid,
												trcRec.trc_par1,
												trcRec.trc_par2,
												trcRec.trc_par3);
								break;
							case DATA:
								traceLine =
										traceLine + String.format("Received a %s packet %d<-%d: sq=%d len=%d, gap from last received=%d\n",
												datagramType((short) trcRec.trc_pkt_type),
												trcRec.trc_lclid,
												trcRec.trc_rmtid,
												trcRec.trc_par1,
												trcRec.trc_par2,
												trcRec.trc_par3);
								break;
							case SHUTDOWN:
								traceLine =
										traceLine + String.format("Received a %s packet %d<-%d: sq=%d len=%d, gap from last received=%d\n",
												datagramType((short) trcRec.trc_pkt_type),
												trcRec.trc_lclid,
												trcRec.trc_rmtid,
												trcRec.trc_par1,
												trcRec.trc_par2,
												trcRec.trc_par3);
								break;
							case RESET:
								traceLine =
										traceLine + String.format("Received a %s packet %d<-%d: sq=%d len=%d, gap from last received=%d\n",
												datagramType((short) trcRec.trc_pkt_type),
												trcRec.trc_lclid,
												trcRec.trc_rmtid,
												trcRec.trc_par1,
												trcRec.trc_par2,
												trcRec.trc_par3);
								break;

						} /* switch */
						break;

					} /* if-else */


			case TRANSPORT_PKT_SENT:

					/* TRACE_TRANSPORT_PKTS */
					TransportType transportPktType = TransportType.code(trcRec.trc_pkt_type);
					String blocked = "";
					// trc_lclid 1 flags a send that blocked and is appended to every message
					// except connect, where trc_lclid is the connect sequence instead.
					if (trcRec.trc_lclid == 1)    {
						blocked = " (send blocked)";
					}

					switch (transportPktType) {

						case CONNECT:
							traceLine =
									traceLine + String.format("Sent a transport connect packet: cnct_sq=%d flags=0x%04x protocol_vers=%d bandwidth=%d initial_sq=%d\n",
											trcRec.trc_lclid,
											trcRec.trc_rmtid,
											trcRec.trc_par1,
											trcRec.trc_par2,
											trcRec.trc_par3);
							break;

						case ACK:
							traceLine =
									traceLine + String.format("Sent a transport ack packet: ack_sq=%d data_sq=%d, rtt=%d%s\n",
											trcRec.trc_par1,
											trcRec.trc_par2,
											trcRec.trc_par3,
											blocked);
							break;

						case ACK2:
							traceLine =
									traceLine + String.format("Sent a transport ack2 packet: ack_sq=%d, next_data_sq=%d, unacked_count=%d%s\n",
											trcRec.trc_par1,
											trcRec.trc_par2,
											trcRec.trc_par3,
											blocked);
							break;

						case KEEPALIVE:
							traceLine =
									traceLine + String.format("Sent a transport keepalive packet%s\n", blocked);
							break;

						case NAK:
							traceLine =
									traceLine + String.format("Sent a transport nak packet: lost_count=%d, first_lost_sq=%d, last_lost_sq=%d%s\n",
											trcRec.trc_par1,
											trcRec.trc_par2,
											trcRec.trc_par3,
											blocked);
							break;

						case PMTU:
							traceLine =
									traceLine + String.format("Sent a transport pmtu packet: pmtu_sq=%d, payload_size=%d, conf=%d%s\n",
											trcRec.trc_par1,
											trcRec.trc_par2,
											trcRec.trc_par3,
											blocked);
							break;

						case SHUTDOWN:
							traceLine =
									traceLine + String.format("Sent a transport shutdown packet%s\n", blocked);
							break;

						case REDIRECT:
							traceLine =
									traceLine + String.format("Sent a transport redirect packet: cnct_sq=%d, redirected_tgt_port=%d, original_tgt_port=%d%s\n",
											(int)trcRec.trc_par1,
											trcRec.trc_par2,
											trcRec.trc_par3,
											blocked);
							break;

						case RESET:
							traceLine =
									traceLine + String.format("Sent a transport reset packet%s\n", blocked);
							break;

					} /* switch */

					break;

	/* data packets */
			case CPKT_SENT:
				// Outbound data lines print ids as local->remote, the reverse arrow of the
				// received forms.
				traceLine =
					traceLine + String.format("Sent a %s packet %d->%d: sq=%d, len=%d, unacked_count=%d\n",
											datagramType((short)trcRec.trc_pkt_type),
											(int)trcRec.trc_lclid,
											(int)trcRec.trc_rmtid,
											(int)trcRec.trc_par1,
											(int)trcRec.trc_par2,
											(int)trcRec.trc_par3);
				break;

			case CPKT_RESENT:
				traceLine =
					traceLine + String.format("Resent a %s packet %d->%d: sq=%d len=%d\n",
											datagramType((short)trcRec.trc_pkt_type),
											(int)trcRec.trc_lclid,
											(int)trcRec.trc_rmtid,
											(int)trcRec.trc_par1,
											(int)trcRec.trc_par2);
				break;

			case CPKT_SEND_NO_BUFFER:
				traceLine =
					traceLine + String.format("No datagram buffer available to send a %s packet %d->%d\n",
											datagramType((short)trcRec.trc_pkt_type),
											(int)trcRec.trc_lclid,
											(int)trcRec.trc_rmtid);
				break;

			case CPKT_DEMUXED:
				traceLine =
					traceLine + String.format("Demuxed a %s packet %d<-%d: dgb number %d, sq=%d\n",
											datagramType((short)trcRec.trc_pkt_type),
											(int)trcRec.trc_lclid,
											(int)trcRec.trc_rmtid,
											(int)trcRec.trc_par1,
											(int)trcRec.trc_par2);
				break;

			case ADDITIONAL_TRANSPORT_PKT_INFO:

					TransportType xportPktType = TransportType.code(trcRec.trc_pkt_type);
					switch (xportPktType) {

						case ACK:
							// trc_rmtid 0 marks ack info for a sent packet, any other value for a
							// received one.
							if (trcRec.trc_rmtid == 0)    {
								reason = "sent";
							}
							else    {
								reason = "received";
							}

							// trc_lclid of -1 (0xffff as a short) means trc_par1 is an acked
							// count; otherwise trc_lclid is a removed count and trc_par1 the
							// unacked count.
							if (trcRec.trc_lclid == (short) 0xffff) {
								traceLine =
										traceLine + String.format("Additional %s ack packet info: win_size=%d, bandwidth=%d, acked_count=%d\n",
												reason,
												trcRec.trc_par2,
												trcRec.trc_par3,
												trcRec.trc_par1);
							}
							else {
								traceLine =
										traceLine + String.format("Additional %s ack packet info: win_size=%d, bandwidth=%d, removed=%d, unacked_count=%d\n",
												reason,
												trcRec.trc_par2,
												trcRec.trc_par3,
												trcRec.trc_lclid,
												trcRec.trc_par1);
							}
							break;

						case CONNECT: {
							// trc_par2 holds an IPv4 address as an int with its first octet in the
							// top byte, rendered by cvtIntToDotIpAddr; trc_lclid is the payload
							// size and trc_par3 the port.
							String internetAddr = this.cvtIntToDotIpAddr(trcRec.trc_par2);
							traceLine =
									traceLine + String.format("Additional connect packet info: win_size=%d, Ipv4=%s port=%d, payload=%d\n",
											trcRec.trc_par1,
											internetAddr,
											(int) trcRec.trc_par3,
											trcRec.trc_lclid);
						}
							break;


					} /* switch */

					break;

			case CONNECTION_RESET: {
				// Peer port in trc_par1, address in trc_par2 in the same packed form as the
				// connect info.
				String internetAddr = this.cvtIntToDotIpAddr(trcRec.trc_par2);
				 traceLine =
					traceLine + String.format("Received a connection reset for peer port %d at %s\n",
											(int)trcRec.trc_par1, internetAddr);
			}
						 break;

			case UDP_SOCKET_EMPTY:
				// trc_par2 counts packets read in this pass and trc_par1 the running total,
				// printed in that order.
				traceLine =
					traceLine + String.format("The udp socket is empty after receipt of %d packets, total data packets received %d\n",
											trcRec.trc_par2,
											trcRec.trc_par1);
				break;

			case UDP_SOCKET_FULL:
				traceLine =
					traceLine + String.format("The UDP socket is full\n");
				break;

			case UDP_SOCKET_WRITE_ERROR:
				// getErrorMsg only renders the numeric code held in trc_par2.
				traceLine =
					traceLine + String.format("Error writing to the UDP socket: %s\n",
											this.getErrorMsg((int)trcRec.trc_par2));
				break;

			case UDP_SOCKET_READ_ERROR:
				traceLine =
					traceLine + String.format("Error reading from the UDP socket: %s\n",
											this.getErrorMsg((int)trcRec.trc_par2));
				break;

			case SEND_FLOW_WINDOW_FULL:
				// trc_pkt_type 0 reports the window becoming full, any other value that it is
				// still full.
				if (trcRec.trc_pkt_type == 0)    {
					traceLine =
						traceLine + String.format("The send flow window of %d is full, next_send_sq=%d, unacked_count=%d\n",
												trcRec.trc_par1,
												(int)trcRec.trc_par2,
												(int)trcRec.trc_par3);
				}
				else    {
					traceLine =
						traceLine + String.format("The send flow window of %d is still full - receiver unable to accept more data, next_send_sq=%d, unacked_count=%d\n",
												trcRec.trc_par1,
												(int)trcRec.trc_par2,
												(int)trcRec.trc_par3);
				}
				break;

			case SEND_QUEUE_EMPTY:
				traceLine = traceLine + String.format("The send queue is empty\n");
				break;

			case RECV_QUEUE_FULL:
				// The two ids are cast back to short so they print as signed values; trc_par1 is
				// the queue length.
				traceLine = traceLine + String.format("The %d<-%d receive queue is full at %d packets\n",
											(short)trcRec.trc_lclid,
											(short)trcRec.trc_rmtid,
											trcRec.trc_par1);
				break;

			case THREAD_PAUSE:
				traceLine =
						traceLine + String.format("The UDP thread pauses for up to %d microseconds\n",
												trcRec.trc_par1);
				break;

			case THREAD_RESUME:
				// trc_par2 gives the wake-up cause; 0 keeps the initial '?', the same text the
				// default case sets.
				switch(trcRec.trc_par2)   {
					case 0:
						break;

					case 1:
						reason = "Select wait timed out";
						break;

					case 2:
						reason = "Thread notification";
						break;

					case 3:
						reason = "Data pending on UDP socket";
						break;

					default:
						reason = "?";
						break;
				}

				traceLine =
						traceLine + String.format("The UDP thread resumes after %d microseconds: %s\n",
												trcRec.trc_par1,
												reason);
				break;

			case RECV_EVENT_WAIT:
				traceLine =
						traceLine + String.format("Waiting for the posting of the cid %d receive event\n",
												(int)trcRec.trc_lclid);
				break;

			case RECV_EVENT_WAIT_DONE:
				// Only WAIT_SUCCESS includes the flag value from trc_par2.
				switch(WAIT_RESULT_CODES.convert((int)trcRec.trc_par1))   {
					case WAIT_SUCCESS:
						traceLine =
							traceLine + String.format("The cid %d receive event has been posted, flg=%d\n",
													(int)trcRec.trc_lclid,
													(int)trcRec.trc_par2);
						break;

					case WAIT_TIMED_OUT:
						traceLine =
							traceLine + String.format("The cid %d receive event wait has timed out\n",
													(int)trcRec.trc_lclid);
						break;

					default:
						traceLine =
							traceLine + String.format("The cid %d receive event wait was aborted\n",
													(int)trcRec.trc_lclid);
						break;
				}
				break;

			case SEND_EVENT_WAIT:
				traceLine =
					traceLine + String.format("Waiting for the posting of the cid %d send event\n",
											(int)trcRec.trc_lclid);
				break;

			case SEND_EVENT_WAIT_DONE:
				switch(WAIT_RESULT_CODES.convert((int)trcRec.trc_par1))   {
					case WAIT_SUCCESS:
						traceLine =
							traceLine + String.format("The cid %d send event has been posted\n",
													(int)trcRec.trc_lclid);
						break;

					case WAIT_TIMED_OUT:
						traceLine =
							traceLine + String.format("The cid %d send event wait has timed out\n",
													(int)trcRec.trc_lclid);
						break;

					default:
						traceLine =
							traceLine + String.format("The cid %d send event wait was aborted\n",
													(int)trcRec.trc_lclid);
						break;
				}
				break;

			case TICKLE_PROBE:
				traceLine =
						traceLine + String.format("Running below the tickle threshold of %d Kbits/second for %d seconds - will remeasure the bandwidth\n",
												   trcRec.trc_par3,
												   trcRec.trc_par2);
				break;

			case JAVA_WAIT_METHOD:
				// trc_lclid 0 selects lock support, any other value thread sleep; trc_par1 is
				// divided by 1000 before being shown as microseconds, so 1,250,000 prints as 1250.
				traceLine = traceLine + String.format("Java wait method will be %s, the average one millisecond wait resolution was %d microseconds\n",
						(trcRec.trc_lclid == 0) ? "lock support" : "thread sleep",
						trcRec.trc_par1 / 1000);
				break;

			case JAVA_BURST_PERFORMANCE:
				traceLine = traceLine + String.format("Current burst performance: burst count: %d, average burst time: %s microseconds, average burst packets %d\n",
						trcRec.trc_par1,
						trcRec.trc_par2,
						trcRec.trc_par3);
				break;

	/* session tracing */

			case API_ENTRY:
				// apiName turns trc_par1 into the API's name; the two other parameters are shown
				// in hex.
				traceLine =
						traceLine + String.format("API entry: %s, p2=%x, p3=%x\n",
												this.apiName((int)trcRec.trc_par1),
												trcRec.trc_par2,
												trcRec.trc_par3);
				break;

			case API_EXIT:
				traceLine =
						traceLine + String.format("API exit: %s - rv=%x, errno=%d\n",
												this.apiName((int)trcRec.trc_par1),
												trcRec.trc_par2,
												trcRec.trc_par3);
				break;

			case SELECT_ERROR:
				traceLine =
					traceLine + String.format("Error from select: %s\n",
											this.getErrorMsg((int)trcRec.trc_par1));
				break;

			case PACKET_RETRANSMISSION_COUNT_EXCEEDED:
				traceLine =
						traceLine + String.format("Single packet retransmission count exceeded for packet seq %d: aborting the UDP transport session\n",
												trcRec.trc_par2);
				break;

			case CHECK_RECEIVE_RATE:
				switch(RECV_RATE_CHANGE_REASONS.convert(trcRec.trc_pkt_type)){
					case QUICKSTART_MEASURE_INTERVAL_START:
						// trc_par3 carries flags: bit 0x1 marks the measurement start packet and,
						// when it is clear, bit 0x2 the stop packet; neither bit means an
						// intermediate packet.
						if ((trcRec.trc_par3 & 0x1) != 0)    {
							reason = "measurement start";
						}
						else if ((trcRec.trc_par3 & 0x2) != 0)    {
							reason = "measurement stop";
						}
						else    {
							reason = "measurement intermediate";
						}
						traceLine = traceLine +
							String.format("Quickstart receive rate measurement interval starts with a %s packet, sequence %d, received at %d\n",
										reason,
										trcRec.trc_par2,
										trcRec.trc_par1);
						break;

					case QUICKSTART_MEASURE_START:
						traceLine = traceLine +
							String.format("Quickstart receive rate measurement start packet, sequence %d, received at %d\n",
										trcRec.trc_par2,
										trcRec.trc_par1);
						break;

					case QUICKSTART_MEASURE_STOP:
						traceLine = traceLine +
							String.format("Quickstart receive rate measurement stop packet, sequence %d, received at %d\n",
										trcRec.trc_par2,
										trcRec.trc_par1);
						break;

					case QUICKSTART_MEASURE_COMPLETE:
						// trc_par3 is already packets per second, so the byte rate is that times
						// pktSize: 1000 packets/sec with pktSize 1488 prints 1,488,000 bytes/sec.
						traceLine = traceLine +
							String.format("Quickstart receive rate measurement completes with a receive rate of %d packets/sec (%d bytes/sec),  measurement time %d us, packet count %d\n",
										trcRec.trc_par3,
										trcRec.trc_par3 * pktSize,
										trcRec.trc_par1,
										trcRec.trc_par2);
						break;

					case NORMAL_INTERVAL:
						traceLine = traceLine +
							String.format("Normal receive rate interval completes at with receive rate of %d packets/sec (%d bytes/sec),  measurement time %d us, packet count %d\n",
										trcRec.trc_par3,
										trcRec.trc_par3 * pktSize,
										trcRec.trc_par1,
										trcRec.trc_par2);

						break;
				}
				break;

			case SEND_PAUSE:
				traceLine = traceLine +
										String.format("The UDP thread pauses for %d us, the next send time is %d us hence, next ack time %d us hence\n",
												(long)trcRec.trc_par1,
												(int)trcRec.trc_par2,
												(int)trcRec.trc_par3);
				break;

			case SEND_RESUME:
				// trc_pkt_type gives the resume cause; trc_par2 is the pause length, trc_par3 the
				// queue length and trc_par1 the total sent.
				switch(trcRec.trc_pkt_type)   {
					case 0: reason = "timed out";
						break;

					case 1: reason = "send resume posted";
						break;

					case 2: reason = "data on UDP socket";
						break;

					default: reason = "unkbown";
						break;
				}

				traceLine = traceLine +
						String.format("The UDP thread resumes after %d us (%s), the send queue length is %d packets, total of %d packets sent\n",
								(int)trcRec.trc_par2,
								reason,
								(int)trcRec.trc_par3,
								trcRec.trc_par1);
				break;

			case RECV_LOOP_EXIT:
				traceLine = traceLine +
						String.format("Exit from the receive loop after receipt of %d packets, total data packets received %d\n",
								trcRec.trc_par2,
								trcRec.trc_par1);
				break;

			case SEND_LOOP_EXIT:
				traceLine = traceLine +
						String.format("Exit from the send loop after sending of %d packets, total data packets sent %d\n",
								trcRec.trc_par2,
								trcRec.trc_par1);
				break;

			case RATE_PARAMETER_SET:
				switch(RATE_PARAMETER_TYPES.convert(trcRec.trc_pkt_type)){
					case AGGRESSIVENESS:
						String aggressivness;
						// trc_par1 narrowed to a short selects low, medium or high for 0 to 2;
						// anything else prints 'invalid'.
						switch((short)trcRec.trc_par1)    {
							case 0 :
								aggressivness = "low";
								break;
							case 1 :
								aggressivness = "medium";
								break;
							case 2 :
								aggressivness = "high";
								break;
							default:
								aggressivness = "invalid";
								break;
						}
						traceLine = traceLine +
								String.format("The transport aggressivness has been set to %s\n",
										aggressivness);
						break;

					case CEILING:
						// The approximate rate divides one second by the interval in trc_par1
						// before multiplying by the payload in trc_par3: an interval of 1000 and
						// payload 1460 give 1,460,000, while integer division makes an interval of
						// 3000 give 333 * 1460 = 486,180.
						traceLine = traceLine +
								String.format("The transport rate ceiling has been set to %d bytes/sec (minimum send interval will be %d which is approx %d bytes/sec for a payload size of %d)\n",
										trcRec.trc_par2,
										trcRec.trc_par1,
										(1000000 / trcRec.trc_par1) * trcRec.trc_par3,
										trcRec.trc_par3);
						break;

					case FLOOR:
						traceLine = traceLine +
								String.format("The transport rate floor has been set to %d bytes/sec (maximum send interval will be %d which is approx %d bytes/sec for a payload size of %d)\n",
										trcRec.trc_par2,
										trcRec.trc_par1,
										(1000000 / trcRec.trc_par1) * trcRec.trc_par3,
										trcRec.trc_par3);
						break;

					case BURST_QUANTUM_MS:
						traceLine = traceLine +
								String.format("The send burst qauntum has been set to %d milliseconds\n",
										trcRec.trc_par1);
						break;

					case LOSS_TOLERANCE:
						traceLine = traceLine +
								String.format("The packet loss tolerance has been set to %d packets/1000\n",
										trcRec.trc_par1);
						break;
				}
				break;

			case STATS_REPORT:
				// trc_lclid 0 selects the send-side reports and any other value the receive-side
				// ones, with trc_pkt_type choosing which report.
				if (trcRec.trc_lclid == 0)    {
					switch(STATS_REPORT_TYPES.convert(trcRec.trc_pkt_type)) {
						case STATS_REPORT_1:
							traceLine = traceLine +
										String.format("Send stats report: Elapsed time=%d, unacked pkts=%d, send queue length=%d\n",
												(int)trcRec.trc_par1,
												trcRec.trc_par2,
												trcRec.trc_par3);
							break;

						case STATS_REPORT_2:
							traceLine = traceLine +
										String.format("Send stats report: Stalls=%d, stalled time=%d, current send window size=%d\n",
												trcRec.trc_par2,
												trcRec.trc_par1,
												trcRec.trc_par3);
							break;

						case STATS_REPORT_3:
							// The loss rate is stored in tenths of a percent: 25 prints as 2.5%.
							traceLine = traceLine +
										String.format("Send stats report: send rate=%d bytes/second, application rate=%d butes/second, loss rate=%.1f%%\n",
												trcRec.trc_par1,
												trcRec.trc_par2,
												trcRec.trc_par3 / 10.0);
							break;

						case STATS_REPORT_4:
							traceLine = traceLine +
										String.format("Send stats report: running send rate=%d bytes/second, running application rate=%d bytes/second, running loss rate=%.1f%%\n",
												trcRec.trc_par1,
												trcRec.trc_par2,
												trcRec.trc_par3 / 10.0);
							break;
					}
				}
				else    {
					switch(STATS_REPORT_TYPES.convert(trcRec.trc_pkt_type)) {
						case STATS_REPORT_1:
							// The receive rate is packets * 1,000,000 / elapsed, computed as a
							// long: 5000 packets over an elapsed 2,000,000 prints 2500.
							traceLine = traceLine +
									String.format("Receive stats report: Elapsed time=%d, packets received=%d, recv rate=%d, window count=%d\n",
											trcRec.trc_par1,
											trcRec.trc_par2,
											(trcRec.trc_par2 * 1000000L) / trcRec.trc_par1,
											trcRec.trc_par3);
							break;

						case STATS_REPORT_2:
							traceLine = traceLine +
									String.format("Receive stats report: Packets delivered to application=%d, application received rate=%d, receive queue length=%d\n",
											trcRec.trc_par2,
											(trcRec.trc_par2 * 1000000L) / trcRec.trc_par1,
											trcRec.trc_par3);
							break;

						case STATS_REPORT_3:
							traceLine = traceLine +
									String.format("Receive stats report: Receive queued filled=%d, current recv window size=%d\n",
											trcRec.trc_par2,
											trcRec.trc_par3);
							break;
					}
				}
				break;

			case SENDING_RESUMES:
				// The rate comes from the interval in trc_par1, converted as in the send rate
				// capture messages.
				traceLine = traceLine +
						String.format("Send flow window space available: rate=%d bytes/second, winsize=%d, unacked=%d\n",
								(1000000 * pktSize) / trcRec.trc_par1,
								trcRec.trc_par2,
								trcRec.trc_par3);
				break;

			case PATH_MTU_DETERMINATION:
				switch(PATH_MTU_CODES.convert(trcRec.trc_pkt_type))	{
					case PMTU_STARTING:
						traceLine = traceLine +
								String.format("Starting path MTU determination\n");
						break;

					case PMTU_DF_FAILED:
						traceLine = traceLine +
								String.format("Unable to supress UDP packet fragmentation for path MTU determination\n");
						break;

					case PMTU_COMPLETE:
						// Link speed is one second divided by the interval in trc_par1, times the
						// payload size in trc_par2.
						traceLine = traceLine +
								String.format("Path MTU determination complete: max payload=%d bytes link_speed=%d bytes/sec\n",
										trcRec.trc_par2,
										(1000000 / (int)trcRec.trc_par1) * trcRec.trc_par2);
						break;
				}
				break;

			case DATAGRAM_BUFFER_PAYLOAD:
				traceLine = traceLine +
								String.format("New datagram buffer payload size set at %d bytes\n", trcRec.trc_par1);
				break;

			case TIMER_PERFORMANCE:
				traceLine = traceLine +
						String.format("Wait timer performance for the last %d short waits: average desired wait time %d, average actual wait time %d, ratio actual/desired %.1f\n",
								trcRec.trc_lclid,
								trcRec.trc_par1,
								trcRec.trc_par2,
								trcRec.trc_par3 / 10.0);
				break;

			case GP_TRACE_ENTRY:
				// General purpose records print every raw field without interpretation.
				traceLine = traceLine +
						String.format("General purpose trace entry: lclCid=%d, rmtCid=%d, dgType=%d, p1=%d, p2=%d, p3=%d\n",
								trcRec.trc_lclid,
								trcRec.trc_rmtid,
								trcRec.trc_pkt_type,
								trcRec.trc_par1,
								trcRec.trc_par2,
								trcRec.trc_par3);
				break;

			default:
				// Types with no case of their own fall here and print their ordinal with every raw
				// field.
				traceLine = traceLine +
						String.format("Unspecified trace entry: type=%d, lclCid=%d, rmtCid=%d, dgType=%d, p1=%d, p2=%d, p3=%d\n",
								trcRec.trc_type.ordinal(),
								trcRec.trc_lclid,
								trcRec.trc_rmtid,
								trcRec.trc_pkt_type,
								trcRec.trc_par1,
								trcRec.trc_par2,
								trcRec.trc_par3);
				break;
		}   /* record type switch*/

		return(traceLine);

 } /* format_trace_line */



/***********************************************************************\
*   Utility Methods
\***********************************************************************/

	void setTraceMask(int traceMask)   {
        // Takes effect on the next udp_trace call; records already in the ring are kept whatever
        // their class.
        trc_mask = traceMask;
	} /* setTraceMask */



	/**
	 * Replaces the ring with one of the clamped size, keeping as many of the most recent entries
	 * as fit in oldest-first order from slot 0, and leaves trc_bufferIdx at trc_entryCount modulo
	 * the new size so tracing continues after them.
	 */
	void resizeTraceBuffer(int newBufferSize)   {
		TraceRecord[] newTraceBuffer;
		int minBuffSize;
		int i;

		/*
		*  Balance the size within bounds
		*/
		if (newBufferSize < MIN_TRACE_BUFFER_SIZE) {
			// Example: a request of 50 becomes 100.
			newBufferSize = MIN_TRACE_BUFFER_SIZE;
		} else if (newBufferSize > MAX_TRACE_BUFFER_SIZE)   {
			newBufferSize = MAX_TRACE_BUFFER_SIZE;
		}

		/*
		*  No size change?
		*/
		if (newBufferSize == trc_bufferSize)    {
			// Also reached when clamping brings the request to the current size, so the ring is
			// left untouched.
			return;
		}

		newTraceBuffer = new TraceRecord[newBufferSize];

		/*
		*  Copy the old entries to the new buffer - we need to resolve the offset
		*/
		minBuffSize = Math.min(trc_bufferSize, newBufferSize);
		int endCount;

		// Old entries still start at slot 0 and all fit in the new ring, so copying the first
		// minBuffSize slots keeps them in place; arraycopy moves the same TraceRecord references,
		// not copies.
		if (trc_entryCount <= minBuffSize)    {
			/*
			*  The old buffer is not full; carry over all existing records
			*/
			if (minBuffSize > 0) {
				// minBuffSize is 0 on the constructor's first call, when no earlier ring exists to
				// copy from.
				System.arraycopy(trc_buffer, 0, newTraceBuffer, 0, minBuffSize);
			}
		}
		else {
			/*
			*  The old buffer is full
			*/
			if (newBufferSize > trc_bufferSize) {

				/*
				*  Grow the size
				*/
				endCount = trc_bufferSize - trc_bufferIdx;
				// Growing a wrapped ring unrolls it oldest first. Example: 100 slots with
				// trc_bufferIdx 30 grown to 200 copies old slots 30..99 to 0..69 and 0..29 to
				// 70..99; the count becomes 100 and writing resumes at slot 100.
				System.arraycopy(trc_buffer, trc_bufferIdx, newTraceBuffer, 0, endCount);
				System.arraycopy(trc_buffer, 0, newTraceBuffer, endCount, trc_bufferIdx);
				trc_entryCount = trc_bufferSize;
			} else  {
				/*
				*  Truncate the size
				*/
				endCount = newBufferSize - trc_bufferIdx;
				// Shrinking keeps the newest newBufferSize entries, which end just before
				// trc_bufferIdx. If that many lie below trc_bufferIdx they form one run; otherwise
				// the older part comes from the end of the old array. Example: 200 slots with
				// trc_bufferIdx 50 shrunk to 100 gives endCount 50, copying old slots 150..199
				// then 0..49.
				if (endCount <= 0) {
					System.arraycopy(trc_buffer,(trc_bufferIdx - newBufferSize), newTraceBuffer, 0, newBufferSize );
				} else {
					System.arraycopy(trc_buffer, trc_bufferSize - endCount, newTraceBuffer, 0, endCount);
					System.arraycopy(trc_buffer, 0, newTraceBuffer, endCount, newBufferSize - endCount);
				}
				// The new ring is exactly full, so trc_bufferIdx becomes 0 and the next record
				// overwrites the oldest kept entry.
				trc_entryCount = newBufferSize;
			} /* if-else */
		}

		/*
		*  Populate the new entries
		*/
		for (i = trc_bufferSize; i < newBufferSize; i++)       {
			// Only slots beyond the old size need fresh records; lower slots already hold copied
			// references, so every slot is non-null and udp_trace can fill slots in place without
			// allocating.
			newTraceBuffer[i] = new TraceRecord();

		}
		trc_buffer = newTraceBuffer;
		trc_bufferSize = newBufferSize;
		// Growing from 100 slots holding 100 entries gives 100 % 200 = 100; on the first call the
		// count is 0, so the index starts at 0.
		trc_bufferIdx = trc_entryCount % trc_bufferSize;
	} /* resizeTraceBuffer */



	/**
	 * Fills trc_classTable with the classes that enable each record type. Several types belong to
	 * more than one class; DGB_ALLOCATION_FAILURE, for example, is recorded when either
	 * TRACE_DG_BUFFERS or TRACE_ERRORS is enabled.
	 */
	private void initTypeClassMappingTable()  {

		TRACE_RECORD_TYPES[] types = TRACE_RECORD_TYPES.values();
		trc_classTable = new int[types.length];
		for (TRACE_RECORD_TYPES type: types)  {

			switch (type)	{
				case TRACE_INITIALIZED:
				   // Giving TRACE_ALL as the class makes TRACE_INITIALIZED,
				   // PACKET_RETRANSMISSION_COUNT_EXCEEDED, UDP_ABORT and GP_TRACE_ENTRY recorded
				   // under any nonzero mask.
				   trc_classTable[type.ordinal()] = TRACE_ALL;
				   break;

				case ACK_TIMER_SET:
				   trc_classTable[type.ordinal()] = TRACE_TIMERS;
				   break;

				case NEW_WINDOW_SIZE:
				   trc_classTable[type.ordinal()] = TRACE_RATE_CONTROL;
				   break;

				case UDP_SOCKET_BUFFER_SIZE:
				   trc_classTable[type.ordinal()] = TRACE_RATE_CONTROL;
				   break;

				case SEND_RATE_CAPTURE:
				   trc_classTable[type.ordinal()] = TRACE_RATE_CONTROL;
				   break;

				case DGB_ALLOCATED:
				   trc_classTable[type.ordinal()] = TRACE_DG_BUFFERS;
				   break;

				case DGB_ALLOCATION_FAILURE:
				   trc_classTable[type.ordinal()] = TRACE_DG_BUFFERS | TRACE_ERRORS;
				   break;

				case DGB_RELEASED:
				   trc_classTable[type.ordinal()] = TRACE_DG_BUFFERS;
				   break;

				case DGB_ENQUEUED_SEND:
				   trc_classTable[type.ordinal()] = TRACE_DG_BUFFERS;
				   break;

				case DGB_PKT_RECEIVED:
				   trc_classTable[type.ordinal()] = TRACE_DG_BUFFERS;
				   break;

				case DGB_PKT_SENT:
				   trc_classTable[type.ordinal()] = TRACE_DG_BUFFERS;
				   break;

				case LOCK_WAIT:
				   trc_classTable[type.ordinal()] = TRACE_LOCKING;
				   break;

				case LOCK_OBTAINED:
				   trc_classTable[type.ordinal()] = TRACE_LOCKING;
				   break;

				case LOCK_ERROR:
				   trc_classTable[type.ordinal()] = TRACE_LOCKING;
				   break;

				case LOCK_RELEASED:
				   trc_classTable[type.ordinal()] = TRACE_LOCKING;
				   break;

				case POSTING_RECV_EVENT:
				   trc_classTable[type.ordinal()] = TRACE_RECV_EVENTS;
				   break;

				case POSTING_SEND_EVENT:
				   trc_classTable[type.ordinal()] = TRACE_SEND_EVENTS;
				   break;

				case POSTING_SHUTDOWN_EVENT:
				   trc_classTable[type.ordinal()] = TRACE_SEND_EVENTS;
				   break;

				case TRANSPORT_PKT_RECEIVED:
				   // Packet send and receive records also count as buffer activity, so enabling
				   // TRACE_DG_BUFFERS alone records them too.
				   trc_classTable[type.ordinal()] = TRACE_DG_BUFFERS | TRACE_TRANSPORT_PKTS;
				   break;

				case TRANSPORT_PKT_SENT:
				   trc_classTable[type.ordinal()] = TRACE_DG_BUFFERS | TRACE_TRANSPORT_PKTS;
				   break;

				case CPKT_RECEIVED:
				   trc_classTable[type.ordinal()] = TRACE_DG_BUFFERS | TRACE_CPKTS;
				   break;

				case CPKT_RECEIVED_GAP:
				   trc_classTable[type.ordinal()] = TRACE_DG_BUFFERS | TRACE_CPKTS;
				   break;

				case CPKT_SENT:
				   trc_classTable[type.ordinal()] = TRACE_DG_BUFFERS | TRACE_CPKTS;
				   break;

				case CPKT_RESENT:
				   trc_classTable[type.ordinal()] = TRACE_DG_BUFFERS | TRACE_CPKTS;
				   break;

				case CPKT_SEND_NO_BUFFER:
				   trc_classTable[type.ordinal()] = TRACE_CPKTS | TRACE_ERRORS;
				   break;

				case CPKT_DEMUXED:
				   trc_classTable[type.ordinal()] = TRACE_DG_BUFFERS | TRACE_CPKTS;
				   break;

				case ADDITIONAL_TRANSPORT_PKT_INFO:
				   trc_classTable[type.ordinal()] = TRACE_TRANSPORT_PKTS;
				   break;

				case DISCARDING_RECEIVED_PKT:
				   trc_classTable[type.ordinal()] = TRACE_ERRORS | TRACE_CPKTS | TRACE_TRANSPORT_PKTS;
				   break;

				case DISCARDING_RECEIVED_CPKT:
				   trc_classTable[type.ordinal()] = TRACE_ERRORS | TRACE_CPKTS;
				   break;

				case DISCARDING_RECEIVED_TRANSPORT_PKT:
				   trc_classTable[type.ordinal()] = TRACE_ERRORS | TRACE_TRANSPORT_PKTS;
				   break;

				case RECEIVE_WINDOW_FULL:
				   trc_classTable[type.ordinal()] = TRACE_RATE_CONTROL;
				   break;

				case THREAD_TERM_WAIT:
				   trc_classTable[type.ordinal()] = TRACE_THREADS | TRACE_TIMERS;
				   break;

				case THREAD_TERM_WAIT_COMPLETE:
				   trc_classTable[type.ordinal()] = TRACE_TIMERS;
				   break;

				case NEW_CONNECTION_STATE:
				   trc_classTable[type.ordinal()] = TRACE_STATE;
				   break;

				case NEW_SESSION_STATE:
				   trc_classTable[type.ordinal()] = TRACE_STATE;
				   break;

				case THREAD_START_STOP:
				   trc_classTable[type.ordinal()] = TRACE_THREADS | TRACE_TIMERS;
				   break;

				case ACCEPT_TIMEOUT:
				   trc_classTable[type.ordinal()] = TRACE_TIMERS;
				   break;

				case CONNECTION_RESET:
				   trc_classTable[type.ordinal()] = TRACE_ERRORS;
				   break;

				case UDP_SOCKET_EMPTY:
				   trc_classTable[type.ordinal()] = TRACE_RECV_EVENTS;
				   break;

				case UDP_SOCKET_FULL:
				   trc_classTable[type.ordinal()] = TRACE_SEND_EVENTS | TRACE_CPKTS | TRACE_TRANSPORT_PKTS;
				   break;

				case UDP_SOCKET_WRITE_ERROR:
				   trc_classTable[type.ordinal()] = TRACE_ERRORS | TRACE_SEND_EVENTS;
				   break;

				case UDP_SOCKET_READ_ERROR:
				   trc_classTable[type.ordinal()] = TRACE_ERRORS | TRACE_RECV_EVENTS;
				   break;

				case SEND_FLOW_WINDOW_FULL:
				   trc_classTable[type.ordinal()] = TRACE_STATISTICS | TRACE_RATE_CONTROL;
				   break;

				case SEND_QUEUE_EMPTY:
				   trc_classTable[type.ordinal()] = TRACE_QUEUE_LIMITS | TRACE_CPKTS;
				   break;

				case RECV_QUEUE_FULL:
				   trc_classTable[type.ordinal()] = TRACE_QUEUE_LIMITS | TRACE_CPKTS;
				   break;

				case THREAD_PAUSE:
				   trc_classTable[type.ordinal()] = TRACE_THREADS | TRACE_TIMERS;
				   break;

				case THREAD_RESUME:
				   trc_classTable[type.ordinal()] = TRACE_THREADS | TRACE_TIMERS;
				   break;

				case RECV_EVENT_WAIT:
				   trc_classTable[type.ordinal()] = TRACE_RECV_EVENTS;
				   break;

				case RECV_EVENT_WAIT_DONE:
				   trc_classTable[type.ordinal()] = TRACE_RECV_EVENTS;
				   break;

				case SEND_EVENT_WAIT:
				   trc_classTable[type.ordinal()] = TRACE_SEND_EVENTS;
				   break;

				case SEND_EVENT_WAIT_DONE:
				   trc_classTable[type.ordinal()] = TRACE_SEND_EVENTS;
				   break;

				case SHUTDOWN_EVENT_WAIT:
				   trc_classTable[type.ordinal()] = TRACE_SEND_EVENTS;
				   break;

				case SHUTDOWN_EVENT_WAIT_DONE:
				   trc_classTable[type.ordinal()] = TRACE_SEND_EVENTS;
				   break;

				case API_ENTRY:
				   trc_classTable[type.ordinal()] = TRACE_API;
				   break;

				case API_EXIT:
				   trc_classTable[type.ordinal()] = TRACE_API;
				   break;

				case SELECT_ERROR:
				   trc_classTable[type.ordinal()] = TRACE_ERRORS;
				   break;

				case CONNECTION_ALLOCATED:
				   trc_classTable[type.ordinal()] = TRACE_CNCT_BLOCKS;
				   break;

				case CONNECTION_RELEASED:
				   trc_classTable[type.ordinal()] = TRACE_CNCT_BLOCKS;
				   break;

				case FAKED_NAK:
				   trc_classTable[type.ordinal()] = TRACE_TRANSPORT_PKTS | TRACE_TIMERS;
				   break;

				case SELECT_RETURN:
				   trc_classTable[type.ordinal()] = TRACE_API;
				   break;

				case SELECT_TIMEOUT_VALUE:
				   trc_classTable[type.ordinal()] = TRACE_API;
				   break;

				case SELECT_API_ERROR:
				   trc_classTable[type.ordinal()] = TRACE_ERRORS | TRACE_API;
				   break;

				case PACKET_RETRANSMISSION_COUNT_EXCEEDED:
				   trc_classTable[type.ordinal()] = TRACE_ALL;
				   break;

				case CHECK_RECEIVE_RATE:
				   trc_classTable[type.ordinal()] = TRACE_RATE_CONTROL;
				   break;

				case SEND_PAUSE:
				   trc_classTable[type.ordinal()] = TRACE_TIMERS;
				   break;

				case SEND_RESUME:
				   trc_classTable[type.ordinal()] = TRACE_TIMERS;
				   break;

				case UDP_ABORT:
				   trc_classTable[type.ordinal()] = TRACE_ALL;
				   break;

				case RECV_LOOP_EXIT:
				   trc_classTable[type.ordinal()] = TRACE_RECV_EVENTS;
				   break;

				case SEND_LOOP_EXIT:
				   trc_classTable[type.ordinal()] = TRACE_SEND_EVENTS;
				   break;

				case RATE_PARAMETER_SET:
				   trc_classTable[type.ordinal()] = TRACE_RATE_CONTROL;
				   break;

				case STATS_REPORT:
				   trc_classTable[type.ordinal()] = TRACE_STATISTICS;
				   break;

				case SENDING_RESUMES:
				   trc_classTable[type.ordinal()] = TRACE_STATISTICS | TRACE_RATE_CONTROL;
				   break;

				case OUT_OF_MEMORY:
				   trc_classTable[type.ordinal()] = TRACE_ERRORS;
				   break;

				case PATH_MTU_DETERMINATION:
				   trc_classTable[type.ordinal()] = TRACE_RATE_CONTROL | TRACE_TRANSPORT_PKTS;
				   break;

				case DATAGRAM_BUFFER_PAYLOAD:
				   trc_classTable[type.ordinal()] = TRACE_RATE_CONTROL | TRACE_TRANSPORT_PKTS;
				   break;

				case TICKLE_PROBE:
				   trc_classTable[type.ordinal()] = TRACE_STATISTICS | TRACE_RATE_CONTROL;
				   break;

				case BUFFER_BLOCK_ALLOCATION:
				   trc_classTable[type.ordinal()] = TRACE_STATISTICS | TRACE_RATE_CONTROL;
				   break;

				case MEMORY_USAGE:
				   trc_classTable[type.ordinal()] = TRACE_STATISTICS;
				   break;

				case TIMER_PERFORMANCE:
				   trc_classTable[type.ordinal()] = TRACE_STATISTICS;
				   break;

				case JAVA_WAIT_METHOD:
				   trc_classTable[type.ordinal()] = TRACE_RATE_CONTROL;
				   break;

				case JAVA_BURST_PERFORMANCE:
				   trc_classTable[type.ordinal()] = TRACE_RATE_CONTROL;
				   break;

				case GP_TRACE_ENTRY:
				   trc_classTable[type.ordinal()] = TRACE_ALL;
				   break;
			}

		}


	}  /* initTypeClassMappingTable */



	/*
	*  Provide a string value for a datagram type code.
	*/
	private String datagramType(short typeCode) {

		// Codes with bit 0x80 clear are looked up in PacketType after narrowing to a byte, codes
		// with it set in TransportType. A code neither lookup knows is reported as unknown with
		// its number; known ones print their constant's toString() in lower case.
		PacketType pktType;

		if ((typeCode & 0x80) == 0) {

			pktType = PacketType.code((byte)typeCode);
			if (pktType == null) {
				return("unknown data packet type " + typeCode);
			}

			return(pktType.toString().toLowerCase());
		}
		else {
			TransportType xportPktType = TransportType.code(typeCode);

			if (xportPktType == null) {
				return("unknown transport packet type " + typeCode);
			}
			return(xportPktType.toString().toLowerCase());
		}



	} /* end datagramType */
	/*
	*  Provide a string value for a packet discard reason code.
	*/
	private String pktDiscardReason(int reasonCode)  {
		// Unmatched codes, including PKT_DISCARD_MEASUREMENT and any out-of-range value, fall to
		// 'Reason unknown'.
		PKT_DISCARD_REASONS reason = PKT_DISCARD_REASONS.convert(reasonCode);
		String strReason;

		switch(reason)   {
			case PKT_DISCARD_INVALID:
				strReason = "Invalid or malformed packet";
				break;

			case PKT_DISCARD_LISTEN_QUEUE_FULL:
				strReason = "The listen queue is full";
				break;

			case PKT_DISCARD_NO_AVAILABLE_CONNECTIONS:
				strReason = "No available connection blocks";
				break;

			case PKT_DISCARD_WRONG_STATE:
				strReason = "The connection is not in the correct state";
				break;

			case PKT_DISCARD_DUPLICATE:
				strReason = "The packet is a duplicate";
				break;

			case PKT_DISCARD_LEFT_OF_RECV_WINDOW:
				strReason = "The packet sequence is left of the receive window";
				break;

			case PKT_DISCARD_RIGHT_OF_RECV_WINDOW:
				strReason = "The packet sequence is right of the receive window";
				break;

			case PKT_DISCARD_SHORT_HEADER:
				strReason = "The packet header is incomplete";
				break;

			case PKT_DISCARD_BAD_CONNECTION_TARGET_ID:
				strReason = "Invalid target connection ID";
				break;

			case PKT_DISCARD_BAD_CONNECTION_SOURCE_ID:
				strReason = "Invalid source connection ID";
				break;

			case PKT_DISCARD_BAD_PKT_SOURCE_ADDRESS:
				strReason = "Invalid packet source IP address";
				break;

			case PKT_DISCARD_UNSUPPORTED_VERSION:
				strReason = "Unsupported protocol version requested";
				break;

			default:
				strReason = "Reason unknown";
				break;
		}
	return (strReason);
	} /* pktDiscardReason */


	/*
	*  Provide a string value for a session state code.
	*/
	private String sessionState(int stateCode){

	String        state;

		// Out-of-range codes convert to UNDEFINED and print 'unknown'.
		SESSION_STATES sesState = SESSION_STATES.convert(stateCode);
		switch(sesState)    {
			case IDLE:
				state = "idle";
				break;

			case ACCEPTING:
				state = "accepting";
				break;

			case ACCEPT_CMPLT_WAIT:
				state = "waiting accept complete";
				break;

			case CONNECTING:
				state = "connecting";
				break;

			case CONNECT_CMPLT_WAIT:
				state = "waiting connection completion";
				break;

			case PMTU_DETERMINATION_SERVER:
				state = "determining path MTU (server)";
				break;

			case PMTU_DETERMINATION_CLIENT:
				state = "determining path MTU (client)";
				break;

			case PMTU_RESULT_WAIT_CLIENT:
				state = "waiting results of path MTU determination (client)";
				break;

			case CONNECTED:
				state = "connected";
				break;

			case CLOSE_PENDING:
				state = "close pending";
				break;

			case CLOSING:
				state = "closing";
				break;

			case CLOSE_WAIT:
				state = "close wait";
				break;

			case TERMINATING:
				state = "terminating";
				break;

			default:
				state = "unknown";
				break;

			} /* switch */

		return(state);

	} /* sessionState */



	/*
	*  Provide a string value for a connection state code.
	*/
	private String connectionState(int stateCode) {
		String        state;

		// Decodes against CONNECTION_STATES, whose ordinals differ from SESSION_STATES: code 2
		// prints 'listening' here but 'waiting connection completion' in sessionState.
		CONNECTION_STATES conState = CONNECTION_STATES.convert(stateCode);
		switch(conState) {
			case IDLE:
				state = "idle";
				break;

			case INITIALIZING:
				state = "initializing";
				break;

			case LISTENING:
				state = "listening";
				break;

			case CONNECTING:
				state = "connecting";
				break;

			case CONNECTED:
				state = "connected";
				break;

			case CLOSING:
				state = "closing";
				break;

			case CLOSE_WAIT:
				state = "close wait";
				break;

			case CLOSED:
				state = "closed";
				break;

			default:
				state = "unknown";
				break;

			} /* switch */


		return(state) ;

	} /* connectionState */



	/*
	*  Format the error message for an error code.
	*/
	private String getErrorMsg(int errorCode) {
		// Only the numeric code is shown; no message text is looked up.
		return(String.format("error code %d",errorCode));
	} /*getErrorMsg */

	/*
	*  Convert the network byte order integer to dotted internet address
	*/
	protected String cvtIntToDotIpAddr (int binAddr) {
		int         b0;
		int         b1;
		int         b2;
		int         b3;

		// The top byte needs the extra 0xff mask because >> sign-extends: for 0xC0A80001 masking
		// gives 0xC0000000, shifting gives 0xFFFFFFC0 and the mask leaves 192, so the result is
		// 192.168.0.1. The lower bytes are non-negative after masking and need no second mask.
		b0 = (binAddr & 0xff000000) >> 24 & 0x000000ff;
		b1 = (binAddr & 0x00ff0000) >> 16;
		b2 = (binAddr & 0x0000ff00) >> 8;
		b3 = (binAddr & 0x000000ff);

		return (String.format("%d.%d.%d.%d",b0,b1,b2,b3));

	} /* cvtIntToDotIpAddr */

	/*
	*  Format the API name given an id
	*/
	private String apiName(int apiCode) {
		// Out-of-range codes convert to UNDEFINED and print 'undefined API name'; the session and
		// connection stats codes print the same name.
		API_RTN_CODES apiRtnType = API_RTN_CODES.convert(apiCode);

		String apiName;
	switch(apiRtnType) {

			case UDP_SESSION_CONNECT:
				apiName = "udptrans_session_connect";
				break;

			case UDP_SESSION_ACCEPT:
				apiName = "udptrans_session_accept";
				break;

			case UDP_SESSION_WAIT_CONNECTED:
				apiName = "udptrans_session_wait_connected";
				break;

			case UDP_SESSION_DISCONNECT:
				apiName = "udptrans_session_disconnect";
				break;

			case UDP_CONTROL:
				apiName = "udptrans_cntrl";
				break;

			case UDP_CREATE:
				apiName = "udptrans_create";
				break;

			case UDP_ACCEPT:
				apiName = "udptrans_accept";
				break;

			case UDP_CONNECT:
				apiName = "udptrans_connect";
				break;

			case UDP_LISTEN:
				apiName = "udptrans_listen";
				break;

			case UDP_RECEIVE:
				apiName = "udptrans_recv";
				break;

			case UDP_DUMMY_RECEIVE:
				apiName = "udptrans_dummy_recv";
				break;

			case UDP_SEND:
				apiName = "udptrans_send";
				break;

			case UDP_DUMMY_SEND:
				apiName = "udptrans_dummy_send";
				break;

			case UDP_SELECT:
				apiName = "udptrans_select";
				break;

			case UDP_SELECT_INTERRUPT:
				apiName = "udptrans_select_interrupt";
				break;

			case UDP_SHUTDOWN:
				apiName = "udptrans_shutdown";
				break;

			case UDP_GET_SESSION_STATS:
				apiName = "udptrans_get_session_stats";
				break;

			case UDP_GET_CONNECTION_STATS:
				apiName = "udptrans_get_session_stats";
				break;

			case UDP_SET_CONNECTION_MODE:
				apiName = "udptrans_set_connection_mode";
				break;

			case UDP_GET_CONNECTION_ERROR_STATUS:
				apiName = "udptrans_get_connection_error_status";
				break;

			case UDP_GET_CONNECTION_PENDING:
				apiName = "udptrans_get_connection_pending";
				break;

			case UDP_DESTROY:
				apiName = "udptrans_destroy";
				break;

			case UDP_TERM:
				apiName = "udptrans_term";
				break;


			default:
				apiName = "undefined API name";
				break;

			}
	return (apiName);

	} /* apiName */
	/***********************************************************************\
	*   UDP transport tracing facility methods
	\***********************************************************************/



	/************************************************************************************
	*  Record a trace entry if its record type is enabled by the trace mask.
	*
	*  The trace buffer is locked while the entry is written because multiple
	*  threads may trace simultaneously.
	************************************************************************************/
	void udp_trace(TRACE_RECORD_TYPES     type,
					short    lclId,
					short    rmtId,
					short    pktType,
					long     parm1,
					int      parm2,
					int      parm3) {


		// Stores the entry in the slot at trc_bufferIdx, overwriting whatever it held, so once the
		// ring is full each new record replaces the oldest. The parameters are stored raw; their
		// meaning is set only by format_trace_line for the given type.
		TraceRecord       trcRec;


        /*
        *  Are we tracing this type of record?
        */
		if ((trc_mask & trc_classTable[type.ordinal()]) != 0) {

			// The mask test runs before locking, so disabled types cost only an array lookup.
			// Example: mask 0x0000a05f and class TRACE_DG_BUFFERS (0x100) AND to 0, so a
			// DGB_ALLOCATED call is dropped.
			synchronized (trc_buffer) {

				trcRec = trc_buffer[trc_bufferIdx];
				// Time and thread are captured inside the lock, so timestamps follow slot order as
				// long as the timer does not go backwards.
				trcRec.trc_time = trc_usTimer.get();
				trcRec.trc_thread = Thread.currentThread().getId();
				trcRec.trc_type = type;
				trcRec.trc_lclid = lclId;
				trcRec.trc_rmtid = rmtId;
				trcRec.trc_pkt_type = pktType;
				trcRec.trc_par1 = parm1;
				trcRec.trc_par2 = parm2;
				trcRec.trc_par3 = parm3;

				if (++trc_bufferIdx == trc_bufferSize) {
					trc_bufferIdx = 0;
				} /* if */

				// The count is never capped here; udp_trace_print caps it once it exceeds the
				// buffer size.
				trc_entryCount++;    /* record filled trace buffer entry */

			} /* synchronized trc_buffer */
		} /* if */

	} /* udp_trace */

	
/************************************************************************************
*/
public static void main(String[] args)  {

	// Exercises the facility: the mask is the OR of the eight classes named in the comment, 0x8000
	// + 0x2000 + 0x40 + 0x10 + 0x8 + 0x4 + 0x2 + 0x1 = 0xa05f, with a 10000-slot ring.
	UdpTrace trcCtx = new UdpTrace(0x0000a05f /*TRACE_API | TRACE_TIMERS | TRACE_TRANSPORT_PKTS | TRACE_CPKTS | TRACE_RATE_CONTROL | TRACE_STATE | TRACE_ERRORS | TRACE_STATISTICS*/,
						10000);
	int i;
	for (i = 0; i < 100; i++) {
					
		// Each call records an END_CAPTURE_INTERVAL send rate entry for interval number i
		// (trc_rmtid), kind 0 'measurement' (trc_lclid), ending sequence 1000+i, one packet sent
		// and a rate of 1000 packets/second; TRACE_RATE_CONTROL is in the mask, so all 100 are
		// kept.
		trcCtx.udp_trace(TRACE_RECORD_TYPES.SEND_RATE_CAPTURE, (short)0, (short)i,
				(byte) SEND_RATE_CHANGE_REASONS.END_CAPTURE_INTERVAL.ordinal(), (long)(1000+i), 1, 1000);

	}
	// Kept because CPKT_RECEIVED's class includes TRACE_CPKTS, which the mask enables.
	trcCtx.udp_trace(TRACE_RECORD_TYPES.CPKT_RECEIVED, (short) 23,(short) 37, (short)  PacketType.CONNECT.code(), 809436, 1472, 1);
	trcCtx.udp_trace(TRACE_RECORD_TYPES.CPKT_RECEIVED, (short) 23,(short) 37, (short)  PacketType.CONNECT.code(),  809437, 1472, 1);
	long currTime = System.currentTimeMillis();
	// trc_par1 is a long, so a millisecond clock value fits and is printed unchanged.
	trcCtx.udp_trace(TRACE_RECORD_TYPES.CPKT_RECEIVED, (short) 23, (short) 37, (short) PacketType.CONNECT.code(),  currTime, 1472, 1);
	// Recorded under TRACE_TRANSPORT_PKTS and formatted by the CONNECT case of
	// ADDITIONAL_TRANSPORT_PKT_INFO, which shows trc_lclid 1472 as the payload and trc_par3 as the
	// port.
	trcCtx.udp_trace(TRACE_RECORD_TYPES.ADDITIONAL_TRANSPORT_PKT_INFO, (short) 1472, (short) -1,
					TransportType.CONNECT.code(), 128,  1110452103, 49221);
	try {
		// Dumps the 104 entries, with rates computed from a 1460-byte payload, and empties the
		// ring.
		trcCtx.udp_trace_print(1460, "TEST", System.out);
	}
	catch (Exception e) {
		System.out.println("udp_trace_print failure");
	}

} /* main */
	

} /* UdpTrace */
