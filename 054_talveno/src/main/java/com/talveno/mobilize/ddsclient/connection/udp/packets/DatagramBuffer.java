package com.talveno.mobilize.ddsclient.connection.udp.packets;

import com.talveno.interactivetransfer.engine.udp.exceptions.InvalidPacketException;
import com.talveno.interactivetransfer.engine.udp.exceptions.PacketResentCountExceededException;
import com.talveno.interactivetransfer.engine.udp.exceptions.WouldBlockException;
import com.talveno.mobilize.ddsclient.connection.AcknowledgeFeedback;
import com.talveno.mobilize.ddsclient.connection.udp.MicrosecondTimer;
import com.talveno.mobilize.ddsclient.connection.udp.UdpSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

// TODO: A lot of these methods need to know the datagram size and bound
// check the packet indexes.
public class DatagramBuffer {

    /**
     * Big-endian by default, so multi-byte fields are in network byte order.
     */
    ByteBuffer buffer;

    Callback callback;
    public String owner;

    private static class Callback {
        private final int id;
        private final int amount;
        private final AcknowledgeFeedback callback;

        public Callback(int sendNumber, int totalBytes, AcknowledgeFeedback feedback) {
            this.id = sendNumber;
            this.amount = totalBytes;
            this.callback = feedback;
        }

        public void trigger() {
            callback.acknowledged(id, amount);
        }
    }

    /**
     * Counts successful writes of this buffer; write refuses once it exceeds 500.
     */
    int timeToLive;
    long sentReadAtTime; // time of most recently sent or read
    // packet.

    int bufferId;

    /**
     * Not synchronized, so ids are unique only if buffers are created from one thread.
     */
    static int nextBufferId = 0;

    boolean acked;

    public DatagramBuffer(UdpSession session) {
        // set the default size to 1480 byte so it can cover most packets
        buffer = ByteBuffer.allocateDirect(1480 + ConnectionPacket.HEADER_LEN);
        callback = null;
        bufferId = nextBufferId++;
    }

    /**
     * The type code goes in byte 0 and the position is left at the end, so write flips and sends
     * the whole minimum-size packet. NAK and PMTU get the larger size because their length varies.
     */
    public DatagramBuffer(UdpSession session, TransportType t) {
        int sz = t.minimumSize();
        // set the default size to 1480 byte so it can cover most packets
        if (t == TransportType.NAK || t == TransportType.PMTU)
            sz = 1480 + ConnectionPacket.HEADER_LEN;

        buffer = ByteBuffer.allocateDirect(sz);
        buffer.put(0, (byte) t.code());
        buffer.position(sz);
        callback = null;
        bufferId = nextBufferId++;
    }

    public void release() {
        buffer = null;
    }

    public int getCurrentPayloadSize() {
        return buffer.capacity();
    }

    /**
     * Firing the acknowledgement here means a buffer that is reused reports its bytes as
     * acknowledged exactly once, and then the callback is dropped.
     */
    public void reset() {
        buffer.clear();
        if (null != callback) {
            callback.trigger();
            callback = null;
        }
        timeToLive = 0;
        acked = false;
    }

    /**
     * Unlike reset, the limit and the callback are kept, so the same packet can be sent again with
     * a fresh resend count.
     */
    public void rewind() {
        timeToLive = 0;
        buffer.rewind();
    }

    public boolean isAcked() {
        return acked;
    }

    public void doAck(boolean b) {
        acked = b;
    }

    public int length() {
        return buffer.limit();
    }

    public boolean isEmpty() {
        return buffer.limit() == 0;
    }

    /**
     * Only a positive read flips and validates; a result of 0 leaves the buffer cleared and
     * unchecked.
     */
    public int read(DatagramChannel channel) throws IOException {
        buffer.clear();
        int result = channel.read(buffer);
        if (0 < result) {
            sentReadAtTime = MicrosecondTimer.getInstance().get();
            buffer.flip();
            checkPacket();
        }
        return result;
    }

    public int write(DatagramChannel channel) throws IOException {
        if (500 < timeToLive) {
            throw new PacketResentCountExceededException();
        }

        // A nonzero position means the packet was just filled, so it is flipped to send from 0 up
        // to the fill point. A rewound buffer at position 0 is sent as is.
        if (buffer.position() > 0) {
            buffer.flip();
        }

        int result = 0;
        try {
            // A zero-byte write of a transport packet is silently ignored and returns 0, so the
            // caller sees no send.
            if(0 == (result = channel.write(buffer))) {
                // If couldn't write it and it wasn't a transport level packet, then will
                // bubble up a WouldBlockException.
                if( !isTransportPacket())
                    throw new WouldBlockException();
            }
        } catch (IOException e) {
            // The explicit error message detection is only done here. Do not expect
            // to get this exception on the read side of things.
            if((null != e.getMessage()) && (e.getMessage().equals("No buffer space available"))) {
                // If couldn't write it and it wasn't a transport level packet, then will
                // bubble up a WouldBlockException.
                if( !isTransportPacket())
                    throw new WouldBlockException();
            } else {
                throw e;
            }
        }

        if (0 < result) {
            sentReadAtTime = MicrosecondTimer.getInstance().get();
            // Counted only on a real send, so a blocked or dropped write does not use up the
            // resend limit.
            timeToLive++;
        }
        return result;
    }

