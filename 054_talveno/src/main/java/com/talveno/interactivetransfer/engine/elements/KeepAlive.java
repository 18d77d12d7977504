package com.talveno.interactivetransfer.engine.elements;

import com.talveno.mobilize.ddsclient.connection.Stream;

import java.nio.ByteBuffer;

/**
 * This class is used to format & provide the KEEP_ALIVE protocol message
 */
public class KeepAlive extends DataElement {

	/**
	 * Send a KEEP_ALIVE message on the stream
	 * 
	 * @param stream The Stream over which to send the KEEP_ALIVE message
	 * @param handle The handle specified by the appliance
	 * @throws Exception
	 */
    public static void write(Stream stream, byte handle) throws Exception {
    	// Each call builds a new element, so nothing is shared between sends.
    	new KeepAlive(handle).write(stream);
    }
	
	KeepAlive(byte handle, ByteBuffer data) {
		super(ElementType.KEEP_ALIVE, handle, data);
	}

	/** Construct a KEEP_ALIVE message to send to the appliance
	 * 
	 * @param handle The handle specified by the appliance
	 */
	public KeepAlive(byte handle) {
		// Unlike IndicateEOF, this assigns no payload, so data is whatever DataElement leaves.
		super(ElementType.KEEP_ALIVE, handle);
	}

}
