/*
 * Runs one logical connection, identified by a local and a remote cid, over a shared UdpSession,
 * as a state machine driven from both sides. Incoming CONNECT, DATA, SHUTDOWN and RESET packets
 * reach the process_cpkt_* methods, which change state, queue data and post receive or send
 * events. Caller threads in connect, receive, send and shutdown block in the wait_for_* methods on
 * a select_wait_blk registered in the session's udpSelectWaitList until a matching post_* signals
 * it. The public methods take the session lock around this shared state. Datagram buffers come
 * from session.buffers and go back there once consumed or dropped.
 */
package com.talveno.mobilize.ddsclient.connection.udp;

import com.talveno.interactivetransfer.engine.exceptions.TransferException;
import com.talveno.interactivetransfer.engine.udp.exceptions.ConnectionAbortedException;
import com.talveno.interactivetransfer.engine.udp.exceptions.ConnectionRefusedException;
import com.talveno.interactivetransfer.engine.udp.exceptions.ConnectionResetException;
import com.talveno.interactivetransfer.engine.udp.exceptions.InProgressException;
import com.talveno.interactivetransfer.engine.udp.exceptions.UdpBaseException;
import com.talveno.mobilize.ddsclient.connection.AcknowledgeFeedback;
import com.talveno.mobilize.ddsclient.connection.udp.packets.ConnectionPacket;
import com.talveno.mobilize.ddsclient.connection.udp.packets.DatagramBuffer;
import com.talveno.mobilize.ddsclient.connection.udp.packets.PacketType;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Logger;

import static java.util.concurrent.TimeUnit.MICROSECONDS;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.FINEST;

public class UdpConnection {
    /**
     * The constant order is relied on: isActive, isInternalConnected, connect, receive, send and
     * shutdown compare ordinals, so reordering the constants changes which states they accept.
     */
    enum State {
        IDLE,
        INITIALIZING,
        LISTENING,
        CONNECTING,
        CONNECTED,
        CLOSING,
        CLOSE_WAIT,
        CLOSED
    }

    UdpSession session;
    int lclCid, rmtCid;
    State state;
    /**
     * Each *_event_posted flag records a post that found no matching waiter, so the next wait of
     * that kind returns at once and clears the flag instead of blocking.
     */
    boolean send_event_posted;
    boolean recv_event_posted;
    boolean shut_event_posted;
    /**
     * Set by shutdown(true) in CONNECTING, CONNECTED or CLOSE_WAIT; while it is set, receive
     * returns 0 in CLOSING and CLOSED.
     */
    boolean destroy_when_send_empty;
    long timeout;
    long data_pkts_received;
    long data_pkts_sent;
    long bytes_received;
    long bytes_sent;
    /**
     * Payload bytes queued but not yet copied out; receive lowers it by each copied length, even
     * when a datagram is only partly read and stays queued.
     */
    int bytesPending;

    ByteBuffer overlap;

    /**
     * DATA datagrams in arrival order, owned by this connection until receive or release_resources
     * returns them to the pool; recv_queue_len tracks its size and is mirrored into the
     * session-wide count.
     */
    Queue<DatagramBuffer> recv_queue;
    int recv_queue_len;

    /**
     * Set by wakeup and cleared at the start of receive and send, whose loops check it on each
     * pass.
     */
    boolean interrupted;
    TransferException last_error;

    Logger sessionLog;
    Logger protocolLog;
    Logger connectionLog;

    /**
     * A cid of -1 marks it as unassigned; connect rejects any lclCid outside
     * session.connectionTable.
     */
    UdpConnection(UdpSession session) {
        this.session = session;
        sessionLog = session.sessionLog;
        protocolLog = session.protocolLog;
        connectionLog = session.connectionLog;

        lclCid = -1;
        rmtCid = -1;
        last_error = null;

        recv_queue = new LinkedList<>();
        interrupted = false;
    }

    /**
     * Logs and assigns only on a real change, so setting the same state twice writes no log line.
     */
    void setState(State newState) {
        if (state != newState) {
            if (connectionLog.isLoggable(FINER))
                connectionLog.finer("The cid " + lclCid + " state is changing from " + state + " to " + newState);
            state = newState;
        }
    }

