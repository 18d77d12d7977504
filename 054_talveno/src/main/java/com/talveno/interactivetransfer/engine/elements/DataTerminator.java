/*
 * Marks the end of a data run by sending the number of bytes sent as decimal text.
 */
package com.talveno.interactivetransfer.engine.elements;

import com.talveno.mobilize.ddsclient.connection.Stream;

import java.nio.ByteBuffer;

public class DataTerminator extends DataElement {
    static public void write(Stream stream, byte handle, long bytesSent) throws Exception {
        new DataTerminator(handle, bytesSent).write(stream);
    }
    
    DataTerminator(byte handle, ByteBuffer data) { super(ElementType.DATA_TERMINATOR, handle, data); }
    public DataTerminator(byte handle, long bytesSent) {
        super(ElementType.DATA_TERMINATOR, handle);
        setAmountSent(bytesSent);
    }
    
    public long getAmountSent() {
        return Long.parseLong(getStringData());
    }
     
    public void setAmountSent(long size) {
        // Example: 1048576 becomes seven digits plus a zero byte. getAmountSent parses it back and
        // throws NumberFormatException if the text is not a long.
        setStringData(Long.toString(size));
    }
}
