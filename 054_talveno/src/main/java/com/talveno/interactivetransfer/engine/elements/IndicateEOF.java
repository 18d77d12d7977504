package com.talveno.interactivetransfer.engine.elements;

import com.talveno.mobilize.ddsclient.connection.Stream;

import java.nio.ByteBuffer;

/**
 * This class is used to send the END_OF_FILE message to the appliance
 */
public class IndicateEOF extends DataElement {

	/**
	 * Send an IND_EOF message on the stream
	 * 
	 * @param stream The Stream over which to send the IND_EOF message
	 * @param handle The handle specified by the appliance
	 * @throws Exception
	 */
    public static void write(Stream stream, byte handle) throws Exception {
    	// Each call builds a new element, so nothing is shared between sends.
    	new IndicateEOF(handle).write(stream);
    }
	
	/**
	 * Package-private; keeps the payload it is given instead of the empty one set by the public
	 * constructor.
	 */
	IndicateEOF(byte handle, ByteBuffer data) {
		super(ElementType.IND_EOF, handle, data);
	}

	/** Construct an IND_EOF message to send to the appliance
	 * 
	 * @param handle The handle specified by the appliance
	 */
	public IndicateEOF(byte handle) {
		super(ElementType.IND_EOF, handle);
		
		// the message carries an empty payload
		data = ByteBuffer.allocate(0);
	}

}