    /**
     * True for LISTENING, CONNECTING, CONNECTED, CLOSING and CLOSE_WAIT, the ordinals strictly
     * between INITIALIZING and CLOSED.
     */
    boolean isActive() {
        return state.ordinal() > State.INITIALIZING.ordinal() &&
                state.ordinal() < State.CLOSED.ordinal();
    }

    /**
     * True from CONNECTED through CLOSED, which also covers a connection that is closing or
     * closed.
     */
    boolean isInternalConnected() {
        return state.ordinal() >= State.CONNECTED.ordinal() &&
                state.ordinal() <= State.CLOSED.ordinal();
    }

    /**
     * Only in CONNECTING is the reply accepted: the peer's cid is taken from the packet's source
     * id, the InProgressException left by connect is cleared, and the send event wakes connect's
     * wait loop. The buffer goes back to the pool in every state, and the method always returns
     * true.
     */
    boolean  process_cpkt_connect(DatagramBuffer dgb) {
        switch (state) {
            case CONNECTING:
                rmtCid = ConnectionPacket.src_id(dgb);
                last_error = null;
                setState(UdpConnection.State.CONNECTED);
                post_send_event();
                break;
            default:
                if (protocolLog.isLoggable(FINER))
                    protocolLog.finer("Discarding received connection packet " +
                            ConnectionPacket.tgt_id(dgb) + "<-" + ConnectionPacket.src_id(dgb) + ":  seq=" +
                            ConnectionPacket.sequence(dgb) + ", The connection is not in the correct state");
        }
        session.buffers.putback(dgb);
        return true;
    }

    /**
     * A true result means the datagram was taken, either queued or put back. A false result, when
     * the queue has reached session.getMaxRecvQueue(), leaves the buffer with the caller because
     * it is neither queued nor put back.
     */
    boolean process_cpkt_data(DatagramBuffer dgb) {
        int payload = ConnectionPacket.payloadLength(dgb);
        boolean result;

        switch (state) {
            case CONNECTED:
            case CLOSING:
                if (recv_queue_len < session.getMaxRecvQueue()) {
                    data_pkts_received++;
                    bytes_received += payload;
                    recv_queue.offer(dgb);
                    recv_queue_len += 1;
                    session.increment_recv_queue_count();
                    bytesPending += payload;
                    result = true;
                    // Wakes a receive blocked on an empty queue, or leaves the flag set for the
                    // next wait.
                    post_recv_event();
                } else {
                    if (protocolLog.isLoggable(FINER))
                        protocolLog.finer("The " + lclCid + "<-" +
                                ConnectionPacket.src_id(dgb) + " receive queue is full.");
                    result = false;
                }
                break;
            default:
                if (protocolLog.isLoggable(FINER))
                    protocolLog.finer("Discarding received connection packet " + ConnectionPacket.tgt_id(dgb) +
                            "<-" + ConnectionPacket.src_id(dgb) + ":  seq=" + ConnectionPacket.sequence(dgb) +
                            ", The connection is not in the correct state");
                session.buffers.putback(dgb);
                result = true;
                break;
        }

        return result;
    }

    /**
     * In CONNECTING a shutdown means the peer refused, and the send event lets connect see a state
     * past CONNECTED. In CONNECTED the peer has finished sending, so the receive event lets a
     * blocked receive return 0. In CLOSING both sides have now shut down.
     */
    boolean process_cpkt_shutdown(DatagramBuffer dgb) {
        switch (state) {
            case CONNECTING:
                last_error = new ConnectionRefusedException();
                setState(UdpConnection.State.CLOSE_WAIT);
                post_send_event();
                break;
            case CONNECTED:
                setState(UdpConnection.State.CLOSE_WAIT);
                post_recv_event();
                break;
            case CLOSING:
                setState(UdpConnection.State.CLOSED);
                post_recv_event();
                break;
            default:
                if (protocolLog.isLoggable(FINER))
                    protocolLog.finer("Discarding received connection packet " +
                            ConnectionPacket.tgt_id(dgb) + "<-" + ConnectionPacket.src_id(dgb) +
                            ":  The connection is not in the correct state");
                break;
        }

        session.buffers.putback(dgb);
        return true;
    }

