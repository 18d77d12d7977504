package com.talveno.jsf.services.protocoltunnel;

import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.DataTransmission;
import com.talveno.jsf.services.event.events.PrivateError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Accepted Connection
 *
 * Handle the accepted connection.
 *
 * The calling thread should check the number of bytes requested as well as the number of bytes received prior to continuing, this is
 * a stream.
 */
public class AcceptedConnection {
    /**
     * 256 KiB direct receive buffer per connection.
     */
    public static final int DEFAULT_BUFFER_SIZE = 256 * 1024;
    private SocketChannel socketChannel;
    private Selector readSelector, writeSelector;
    private SelectionKey readSelectionKey, writeSelectionKey;
    private ByteBuffer receiveBuffer;
    private InetAddress remoteAddress;
    private int localport;
    private int remoteport;
    private InputStream inputStreamHelper;
    private OutputStream outputStreamHelper;
    /**
     * Leaves every field null; calling any I/O method on an instance built this way throws
     * NullPointerException.
     */
    public AcceptedConnection() throws IOException {
    }
    public AcceptedConnection(SocketChannel socketChannel) throws IOException {
        this.socketChannel = socketChannel;
        // Default Read Buffer
        this.receiveBuffer = ByteBuffer.allocateDirect(DEFAULT_BUFFER_SIZE);
        // Connection endpoint information
        this.localport = socketChannel.socket().getLocalPort();
        this.remoteport = socketChannel.socket().getPort();
        this.remoteAddress = socketChannel.socket().getInetAddress();
        int socksize = 0;
        Socket socket = socketChannel.socket();
        // Grow the socket buffers until the OS stops accepting a larger size
        socksize = socket.getReceiveBufferSize();
        // Doubles until the OS reports a different size or 16 MiB is reached, e.g. 64 KiB to 128
        // KiB to 256 KiB and so on; the last size attempted stays set even if the OS clamped it.
        while (socksize < 16777216) {
            socksize = socksize * 2;
            socket.setReceiveBufferSize(socksize);
            if (socksize != socket.getReceiveBufferSize()) break;
        }
        socksize = socket.getSendBufferSize();
        while (socksize < 16777216) {
            socksize = socksize * 2;
            socket.setSendBufferSize(socksize);
            if (socksize != socket.getSendBufferSize()) break;
        }
        // Socket Non-blocking Mode
        try {
            // If this fails the event is published and construction continues, but the register
            // calls below then throw IllegalBlockingModeException.
            this.socketChannel.configureBlocking (false);
        } catch (IOException e) {
            EventService.publishEvent(PrivateError.class, "Cannot set blocking mode", this, this.socketChannel, e);
        }
        // Selectors
        readSelector = Selector.open();
        writeSelector = Selector.open();
        readSelectionKey = socketChannel.register(readSelector, SelectionKey.OP_READ);
        writeSelectionKey = socketChannel.register(writeSelector, SelectionKey.OP_WRITE);
        // Ready to read
        receiveBuffer.flip();
    }
    /**
     * Keys are cancelled before their selectors close; close errors are ignored so the channel is
     * still closed.
     */
    public void close() {
        if (readSelectionKey != null) {
            readSelectionKey.cancel();
        }
        if (writeSelectionKey != null) {
            writeSelectionKey.cancel();
        }
        if (readSelector != null) {
            try {
                readSelector.close();
            } catch (IOException e) {}
        }
        if (writeSelector != null) {
            try {
                writeSelector.close();
            } catch (IOException e) {}
        }
        try {
            socketChannel.close();
        } catch (IOException e) {}
    }
    /**
     * Get input stream
     * @return input stream
     */
    public InputStream getInputStream() {
        if (inputStreamHelper == null) {
            // Stream view over this connection; mark() records up to limit bytes and reset()
            // replays them before reading live data.
            inputStreamHelper = new InputStream() {
                private byte[] markedRead;
                private int markPosition;
                private boolean marking;
                public int available() {
                    int available = 0;
                    // Replayed bytes count only after reset(), once marking is false.
                    if ((!marking) && (markedRead != null) && (markPosition < markedRead.length)) {
                        available = available + (markedRead.length-markPosition);
                    }
                    available = available + AcceptedConnection.this.available();
                    return available;
                }
                public int read() throws IOException {
                    if (marking) {
                        int b = AcceptedConnection.this.read();
                        // Bytes beyond the mark limit are still returned but are not recorded for
                        // replay.
                        if ((b != -1) && (markPosition < markedRead.length)) {
                            markedRead[markPosition++] = (byte)b;
                        }
                        return b;
                    } else {
                        if (markedRead != null) {
                            if (markPosition < markedRead.length) {
                                // reset() trims the mark array to the bytes actually recorded.
                                return markedRead[markPosition++] & 0xFF;
                            } else {
                                // Replay exhausted, so drop the array and fall through to live
                                // reads.
                                markedRead = null;
                                markPosition = 0;
                            }
                        }
                    }
                    return AcceptedConnection.this.read();
                }
                public void mark(int limit) {
                    markedRead = new byte[limit];
                    markPosition = 0;
                    marking = true;
                }
                public void reset() {
                    if (marking) {
                        markedRead = Arrays.copyOf(markedRead, markPosition);
                    }
                    markPosition = 0;
                    marking = false;
                }
            };
        }
        return inputStreamHelper;
    }
    /**
     * get output stream
     * @return output stream
     */
    public OutputStream getOutputStream() {
        if (outputStreamHelper == null) {
            outputStreamHelper = new OutputStream() {
                public void write(int b) throws IOException {
                    AcceptedConnection.this.write(b);
                }
                public void write(byte[] buffer, int offset, int length) throws IOException {
                    AcceptedConnection.this.write(buffer, offset, length);
                }
            };
        }
        return outputStreamHelper;
    }
    public ByteBuffer getBuffer() {
        return receiveBuffer;
    }
    public void setBuffer(ByteBuffer buffer) {
        this.receiveBuffer = buffer;
    }
    /**
     * Wait for read data to be ready
     * @throws java.nio.channels.ClosedChannelException when a channel is closed
     */
    private void waitForReadReady() throws ClosedChannelException {
        try {
            readSelector.select();
            Iterator<SelectionKey> iterator = readSelector.selectedKeys().iterator();
            while (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        } catch (IOException e) {
            //do nothing
        }
    }

    /**
     * Returns -1 when waiting fails, otherwise the socket read count, which can be 0, with the
     * buffer flipped back to read mode.
     */
    protected int readMore() throws IOException {
        try {
            waitForReadReady();
        } catch (Throwable e) {
            return -1;
        }
        if (receiveBuffer.remaining() > 0) {
            // compact() moves the unread bytes to the front and switches to fill mode so the read
            // appends after them.
            receiveBuffer.compact();   // Preserve the bytes not yet read
        } else {
            receiveBuffer.clear();     // If we have read everything it is ok to clear
        }
        int bytesRead = socketChannel.read(receiveBuffer);
        receiveBuffer.flip();
        return bytesRead;
    }

    /**
     * Return the number of bytes immediately available.
     * @return bytes readable without blocking
     */
    public int available() {
        // Buffered bytes are reported first without touching the socket.
        if (receiveBuffer.hasRemaining()) {
            return receiveBuffer.remaining();
        }
        int avail = 0;
        try {
            avail = readSelector.selectNow();
            // loop through the selected keys and remove them ready for the next select
            Iterator<SelectionKey> iterator = readSelector.selectedKeys().iterator();
            while (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
            if (avail != 0) {
               // Returns bytes actually read, not the ready key count; a read of -1 at end of
               // stream is returned as-is.
               avail = readMore();
            }
        } catch (IOException ignored) { }
        return avail;
    }
    /**
     * Peek at the byte with out advancing the buffer.
     * @return the next byte
     * @throws java.io.IOException
     */
    public int peek() throws IOException {
        // End of stream is reported as -1 before any byte is read.
        if (ensureReadCapacity(1) == -1) {
            return -1;
        }
        int position = receiveBuffer.position();
        int peek = -1;
        // The absolute get keeps the position unchanged; the signed byte is widened, so 0xFF peeks
        // as -1.
        peek =  receiveBuffer.get(position);
        return peek;
    }
    /**
     * Provide a view of the buffer for the requested number of bytes with out copying the bytes, then advance the buffer past them.
     * If the requested number of bytes are not available it will block.
     * @param length requested buffer size
     * @return view of the bytes, at most a full buffer, or null at end of stream
     * @throws java.io.IOException socket low level exceptions
     */
    public ByteBuffer slice(int length) throws IOException {
        length = Math.min(length, receiveBuffer.capacity());
        if (ensureReadCapacity(length) == -1) {
            return null;
        }
        // The view shares storage with the receive buffer, so later compact() or read calls
        // overwrite its contents.
        ByteBuffer slice = receiveBuffer.slice();
        slice.limit(length);
        // Moving the position past the bytes marks them as consumed.
        receiveBuffer.position(receiveBuffer.position()+length);
        return slice;
    }
    /**
     * Provide a view of the buffer for the requested number of bytes with out copying the bytes or advancing the buffer.
     * If the requested number of bytes are not available it will block.
     * @param length requested buffer size
     * @return view of the bytes, at most a full buffer, or null at end of stream
     * @throws java.io.IOException socket low level exceptions
     */
    public ByteBuffer peek(int length) throws IOException {
        length = Math.min(length, receiveBuffer.capacity());
        if (ensureReadCapacity(length) == -1) {
            return null;
        }
        // The same sharing rule applies as in slice(length), but the position does not move.
        ByteBuffer slice = receiveBuffer.slice();
        slice.limit(length);
        return slice;
    }
    /**
     * Blocks until at least length bytes are buffered; callers ask for no more than the buffer
     * capacity.
     */
    protected int ensureReadCapacity(int length) throws IOException {
        while (receiveBuffer.remaining() < length) {
            receiveBuffer.compact();   // Preserve the bytes not yet read
            try {
                waitForReadReady();
            } catch (ClosedChannelException e) {
                receiveBuffer.flip();
                return -1;
            }
            // A read of 0 bytes simply loops and waits again.
            int bytesRead = socketChannel.read(receiveBuffer);
            if (bytesRead == -1) {
                receiveBuffer.flip();
                return -1;
            }
            // Flip back to read mode after every read, including the -1 case above.
            receiveBuffer.flip();
        }
        return receiveBuffer.remaining();
    }
    /**
     * Read a byte returning the value.  This call blocks until a byte is available.
     * @return the byte read
     * @throws java.io.IOException socket low level exceptions
     */
    public int read() throws IOException {
        while (receiveBuffer.remaining() == 0) {
            // End of stream is reported as -1, as in InputStream.read().
            if (readMore() == -1) {
                return -1;
            }
        }
        // Unsigned byte value, 0 to 255, the same range as InputStream.read().
        return receiveBuffer.get() & 0xFF;
    }
    /**
     * Read at least one byte returning the number of bytes actually read.  This call blocks until a byte is available.
     * @param dst buffer to fill
     * @return the number of byte read
     * @throws java.io.IOException socket low level exceptions
     */
    public int read(byte[] dst) throws IOException {
        return read(dst, 0, dst.length);
    }
    /**
     * Read at least one byte returning the number of bytes actually read.  This call blocks until a byte is available.
     * @param dst buffer to fill
     * @param offset start position in dst
     * @param length number of bytes to read
     * @return the number of byte read
     * @throws java.io.IOException
     */
    public int read(byte[] dst, int offset, int length) throws IOException {
        if (receiveBuffer.remaining() == 0) {
            readMore();
        }
        // Blocks until all length bytes, at most a full buffer, are present, so despite "at least
        // one" this fills exactly that many bytes, returns -1 at end of stream, or throws.
        length = Math.min(length, receiveBuffer.capacity());
        if (ensureReadCapacity(length) == -1) {   // Make sure we have the requested capacity
            return -1;
        }
        int start = receiveBuffer.position();
        receiveBuffer.get(dst, offset, length);
        return receiveBuffer.position() - start;
    }
    public String readLine() throws IOException {
        // Lines of 4096 bytes or more without a newline are rejected with a null return.
        final int MAX_LINE_SIZE = 4096;
        String response;
        if (receiveBuffer.hasRemaining()) {
            // mark() allows rewinding when no newline is found in the copied bytes.
            receiveBuffer.mark();
            int remaining = receiveBuffer.remaining();
            byte[] holding = new byte[Math.min(remaining, MAX_LINE_SIZE)];
            receiveBuffer.get(holding);
            for (int index=0; index < holding.length; index++) {
                if (holding[index] == (byte)'\n') {
                    receiveBuffer.reset();
                    // Consumes through the newline; trim() also strips a preceding carriage return
                    // and surrounding spaces.
                    receiveBuffer.position(receiveBuffer.position() + index + 1);
                    response = new String(holding, 0, index);
                    return response.trim();
                }
            }
            if (holding.length == MAX_LINE_SIZE) {
                EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.RECEIVE, 0, holding.length, "readLine() FAILURE: Maximum Line Size Exceeded !!!");
                return null;
            }
            // No newline yet: rewind so readMore() compacts and keeps the partial line.
            receiveBuffer.reset();
        }
        int bytesRead = readMore();
        if (bytesRead == -1) {
            EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.RECEIVE, 0, bytesRead, "readLine() FAILURE: readMoreNoClear() method returns -1 !!!");
            return null;
        }
        // Recursion depth grows by one per socket read until a newline or the size limit is found.
        return readLine();
    }
    /**
     * Write a single byte returning the number of bytes written.  This call blocks until the byte is written.
     * @param b byte to write
     * @return the number of byte written
     * @throws java.io.IOException socket low level exceptions
     */
    public int write(int b) throws IOException {
        return write(new byte[]{(byte)b});
    }
    /**
     * Write one to many byte(s) returning the number actually written.  This call blocks until all the bytes are written.
     * @param b bytes to write
     * @return the number of byte written
     * @throws java.io.IOException socket low level exceptions
     */
    public int write(byte[] b) throws IOException {
        return write(b, 0, b.length);
    }
    /**
     * Write one to many byte(s) returning the number actually written.  This call blocks until all the bytes are written.
     * @param b bytes to write
     * @param offset start position in b
     * @param length number of bytes to write
     * @return the number of byte written
     * @throws java.io.IOException socket low level exceptions
     */
    public int write(byte[] b, int offset, int length) throws IOException {
        // Wraps the caller's array without copying; the bytes must not change until this returns.
        ByteBuffer buffer = ByteBuffer.wrap(b, offset, length);
        int written = 0;

        while (buffer.hasRemaining()) {
            // Blocks until the socket is writable, so the non-blocking write makes progress
            // instead of spinning.
            writeSelector.select();
            written += socketChannel.write(buffer);
            // loop through the selected keys and remove them ready for the next select
            Iterator<SelectionKey> iterator = writeSelector.selectedKeys().iterator();
            while (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }
        return written;
    }
    /**
     * Gather write
     * @param gather buffers to write
     * @return the number of byte written
     * @throws java.io.IOException socket low level exceptions
     */
    public long write(ByteBuffer[] gather) throws IOException {
        // First a single gathering write, then each buffer with bytes left is drained in order.
        writeSelector.select();
        long written = socketChannel.write(gather);
        // loop through the selected keys and remove them ready for the next select
        Iterator<SelectionKey> iterator = writeSelector.selectedKeys().iterator();
        while (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
        for (ByteBuffer buffer : gather) {
            while (buffer.hasRemaining()) {
                writeSelector.select();
                written += socketChannel.write(buffer);
                // loop through the selected keys and remove them ready for the next select
                iterator = writeSelector.selectedKeys().iterator();
                while (iterator.hasNext()) {
                    iterator.next();
                    iterator.remove();
                }
            }
        }
        return written;
    }
    public String toString() {
        StringBuffer b = new StringBuffer("AcceptedConnection from ");
        // getCanonicalHostName() can make a reverse DNS lookup, so toString may block.
        b.append(remoteAddress.getCanonicalHostName());
        b.append(":");
        b.append(remoteport);
        b.append(" => ");
        b.append(localport);
        return (b.toString());
    }
}
