/*
 * Builds and parses the element that reports a finished file, carrying its size as decimal text
 * and, optionally, a sequence number after a space.
 */
package com.talveno.interactivetransfer.engine.elements;

import com.talveno.mobilize.ddsclient.connection.Stream;

import java.nio.ByteBuffer;

public class FileComplete extends DataElement {
    static public void write(Stream stream, byte handle, int size) throws Exception {
        new FileComplete(handle, size).write(stream);
    }

    static public void write(Stream stream, byte handle, int sequence, long size) throws Exception {
        new FileComplete(handle, sequence, size).write(stream);
    }
    
    /**
     * Parse constructor that ElementType.factory uses for received elements.
     */
    FileComplete(byte handle, ByteBuffer data) { super(ElementType.FILE_COMPLETE, handle, data); }
    public FileComplete(byte handle, int size) {
        super(ElementType.FILE_COMPLETE, handle);
        setAmountSent(size);
    }

    public FileComplete(byte handle, int sequence, long size) {
        super(ElementType.FILE_COMPLETE, handle);
        setSequenceAndAmountSent(sequence, size);
    }

    /**
     * The payload is "size" or "size sequence". The size is parsed as a long, as
     * setSequenceAndAmountSent writes it.
     */
    public long getAmountSent() {
        String str = getStringData();
        if (-1 == str.indexOf(' '))
            return Long.parseLong(str);
        else
            return Long.parseLong(str.split(" ")[0]);
    }
    
    /**
     * Returns -1 when only the size was sent, and "1024 7" gives 7. Unlike Abort, the sequence
     * here comes after the size.
     */
    public int getSequence() {
        String str = getStringData();
        if (-1 == str.indexOf(' '))
            return -1;
        else
            return Integer.parseInt(str.split(" ")[1]);
    }
    
    /**
     * Writes only the size, so getSequence on this element returns -1.
     */
    public void setAmountSent(int size) {
        setStringData(Integer.toString(size));
    }

    public void setSequenceAndAmountSent(int sequence, long size) {
        // Example: sequence 7 and size 1024 give the payload "1024 7" plus a zero byte.
        setStringData(Long.toString(size) + " " +  Integer.toString(sequence));
    }
}