    /**
     * In CONNECTING the connect is refused and the connection goes CLOSED. In CONNECTED it goes
     * CLOSE_WAIT, recording a reset error that the public shutdown later throws. In CLOSING the
     * queued data is dropped and the connection goes IDLE.
     */
    boolean process_cpkt_reset(DatagramBuffer dgb) {
        switch (state) {
            case CONNECTING:
                last_error = new ConnectionRefusedException();
                setState(UdpConnection.State.CLOSED);
                post_send_event();
                break;
            case CONNECTED:
                setState(UdpConnection.State.CLOSE_WAIT);
                last_error = new ConnectionResetException();
                post_recv_event();
                break;
            case CLOSING:
                release_resources();
                break;
            default:
                if (protocolLog.isLoggable(FINER))
                    protocolLog.finer("Discarding received connection packet " + ConnectionPacket.tgt_id(dgb) +
                            "<-" + ConnectionPacket.src_id(dgb) + ":  The connection is not in the correct state");
                }

        session.buffers.putback(dgb);
        return true;
    }

    /**
     * The cids are written as single bytes. setPayload is called here with no data to copy, and
     * the packet is queued on the session's send queue before UDP sending is enabled;
     * send_shutdown and send_rejection build their packets the same way with another type.
     */
    void send_connect() throws UdpBaseException {
        DatagramBuffer connect = session.buffers.take();
        ConnectionPacket.type(connect, PacketType.CONNECT.code());
        ConnectionPacket.flags(connect, (byte)0);
        ConnectionPacket.src_id(connect, (byte) lclCid);
        ConnectionPacket.tgt_id(connect, (byte) rmtCid);
        ConnectionPacket.setPayload(connect);
        session.dgb_enqueue(connect);
        session.enable_udp_send();
    }

    void send_shutdown() throws UdpBaseException {
        DatagramBuffer shutdown = session.buffers.take();
        ConnectionPacket.type(shutdown, PacketType.SHUTDOWN.code());
        ConnectionPacket.flags(shutdown, (byte)0);
        ConnectionPacket.src_id(shutdown, (byte) lclCid);
        ConnectionPacket.tgt_id(shutdown, (byte)rmtCid);
        ConnectionPacket.setPayload(shutdown);
        session.dgb_enqueue(shutdown);
        session.enable_udp_send();
    }

    void send_rejection() throws UdpBaseException {
        DatagramBuffer rejection = session.buffers.take();
        ConnectionPacket.type(rejection, PacketType.RESET.code());
        ConnectionPacket.flags(rejection, (byte)0);
        ConnectionPacket.src_id(rejection, (byte)lclCid);
        ConnectionPacket.tgt_id(rejection, (byte)rmtCid);
        ConnectionPacket.setPayload(rejection);
        session.dgb_enqueue(rejection);
        session.enable_udp_send();
    }

    /**
     * Passing -1 waits with no time limit, as any timeout of 0 or less does.
     */
    boolean wait_for_recv_event() throws IOException {
        return wait_for_recv_event(-1);
    }

    /**
     * The timeout is in microseconds, and a timed await returns false when it runs out. Whatever
     * the result, a pending session.lastError is thrown after the wait.
     */
    boolean wait_for_recv_event(int timeout) throws IOException {
        boolean result = true;
        if (connectionLog.isLoggable(FINEST)) {
            if (timeout <= 0)
                connectionLog.finest("Waiting for the posting of the cid " + lclCid + " receive event.");
            else
                connectionLog.finest("Waiting up to " + timeout + " microseconds for the posting of the cid " +
                        lclCid + " receive event.");
        }

        // A post that arrived with no waiter is consumed here, so the method returns true without
        // blocking.
        if (!recv_event_posted) {
            UdpSession.select_wait_blk swb = session.new select_wait_blk();
            // Only this cid's read bit is set, so only post_recv_event on this connection will
            // signal the block.
            swb.rdMask.SET(lclCid);

            synchronized (session.udpSelectWaitList) {
                session.udpSelectWaitList.offer(swb);
            }

            try {
                if (timeout <= 0)
                    swb.event.await();
                else
                    result = swb.event.await(timeout, MICROSECONDS);
            } catch (InterruptedException e) {
                result = false;
                connectionLog.warning("The cid " + lclCid + " receive event wait was aborted.");
            }
            // Taking the block off the list keeps later posts from marking or signalling it.
            session.udpSelectWaitList.remove(swb);
        } else  {
            recv_event_posted = false;
        }

        if (connectionLog.isLoggable(FINEST))
            if (result)
                connectionLog.finest("The cid " + lclCid + " receive event has been posted.");
            else
                connectionLog.finest("The cid " + lclCid + " receive event has not been posted.");
        if (session.lastError != null)
            throw session.lastError;
        return result;
    }