    public boolean isTransportPacket() {
        // Transport codes are 0x80 and above, so as a signed byte they are negative; connection
        // types are 0 to 4.
        return ( buffer.get(0) < 0 );   // Top bit set or not.
    }

    public boolean isConnectionPacket() {
        return ( buffer.get(0) >= 0 );  // Top bit set or not.
    }

    public TransportType transportType() throws InvalidPacketException {
        // Moves the position to 1 as a side effect.
        buffer.position(0);                      // Just make sure we start at the front
        short code = (short) (0x00ff & buffer.get()); // Treat type as an *unsigned* byte.
        return TransportType.code(code);
    }

    public PacketType packetType() {
        if( !isConnectionPacket())
            return null;
        return PacketType.code(ConnectionPacket.type(this));
    }

    int getUnsignedShort(int position) {
        // The mask turns the signed short into 0 to 65535, for example 0xFFFF becomes 65535 rather
        // than -1.
        return (0x0000ffff & buffer.getShort(position));
    }

    void putUnsignedShort(int position, int value) {
        buffer.putShort(position, (short) (0x0000ffff & value));
    }

    String getString(int start, int length) {
        byte[] holding = new byte[length];
        buffer.position(start);
        buffer.get(holding);
        return new String(holding);
    }

    /**
     * Reads to the buffer limit; without a zero byte the whole remainder becomes the string.
     * remLen ends as the count of bytes from the terminator on, so subtracting it gives the text
     * length.
     */
    String getNullTerminatedString(int start) {
        buffer.position(start);
        int remLen = buffer.remaining();
        byte[] holding = new byte[remLen];
        buffer.get(holding);
        for (int i = 0; i < holding.length; ++i, --remLen) {
            if (holding[i] == (byte) 0) {
                break;
            }
        }

        return new String(holding, 0, holding.length - remLen);
    }

    /**
     * Truncates to length characters and pads with zeros to fill the fixed-width field. If the
     * value exactly fills the field, no terminator is written.
     */
    void putString(int start, int length, String value) {
        int valueLength = value.length();
        if (valueLength > length) {
            valueLength = length;
        }

        byte[] str;
        try {
            str = value.substring(0, valueLength).getBytes("US-ASCII");
        } catch (UnsupportedEncodingException exc) {
            return;
        }

        buffer.position(start);
        buffer.put(str);

        if (value.length() < length) {
            // must null fill rest of field.
            byte[] filler = new byte[length - value.length()];
            Arrays.fill(filler, 0, filler.length, (byte) 0);
            buffer.put(filler);
        }
    }

    /**
     * Connection packets need a full header and a known type. Transport packets need a known code
     * and at least that type's minimum size.
     */
    private void checkPacket() throws IOException {
        if( isConnectionPacket() ) {
            // Check packet is sensibly formed.
            if( buffer.limit() < ConnectionPacket.HEADER_LEN ) {
                throw new InvalidPacketException("Buffer limit < " + ConnectionPacket.HEADER_LEN);
            }
            if( null == packetType()) {
                throw new InvalidPacketException("Unknown packet type: " + ConnectionPacket.type(this));
            }
            return;
        }

        // Check transport packet
        short b = (short) (0x00ff & buffer.get(0)); // Treat type as an *unsigned* byte.
        TransportType type = TransportType.code(b);
        if( null == type ) {
            throw new InvalidPacketException("Unknown transport type: " + b);
        }
        if( buffer.limit() < type.minimumSize()) {
            throw new InvalidPacketException("Limit " + buffer.limit() + " < " + type.minimumSize());
        }
    }

    /**
     * Sets the acknowledgement.
     *
     * @param sendNumber the timer's send number.
     * @param totalBytes the number of bytes reported on acknowledgement.
     * @param feedback the feedback interface to callback to.
     */
    public void setAcknowledgement(int sendNumber, int totalBytes, AcknowledgeFeedback feedback) {
        // Replaces any earlier callback without firing it.
        callback = new Callback(sendNumber, totalBytes, feedback);
    }

    public void trigger() {
        if (null != callback) {
            callback.trigger();
        }
    }

    /**
     * Gets the time the operation was sent or read at.
     *
     * @return the elapsed time for the operation since the MicrosecondTimer was
     * started in microseconds.
     */
    public long getReadAtTime() {
        return sentReadAtTime;
    }

    /**
     * Retrieves the buffer id
     *
     * @return the buffer id.
     */
    public int getBufferId() {
        return bufferId;
    }
}
