/*
 * Builds and parses the acknowledgement of an abort, an element with an empty payload.
 */
package com.talveno.interactivetransfer.engine.elements;

import com.talveno.mobilize.ddsclient.connection.Stream;

import java.nio.ByteBuffer;

public class AckAbort extends DataElement {

    static public void write(Stream stream, byte handle) throws Exception {
        new AckAbort(handle).write(stream);
    }

    AckAbort(byte handle, ByteBuffer data) {
        super(ElementType.ACKABORT, handle, data);
    }

    public AckAbort(byte handle) {
        super(ElementType.ACKABORT, handle);
        // Uses an empty buffer rather than null, so write can send a zero-length header.
        data = ByteBuffer.allocate(0);
    }

}