    boolean wait_for_send_event() throws IOException {
        return wait_for_send_event(-1);
    }

    /**
     * Works like wait_for_recv_event but on the write mask, and it also checks the session state.
     */
    boolean wait_for_send_event(int timeout) throws IOException {
        boolean result = true;
        if (connectionLog.isLoggable(FINEST)) {
            if (timeout <= 0)
                connectionLog.finest("Waiting for the posting of the cid " + lclCid + " send event.");
            else
                connectionLog.finest("Waiting up to " + timeout + " microseconds for the posting of the cid " +
                        lclCid + " send event.");
        }

        if (!send_event_posted) {
            UdpSession.select_wait_blk swb = session.new select_wait_blk();
            swb.wrMask.SET(lclCid);

            synchronized (session.udpSelectWaitList) {
                // Once the session is TERMINATING, no block is registered and false comes back at
                // once, before the lastError check.
                if (session.state == UdpSession.State.TERMINATING)
                    return false;
                session.udpSelectWaitList.offer(swb);
            }

            try {
                if (timeout <= 0)
                    swb.event.await();
                else
                    result = swb.event.await(timeout, MICROSECONDS);
            } catch (InterruptedException e) {
                result = false;
                connectionLog.warning("The cid " + lclCid + " send event wait was aborted.");
            }
            session.udpSelectWaitList.remove(swb);
        } else {
            send_event_posted = false;
        }

        if (connectionLog.isLoggable(FINEST)) {
            if (result)
                connectionLog.finest("The cid " + lclCid + " send event has been posted.");
            else
                connectionLog.finest("The cid " + lclCid + " send event has not been posted.");
        }
        if (session.lastError != null)
            throw session.lastError;
        return result;
    }

    boolean wait_for_shutdown_event() {
        return wait_for_shutdown_event(-1);
    }

    /**
     * Same pattern on the shutdown mask, but it logs at FINER and does not check
     * session.lastError.
     */
    boolean wait_for_shutdown_event(int timeout) {
        boolean result = true;
        if (connectionLog.isLoggable(FINER)) {
            if (timeout <= 0)
                connectionLog.finer("Waiting for the posting of the cid " + lclCid + " shutdown event.");
            else
                connectionLog.finer("Waiting up to " + timeout + " microseconds for the posting of the cid " +
                        lclCid + " shutdown event.");
        }

        if (!shut_event_posted) {
            UdpSession.select_wait_blk swb = session.new select_wait_blk();
            swb.shMask.SET(lclCid);

            synchronized (session.udpSelectWaitList) {
                session.udpSelectWaitList.offer(swb);
            }

            try {
                if (timeout <= 0)
                    swb.event.await();
                else
                    result = swb.event.await(timeout, MICROSECONDS);
            } catch (InterruptedException e) {
                result = false;
                connectionLog.warning("The cid " + lclCid + " shutdown event wait was aborted.");
            }
            session.udpSelectWaitList.remove(swb);
        } else {
            shut_event_posted = false;
        }

        if (connectionLog.isLoggable(FINER))
            if (result)
                connectionLog.finer("The cid " + lclCid + " shutdown event has been posted.");
            else
                connectionLog.finer("The cid " + lclCid + " shutdown event has not been posted.");

        return result;
    }

