package com.talveno.interactivetransfer.engine.elements;

import com.talveno.mobilize.ddsclient.connection.Stream;

import java.nio.ByteBuffer;

/**
 * Set the initial location for a file stream.
 * 
 * 
 */
public class SetLocation extends DataElement {


	/**
	 * Write a SetLocation for the given handle and location.
	 */
	public static void write(Stream stream, byte handle, long location) throws Exception {
		new SetLocation(handle, location).write(stream);
	}

	/**
	 * Create an SetLocation from a byte array
	 */
	SetLocation(byte streamId, ByteBuffer data) {
		super(ElementType.SETLOC, streamId, data);
	}

	/**
	 * Create an SetLocation with a stream handle for
	 * creating the response stream.
	 */
	public SetLocation(byte handle, long location) {
		super(ElementType.SETLOC, handle);
		setLocation(location);
	}

	/**
	 * Get the initial location of the file stream.
	 * 
	 */
	public long getLocation() {
		// The payload is the decimal text of the location, so a non-numeric payload throws
		// NumberFormatException.
		return Long.parseLong(getStringData());
	}

	/**
	 * Set the intial position for the file stream.
	 * 
	 */
	public void setLocation(long location) {
		setStringData(Long.toString(location));
	}
}
