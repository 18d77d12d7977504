/*
 * Frames protocol elements on a Stream as a four-byte header (type code, handle, big-endian
 * two-byte length) followed by the payload. read fills the header and payload, then hands them to
 * ElementType.factory for the matching subclass. expect wraps read, dropping keep-alives and
 * checking the type. Subclasses build payloads with setStringData and send them through write,
 * which prepends the header.
 */
package com.talveno.interactivetransfer.engine.elements;

import com.talveno.interactivetransfer.engine.exceptions.TransferException;
import com.talveno.mobilize.ddsclient.connection.AcknowledgeFeedback;
import com.talveno.mobilize.ddsclient.connection.Stream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;

public class DataElement {
    protected ElementType type;
    protected byte handle;
    protected ByteBuffer data;
    
    public static DataElement read(Stream stream) throws IOException, InterruptedException, TransferException {
        // Header: type (1 byte), handle (1 byte), data length (2 bytes)
        byte[] header = new byte[4];
        ByteBuffer headerData = ByteBuffer.wrap(header);

        // Loops until the header is full, asking each time only for the bytes still missing.
        do {
            headerData.put(stream.get(headerData.remaining()));
        } while (headerData.hasRemaining());
        headerData.flip();
        
        ElementType type = ElementType.getType(headerData.get());
        byte handle = headerData.get();
        // The mask reads the length as unsigned, so a header value of 0xFFFF gives 65535 rather
        // than -1.
        int dataLen = headerData.getShort() & 0xffff;
        ByteBuffer data = ByteBuffer.wrap(new byte[dataLen]);
        
        if (dataLen > 0) {
            do {
                data.put(stream.get(data.remaining()));
            } while (data.hasRemaining());
        }

        // Flips the buffer so the subclass sees the payload from position 0 up to its length.
        data.flip();

        DataElement element = ElementType.factory(type, handle, data);
        if (stream.getLogger().isLoggable(Level.FINEST))
            stream.getLogger().finest("Read "+element);

        return element;
    }

    public static DataElement expect(Stream stream, ElementType expected) throws IOException, InterruptedException, TransferException {
        DataElement element;
        
        // Skip any keep alives
        while (true) {
            // Any number of KEEP_ALIVE elements are consumed and discarded. The first other
            // element must match expected, or UnexpectedResponseException is thrown.
            element = read(stream);
            if (!element.getType().equals(ElementType.KEEP_ALIVE))
                break;
        }
        
        if (!element.getType().equals(expected))
            throw new Stream.UnexpectedResponseException(element.getType().toString(), expected.toString());
        
        return element;
    }
    
    protected DataElement(ElementType type, byte handle, ByteBuffer data) {
        this.type = type;
        this.handle = handle;
        this.data = data;
    }

    /**
     * Leaves data null, so subclasses that use this constructor must set a payload before write or
     * toString.
     */
    protected DataElement(ElementType type, byte handle) {
        this.type = type;
        this.handle = handle;
        this.data = null;
    }
    
    public ElementType getType() {
        return type;
    }
    
    public int getHandle() {
        // The cast sign-extends, so a handle byte of 0xF0 returns -16.
        return (int)handle;
    }
    
    protected void setStringData(String str) {
        // Encodes with the platform default charset and appends a zero byte. The position is left
        // at the end, and write later flips it.
        byte[] strBuffer = str.getBytes();
        data = ByteBuffer.allocate(strBuffer.length+1);
        data.put(strBuffer);
        data.put((byte)0);
    }
    
    protected String getStringData() {
        // Reads the whole backing array, ignoring position and limit, and stops at the first zero
        // byte, so "42" stored by setStringData comes back as "42".
        byte[] buffer = data.array();
        for (int i = 0; i < buffer.length; i++)
            if (buffer[i] == 0)
                return new String(buffer, 0, i);
        
        return new String(buffer);
    }

    public void write(Stream stream) throws Exception {
        write(stream, null);
    }
    
    public void write(Stream stream, AcknowledgeFeedback feedback) throws Exception {
        // The data is already set, or could be empty, so assume ready to read
        // If position is 0, it will be difficult to distinguish between all-empty
        // buffer and position 0...
        if (data.position() > 0)
            data.flip();

        // Example: a payload set from "42" has position 3, and the flip makes its limit 3, so 7
        // bytes go out with length 3. A payload from read is already at position 0 and is used as
        // is. Sending moves data to its limit, so a repeated write flips back to the same bytes.
        ByteBuffer channel = ByteBuffer.allocate(4+data.remaining());
        channel.put(type.getTypeCode());
        channel.put(handle);
        channel.putShort((short)data.limit());
        channel.put(data);
        channel.flip();
        
        if (stream.getLogger().isLoggable(Level.FINE))
            stream.getLogger().fine("Writing "+this.toString());
        stream.put(channel, feedback);
        if (stream.getLogger().isLoggable(Level.FINE))
            stream.getLogger().fine("Wrote "+this.toString());
    }
    
    @Override
    public String toString() {
        return "Data Element [type=" + type + " handle=" + handle + " length=" + data.limit() + "]";
    }
}