    /**
     * The flag is set first and cleared only if a waiter takes the event, so a post with nobody
     * waiting is kept for the next wait_for_recv_event. Iterating a clone lets waiters remove
     * their blocks from the list during the loop.
     */
    void post_recv_event() {
        recv_event_posted = true;
        for (UdpSession.select_wait_blk swb :
                (LinkedList<UdpSession.select_wait_blk>)session.udpSelectWaitList.clone()) {
            if (!swb.posted && swb.rdMask.ISSET(lclCid)) {
                if (connectionLog.isLoggable(FINEST))
                    connectionLog.finest("Posting the cid " + lclCid + " receive event.");
                // Marking the block posted keeps any further post from signalling it a second
                // time.
                swb.posted = true;
                recv_event_posted = false;
                swb.event.signal();
            }
        }
    }

    /**
     * Same as post_recv_event but for blocks with this cid's write bit; connect and send wait on
     * it.
     */
    void post_send_event() {
        send_event_posted = true;
        for (UdpSession.select_wait_blk swb :
                (LinkedList<UdpSession.select_wait_blk>)session.udpSelectWaitList.clone()) {
            if (!swb.posted && swb.wrMask.ISSET(lclCid)) {
                if (connectionLog.isLoggable(FINEST))
                    connectionLog.finest("Posting the cid " + lclCid + " send event.");
                swb.posted = true;
                send_event_posted = false;
                swb.event.signal();
            }
        }
    }

    /**
     * Same pattern for the shutdown mask.
     */
    void post_shutdown_event() {
        shut_event_posted = true;
        for (UdpSession.select_wait_blk swb :
                (LinkedList<UdpSession.select_wait_blk>)session.udpSelectWaitList.clone()) {
            if (!swb.posted && swb.shMask.ISSET(lclCid)) {
                if (connectionLog.isLoggable(FINER))
                    connectionLog.finer("Posting the cid " + lclCid + " shutdown event.");
                swb.posted = true;
                shut_event_posted = false;
                swb.event.signal();
            }
        }
    }

    /**
     * When destroyWhenClosed is true, the connection ends up releasing its queued datagrams and
     * going IDLE. In CONNECTING, CONNECTED and CLOSE_WAIT this is instead left to be done once the
     * send queue is empty.
     */
    private void shutdown(boolean destroyWhenClosed) throws UdpBaseException {
        if (connectionLog.isLoggable(FINEST))
            connectionLog.finest("Invoked internal UdpConnection 'shutdown(" + destroyWhenClosed + ")' method [state = " + state + "] for address: " + session.getAgentAddress());
        switch (state) {
            // After a shutdown is sent, CLOSING waits for the peer: its SHUTDOWN moves the
            // connection to CLOSED and its RESET releases the resources.
            case CONNECTING:
            case CONNECTED:
                send_shutdown();
                if (destroyWhenClosed) destroy_when_send_empty = true;
                setState(State.CLOSING);
                break;
            // A shutdown has already been sent, so only a destroy request has anything left to do.
            case CLOSING:
            case CLOSED:
                if (destroyWhenClosed) {
                    release_resources();
                    break;
                }
                break;
            // No peer exchange has started, so nothing is sent.
            case INITIALIZING:
            case LISTENING:
                if (destroyWhenClosed)
                    release_resources();
                else
                    setState(State.CLOSED);
                break;
            // The peer shut down first, so this shutdown completes the exchange and the connection
            // is CLOSED at once.
            case CLOSE_WAIT:
                send_shutdown();
                if (destroyWhenClosed) destroy_when_send_empty = true;
                setState(State.CLOSED);
                break;
            default:
                break;
        }
    }

    /**
     * Every queued datagram goes back to the pool, and this connection's share is subtracted from
     * the session-wide count before recv_queue_len is zeroed, which keeps the two counts in step.
     */
    void release_resources() {
        DatagramBuffer dgb;

        while ((dgb = recv_queue.poll()) != null)
            session.buffers.putback(dgb);
        session.decrement_recv_queue_count(recv_queue_len);
        recv_queue_len = 0;
        setState(State.IDLE);
    }

