package com.talveno.interactivetransfer.engine.elements;

import com.talveno.mobilize.ddsclient.connection.Stream;

import java.nio.ByteBuffer;

public class StreamActivate extends DataElement {

	/**
	 * This flag is read only by setFile when building the payload; isFastMode reads the payload
	 * instead.
	 */
	boolean fastMode;
	
	/**
	 * Create an StreamActivate with
	 * a non-specified stream handle for upload.
	 */
	public static void write(Stream stream, byte handle, int file) throws Exception {
		new StreamActivate(handle, file, false).write(stream);
	}

	/**
	 * Create an StreamActivate with
	 * a non-specified stream handle for upload.
	 */
	public static void write(Stream stream, byte handle, int file, boolean fastMode) throws Exception {
		new StreamActivate(handle, file, fastMode).write(stream);
	}


	/**
	 * Create an StreamActivate from a byte array
	 */
	StreamActivate(byte streamId, ByteBuffer data) {
		super(ElementType.STREAM_ACTIVATE, streamId, data);
	}

	
	/**
	 * Create an StreamActivate with a stream handle for
	 * stream
	 */
	public StreamActivate(byte handle, int file, boolean fastMode) {
		super(ElementType.STREAM_ACTIVATE, handle);
		this.fastMode = fastMode;
		// fastMode has to be assigned before setFile, since setFile reads it to append " fast".
		setFile(file);
	}



	/**
	 * Get the file sequence to be uploaded.
	 * 
	 */
	public int getFile() {
		String[] bunches = getStringData().split("\\s", 2);
		return Integer.parseInt(bunches[0]);
	}

	/**
	 * Determine whether this client should
	 * transfer in fast mode
	 * 
	 * @return true if fast transfer is requested
	 */
	public boolean isFastMode() {
		String[] bunches = getStringData().split("\\s", 2);
		// Only a second word equal to "fast", ignoring case, turns fast mode on; a missing word
		// means false.
		return bunches.length > 1 && bunches[1].equalsIgnoreCase("fast");
	}

	/**
	 * Set the file sequence to be uploaded.
	 * 
	 */
	public void setFile(int file) {
		setStringData(Integer.toString(file) + (fastMode ? " fast" : ""));
	}
}
