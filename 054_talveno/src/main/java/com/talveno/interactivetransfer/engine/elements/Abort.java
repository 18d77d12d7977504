/*
 * Carries an abort notice whose text payload is either a reason alone or a sequence number, a
 * space, then the reason.
 */
package com.talveno.interactivetransfer.engine.elements;

import com.talveno.mobilize.ddsclient.connection.Stream;

import java.nio.ByteBuffer;

public class Abort extends DataElement {
    static public void write(Stream stream, byte handle, String reason) throws Exception {
        new Abort(handle, reason).write(stream);
    }
    
    Abort(byte handle, ByteBuffer data) { super(ElementType.ABORT, handle, data); }
    public Abort(byte handle, String reason) {
        super(ElementType.ABORT, handle);
        setStringData(reason);
    }

    /**
     * Example: "12 disk full" gives 12, and text with no space gives -1. A non-numeric first word
     * throws NumberFormatException.
     */
    public int getSequence() {
        String str = getStringData();
        if (-1 == str.indexOf(' '))
            return -1;
        return Integer.parseInt(str.split(" ")[0]);
    }
    
    public String getReason() {
        String str = getStringData();
        // Returns everything after the first space, so "12 disk full" gives "disk full". With no
        // space the whole text is returned.
        int index = str.indexOf(' ');
        if (-1 == index)
            return str;
        return str.substring(index+1);
    }

    public String getString() {
        return getStringData();
    }
}
