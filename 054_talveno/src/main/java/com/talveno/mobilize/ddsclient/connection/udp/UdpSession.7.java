package com.talveno.mobilize.ddsclient.connection.udp;
import com.talveno.interactivetransfer.engine.udp.exceptions.ConnectionRefusedException;
import com.talveno.interactivetransfer.engine.udp.exceptions.ConnectionResetException;
import com.talveno.mobilize.ddsclient.connection.udp.packets.DatagramBuffer;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportNak;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportPmtu;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportRedirect;
import com.talveno.mobilize.ddsclient.connection.udp.packets.TransportType;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.locks.Condition;

public class UdpSession 
{
    class rtt_info {
        public void reset() {
            entry_valid = false;
            ack_sequence = 0;
            sequence = 0;
            send_time = 0;
        }

        boolean entry_valid;
        int ack_sequence;
        int sequence;
        long send_time;
    }

    private class loss_report 
    {
        loss_report     lrpt_next;
        int             lrpt_idx;
        int             lrpt_offset;
        long            lrpt_time;
        int             lrpt_count;
        int[]           lrpt_entries = new int[370]; // maximum number of NAK entries per report

        loss_report() {}
    };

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
    }; 

    UdpTrace            traceCtx;
    Condition           event;
    IOException         lastError;
    InetSocketAddress   remoteAddress;
    State               state;

    boolean             allowCnctPortChange;
    
    int                 payloadSize;
 

    int                 nakPktsReceived;
    int                 kpalvPktsReceived;
    int                 shtdnPktsReceived;
    int                 rstPktsReceived;

    int                 pmtuPktsReceived;
    int                 pmtuPktsSent;
    long                pmtuEndTime;
    int                 pmtuMaxSequence;

    int                 recvWindowSize;

    loss_report         lossReportList;
    loss_report         lossReportListEnd;
    loss_report         freeLossReports;

    long                nextAckTime;
    long                nextSendTime;
    long                sendInterval;
    int                 baseRoundTripTime;
    int                 averageRoundTripTime;
    int                 shortRoundTripTimeCounter;
    int                 shortRoundTripTimeAccumulator;
    int                 longRoundTripTimeCounter;
    int                 longRoundTripTimeAccumulator;
    int                 sri_array_idx;

    int                 burstQuantum;
    

    long                cummulativeRtt;
    int                 rttCount;
 
    rtt_info[]			rtt_info_array;

    MicrosecondTimer    usTimer;

    void process_transport_nak(DatagramBuffer dgb)
    {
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
        if ((dgb.length() < 8) || (currCount > payloadSize)|| ((currCount + TransportType.NAK.minimumSize()) != dgb.length())) {
            traceCtx.udp_trace(UdpTrace.TRACE_RECORD_TYPES.DISCARDING_RECEIVED_TRANSPORT_PKT,
                    (short) 0xffff, (short) 0xffff, TransportType.NAK.code(),
                    UdpTrace.PKT_DISCARD_REASONS.PKT_DISCARD_INVALID.ordinal(), 0, 0);
            return;
        }

        // get a loss report structure...
        nakPktsReceived++;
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

            if (range) {
                if ((newLrptp.lrpt_entries[current] & 0x80000000) != 0) {
                    newLrptp.lrpt_entries[current-1] &= 0x7fffffff;
                    lastFirst = newLrptp.lrpt_entries[current] & 0x7fffffff;

                    nakCount++;
                }
                else {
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


        // set the timers so the data will be transmitted ASAP...
        currTime = usTimer.get(); 

        if ((nextSendTime - currTime) > burstQuantum) {
            // block/enable UDP...set the directive that will cause it to be reenabled in nextSendTime
            enable_udp_send();
        }
        else {
            enable_udp_send_without_send_time_change();
        }

        return;
    }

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
            if (rtt < 20000) {	// at least 20 ms
            	rtt = 20000;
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
            start_pmtu_determination(State.PMTU_DETERMINATION_CLIENT);
            // falls through

        case PMTU_DETERMINATION_CLIENT:
            pktFlags = TransportPmtu.flags(dgb);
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

            if (payloadLength > payloadSize) {
                set_payload_size(payloadLength);
            }

            if ((TransportPmtu.flags(dgb) & 4) != 0) {
                payloadSize = payloadLength;
                pktFlags |= 4;
                currTime = usTimer.get();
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

                pmtuEndTime = dgb.getReadAtTime();

                pmtuPktsReceived++;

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
}