    /**
     * Only a connection in INITIALIZING starts a connect; in any other state it returns quietly.
     * The session must be past IDLE and no further than CONNECTED.
     */
    public void connect(byte remote) throws IOException, UdpBaseException {
        if ((lclCid < 0) || (lclCid >= session.connectionTable.length)) {
            throw new IOException("Invalid connection parameters.");
        }

        try {
            session.lock();
            if ((session.state == UdpSession.State.IDLE) || (session.state.ordinal() > UdpSession.State.CONNECTED.ordinal())) {
                throw new IOException("Session has not been established yet.");
            }

            if (state != State.INITIALIZING) {
                return;
            }

            rmtCid = remote;
            setState(State.CONNECTING);
            send_connect();
            // Set after the CONNECT is queued; process_cpkt_connect clears it to null, which is
            // how the loop tells a reply from other wake-ups.
            last_error = new InProgressException();

            while (true) {
                // Wait up to 35 seconds for the connect reply
                if (!wait_for_send_event(35000000)) {
                    shutdown(false);
                    throw new ConnectionAbortedException();
                }

                if (state == State.CONNECTED) {
                    return;
                }

                // CLOSING, CLOSE_WAIT and CLOSED all land here; for example, a peer SHUTDOWN
                // during connect leaves CLOSE_WAIT with a ConnectionRefusedException.
                if (state.ordinal() > State.CONNECTED.ordinal()) {
                    throw new ConnectionAbortedException();
                }

                // Reached when last_error has changed while the state is still at or below
                // CONNECTED. If it is still InProgressException, for example after a wakeup, the
                // loop waits again.
                if (!(last_error instanceof InProgressException)) {
                    setState(State.CLOSING);
                    return;
                }
            }
        } finally {
            session.unlock();
        }
    }

    public boolean isConnected() {
        boolean connected;

        try {
            session.lock();
            // Accepts the same states as isInternalConnected, but reads the state under the
            // session lock.
            connected = (state.ordinal() >= State.CONNECTED.ordinal()) && (state.ordinal() <= State.CLOSED.ordinal());
        } finally {
            session.unlock();
        }

        return connected;
    }

    /**
     * Copies up to amount bytes from the queued datagrams into buffer and returns how many were
     * copied. It blocks only while nothing has been copied. A return of 0 means end of data or a
     * state that cannot receive.
     */
    public int receive(ByteBuffer buffer, int amount) throws InterruptedException, IOException {
        Queue<DatagramBuffer> dgbList = null;
        DatagramBuffer dgb;
        int remaining;
        int len;
        boolean completePacket;

        try {
            session.lock();

            if ((session.state == UdpSession.State.IDLE) ||
                    ((session.state.ordinal() > UdpSession.State.CONNECTED.ordinal()) && (session.state != UdpSession.State.CLOSE_WAIT)))
                throw new ConnectionAbortedException();

            // CLOSING and CLOSED may still deliver queued data unless a destroy is pending; states
            // before CONNECTED return 0.
            switch (state) {
                case CONNECTED:
                case CLOSE_WAIT:
                    break;
                case CLOSING:
                case CLOSED:
                    if (destroy_when_send_empty) return 0;
                    break;
                default:
                    return 0;
            }

            interrupted = false;

            remaining = amount;
            while (remaining > 0) {
                if (interrupted) throw new InterruptedException();
                dgb = recv_queue.peek();

                if (dgb != null) {
                    completePacket = true;
                    len = ConnectionPacket.payloadLength(dgb);
                    // A datagram longer than what is still wanted is copied only in part and stays
                    // at the head of the queue. For example, with amount 100 and two queued
                    // 60-byte payloads, the first is copied whole and removed, then 40 bytes of
                    // the second are copied, and the method returns 100.
                    if (remaining < len) {
                        len = remaining;
                        completePacket = false;
                    }

                    ConnectionPacket.getPayload(dgb, buffer, len);
                    bytesPending -= len;
                    if (completePacket) {
                        if (dgbList == null) dgbList = new LinkedList<>();
                        recv_queue.remove();
                        recv_queue_len -= 1;
                        session.decrement_recv_queue_count();
                        dgbList.offer(dgb);
                    }

                    remaining -= len;
                } else if ((remaining == amount) && (state.ordinal() <= State.CLOSE_WAIT.ordinal())) {
                    if ((state.ordinal() >= State.CLOSE_WAIT.ordinal()) || (state == State.IDLE))
                        return 0;
                    if (!wait_for_recv_event()) throw new ConnectionAbortedException();
                } else break;
            }

            return amount - remaining;
        } finally {
            // Datagrams read in full go back to the pool together, while the lock is still held.
            if (dgbList != null) session.buffers.putback(dgbList);
            session.unlock();
        }
    }

