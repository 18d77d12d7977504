package com.talveno.interactivetransfer.engine.elements;

import com.talveno.mobilize.ddsclient.connection.Stream;

import java.nio.ByteBuffer;

/**
 * Element used to respond to a manifest   response
 * indicating a problem with a file.
 *  
 *
 */
public class Purge extends DataElement {

	/**
	 * Create an Purge with a non-specified stream handle for upload.
	 * Useful for a generic error to the manifest.
	 */
	public static void write(Stream stream, byte handle, String reason) throws Exception {
		new Purge(handle, reason).write(stream);
	}

	/**
	 * Create an Purge from a byte array
	 */
	Purge(byte streamId, ByteBuffer data) {
		super(ElementType.PURGE, streamId, data);
	}

	/**
	 * Create an Purge with a stream handle for
	 * creating the response stream.
	 */
	public Purge(byte handle, String message) {
		super(ElementType.PURGE, handle);
		setStringData(message);
	}

	/**
	 * Get the sequence of the file purged.
	 * 
	 */
	public int getSequence() {
		// The payload is "<sequence> <reason>", for example "12 disk full", which gives sequence
		// 12.
		String data = getStringData();
		// Without a space there is no sequence, so -1 is returned; a non-numeric first word makes
		// parseInt throw.
		if( data.indexOf(' ') == -1 )
			return -1;
		return Integer.parseInt(data.split(" ")[0]);
	}

	/**
	 * Get the error string from the purge
	 * 
	 */
	public String getReason() {
		String data = getStringData();
		int pos = data.indexOf(' ');
		// Without a space the whole payload is treated as the reason.
		if( pos == -1 ) {
			return data;
		}
		return data.substring(pos+1);
	}
	/**
	 * Get the full string data of the purge.
	 * 
	 */
	public String getString() {
		return getStringData();
	}
}
