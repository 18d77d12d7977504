/*
 * Maps each protocol element kind to its one-byte wire code. getType turns a received code into a
 * constant, and factory turns a constant plus handle and payload into the matching DataElement
 * subclass; DataElement.read uses both in that order.
 */
package com.talveno.interactivetransfer.engine.elements;

import java.nio.ByteBuffer;

public enum ElementType {
    ACTIVATE_MANIFEST(1),
    DATA(2),
    DATA_TERMINATOR(3),
    ABORT(4),
    PURGE(5),
    SETLOC(6),
    ATTRIBUTES(7),
    COMMAND(8),
    MESSAGE(9),
    RESPONSE(10),
    STATS(11),
    PROTOCOL(12),
    RSYNC_DATA(13),  
    FILE_INFO(14),
    STREAM_ACTIVATE(15),
    FILE_COMPLETE(16),
    STREAM_DONE(17),
    STREAM_SEND (18),
    STREAM_SKIP (19),
    STREAM_SKIPERROR (20),
    STREAM_DELETED (21),
    STREAM_RSYNC_CHKSUMS (22),
    STREAM_RSYNC_INFO (23),
    STREAM_RSYNC_ERROR (24),
    ACKABORT (25),
    COMPRESSED_DATA(26),
    COMPRESSED_RSYNC_DATA (27),
    STREAM_ABANDON (28),
    COMPRESSED_ATTRIBUTES (29),
    RESTORE_DATA_COMPLETE (30),
    KEEP_ALIVE (31),
    MANIFEST_INFO(32),
    MANIFEST_RESP(33),
    MANIFEST_TERMINATOR(34),
    TNLCHN_INPUT_SHUTDN(40),
    TNLCHN_OUTPUT_SHUTDN(41),
    /**
     * Codes above 127 wrap when stored as a byte (0xf1 becomes -15 and 0xff becomes -1), which
     * matches the signed byte read from the header.
     */
    IND_EOF(0xf1),
    IND_ERROR(0xff);
    
    private byte type;
    
    /**
     * Scans every constant in turn. An unknown code throws InvalidDataElement with its signed
     * value, for example [-2] for 0xFE.
     */
    public static ElementType getType(byte type) throws InvalidDataElement {
        for (ElementType e : ElementType.values()) {
            if (e.type == type)
                return e;
        }
        
        throw new InvalidDataElement("Invalid data element received from agent ["+type+"]");
    }

    /**
     * Only thirteen kinds have element classes. Any other constant, though it is a valid code,
     * throws InvalidDataElement, so reading such an element fails.
     */
    static DataElement factory(ElementType type, byte handle, ByteBuffer data) throws InvalidDataElement {
        switch (type) {
        case ABORT: return new Abort(handle, data);
        case ACKABORT: return new AckAbort(handle, data);
        case DATA: return new StreamData(handle, data);
        case DATA_TERMINATOR: return new DataTerminator(handle, data);
        case ACTIVATE_MANIFEST: return new ActivateManifest(handle, data);
        case KEEP_ALIVE: return new KeepAlive(handle, data);
        case MANIFEST_INFO: return new ManifestInfo(handle, data);
        case MANIFEST_RESP: return new ManifestResponse(handle, data);
        case MANIFEST_TERMINATOR: return new ManifestTerminator(handle, data);
        case STREAM_ACTIVATE: return new StreamActivate(handle, data);
        case FILE_COMPLETE: return new FileComplete(handle, data);
        case STREAM_SEND: return new StreamSend(handle, data);
        case SETLOC: return new SetLocation(handle, data);
        default: throw new InvalidDataElement(type);
        }
    }
    
    public byte getTypeCode() {
        return type;
    }
    
    /**
     * Keeps only the low eight bits of code.
     */
    ElementType(int code) {
        type = (byte)code;
    }
}