    public int send(ByteBuffer buffer) throws IOException, InterruptedException {
        return send(buffer, null);
    }

    /**
     * Splits buffer's remaining bytes into DATA datagrams, taking only as many buffers per round
     * as the send queue has room for. The session lock is released while the payloads are copied,
     * and the method waits for a send event between rounds. It returns the number of bytes handed
     * to the session.
     */
    public int send(ByteBuffer buffer, AcknowledgeFeedback feedback) throws IOException, InterruptedException {
        interrupted = false;
        Queue<DatagramBuffer> dgbList = null;
        Queue<DatagramBuffer> localList = new LinkedList<>();
        DatagramBuffer dgb = null;
        int len;
        int remaining;
        int total = remaining = buffer.remaining();
        int sendNumber;
        int sendQueueSpace;
        int dgbAllocCount;
        int payload;
        boolean sessionLocked = false;

        try {
            session.lock();
            sessionLocked = true;
            payload = session.payloadSize;

            // Any state past CONNECTED is rejected here, and states before CONNECTED reach the
            // switch's default and return 0.
            if ((state == UdpConnection.State.IDLE) || (state.ordinal() > UdpConnection.State.CONNECTED.ordinal()))
                throw new ConnectionAbortedException();

            switch (state) {
                case CONNECTED:
                    break;
                case CLOSE_WAIT:
                    throw new ConnectionResetException();
                default:
                    return 0;
            }

            while (remaining > 0) {
                if (interrupted) throw new InterruptedException();
                if (state != UdpConnection.State.CONNECTED) throw new ConnectionAbortedException();

                sendQueueSpace = session.getMaxSendQueue() - session.sendCpktQueueCount;
                // This count uses the full payloadSize, while each datagram carries payloadSize −
                // 8 bytes, so bytes can be left for another round. With payloadSize 1024 and 2040
                // bytes left, 2 buffers are taken carrying 2032 bytes, which leaves 8.
                dgbAllocCount = remaining / session.payloadSize;
                if ((remaining % session.payloadSize) != 0) dgbAllocCount++;
                if (sendQueueSpace < dgbAllocCount) dgbAllocCount = sendQueueSpace;
                if (dgbAllocCount > 0)
                    dgbList = session.buffers.take(dgbAllocCount);
                else
                    dgbList = null;
                sessionLocked = false;
                session.unlock();

                while ((remaining > 0) && (dgbList != null) && ((dgb = dgbList.poll()) != null)) {
                    // 8 bytes of each datagram are taken by the packet header
                    len = Math.min(remaining, payload - 8);
                    ConnectionPacket.setPayload(dgb, buffer, len);
                    remaining -= len;
                    ConnectionPacket.type(dgb, com.talveno.mobilize.ddsclient.connection.udp.packets.PacketType.DATA.code());
                    ConnectionPacket.flags(dgb, (byte) 0);
                    ConnectionPacket.src_id(dgb, (byte) lclCid);
                    ConnectionPacket.tgt_id(dgb, (byte) rmtCid);
                    localList.offer(dgb);
                }

                // dgb is non-null here only when the copy loop ended because remaining reached
                // zero, so the acknowledgement is attached to the message's final datagram, with
                // total as the message size.
                if ((dgb != null) && (feedback != null) && (!interrupted)) {
                    sendNumber = feedback.getSendNumber();
                    dgb.setAcknowledgement(sendNumber, total, feedback);
                }

                session.lock();
                sessionLocked = true;
                // Buffers taken but not filled, once the data ran out, go back to the pool.
                if ((dgbList != null) && (dgbList.size() > 0))
                    session.buffers.putback(dgbList);

                session.dgb_enqueue(localList);
                if (remaining <= 0) break;
                // Waits for a post_send_event on this cid before the next round; a false result
                // aborts the send.
                if (!wait_for_send_event()) throw new ConnectionAbortedException();
            }
        } finally {
            // Datagrams still in localList when the method leaves go back to the pool, and each
            // one's length minus the 8 header bytes is added back to remaining, so they are not
            // counted as sent.
            if (localList.size() > 0) {
                while ((dgb = localList.poll()) != null) {
                    remaining += (dgb.length() - 8);
                    dgbList.offer(dgb);
                }
            }

            if (dgbList != null) session.buffers.putback(dgbList);
            if (sessionLocked) session.unlock();
        }

        return total - remaining;
    }

