/*
 * Builds and parses the manifest activation element, which carries no payload beyond its handle.
 */
package com.talveno.interactivetransfer.engine.elements;

import com.talveno.mobilize.ddsclient.connection.Stream;

import java.nio.ByteBuffer;

public class ActivateManifest extends DataElement {
    
    static public void write(Stream stream, byte handle) throws Exception {
        new ActivateManifest(handle).write(stream);
    }
    
    ActivateManifest(byte handle, ByteBuffer data) { super(ElementType.ACTIVATE_MANIFEST, handle, data); }

    public ActivateManifest(byte handle) {
        super(ElementType.ACTIVATE_MANIFEST, handle);
        // Sets a zero-length payload because the two-argument super constructor leaves data null,
        // which write cannot send.
        data = ByteBuffer.allocate(0);
    }
}