    /**
     * Posting both events releases a receive or send blocked in a wait; its loop then sees
     * interrupted and throws InterruptedException. A stray IllegalMonitorStateException from
     * unlock is ignored.
     */
    public void wakeup() {
        try {
            session.lock();
            interrupted = true;
            post_recv_event();
            post_send_event();
        } finally {
            try {
                session.unlock();
            } catch(IllegalMonitorStateException ignore) {}
        }
    }

    /**
     * While connecting this is InProgressException. It is null after a successful connect, and
     * holds the refused or reset exception after those packets.
     */
    public Exception get_error_status() {
        session.lock();
        Exception result = last_error;
        session.unlock();
        return result;
    }

    /**
     * Reports bytesPending only from CONNECTED through CLOSED; in any other state it returns 0.
     */
    public int getPending() {
        int result = 0;
        session.lock();

        switch (state) {
            case CONNECTED:
            case CLOSING:
            case CLOSE_WAIT:
            case CLOSED:
                result = bytesPending;
                break;
            default: break;
        }

        session.unlock();
        return result;
    }

    /**
     * Returns null outside CONNECTED, CLOSING, CLOSE_WAIT and CLOSED.
     */
    public ConnectionStatistics getStatistics() {
        ConnectionStatistics result = null;
        session.lock();

        switch (state) {
            case CONNECTED:
            case CLOSING:
            case CLOSE_WAIT:
            case CLOSED:
                result = new ConnectionStatistics(data_pkts_received, data_pkts_sent);
                break;
            default:
                break;
        }

        session.unlock();

        return result;
    }

    /**
     * IDLE, CLOSING and CLOSED throw ConnectionAbortedException, while INITIALIZING, LISTENING and
     * CONNECTING do nothing. The 2000 passed to the wait is in microseconds.
     */
    public void shutdown() throws IOException, UdpBaseException {
        if (connectionLog.isLoggable(FINEST))
            connectionLog.finest("Invoked public UdpConnection 'shutdown()' method [state = " + state + "] for address: " + session.getAgentAddress());

            try {
                session.lock();

                IOException except = null;
                if ((state == UdpConnection.State.IDLE) || ((state.ordinal() > UdpConnection.State.CONNECTED.ordinal()) && (state != UdpConnection.State.CLOSE_WAIT)))
                    except = new ConnectionAbortedException();
                else {
                    switch(state) {
                        case CONNECTED:
                            shutdown(false);
                            wait_for_shutdown_event(2000);
                            break;
                        case CLOSE_WAIT:
                            // A peer reset leaves its exception in last_error, and that exception
                            // is thrown instead of sending a shutdown.
                            if (last_error != null) {
                                except = last_error;
                                break;
                            }
                            shutdown(false);
                            wait_for_shutdown_event(2000);
                        default:	break;
                    }

                }
                if (except != null) throw except;
            } finally {
                try {
                    session.unlock();
                } catch (IllegalMonitorStateException ignore) {}
            }
    }

    /**
     * Past CONNECTED the queued data is simply released. Otherwise shutdown(true) either releases
     * at once or, after sending a SHUTDOWN, marks the connection to be destroyed once the send
     * queue is empty. A failure to send is ignored.
     */
    public void destroy() {
        if (connectionLog.isLoggable(FINEST))
            connectionLog.finest("Invoked public UdpConnection 'destroy()' method [state = " + state + "] for address: " + session.getAgentAddress());
        try {
            session.lock();

            if (state != State.IDLE) {
                if (state.ordinal() > State.CONNECTED.ordinal())
                    release_resources();
                else {
                    try {
                        shutdown(true);
                    } catch (UdpBaseException ignore) {}
                }
            }
        } finally {
            session.unlock();
        }
    }

    /**
     * Every connection on a session shares the session's channel, so they all report the same
     * local address.
     */
    public InetAddress getLocalInetAddress() {
        return session.channel.socket().getLocalAddress();
    }
}
