package com.talveno.interactivetransfer.engine.elements;

import com.talveno.mobilize.ddsclient.connection.Stream;

import java.nio.ByteBuffer;

/**
 * Instruct the client to send data from a 
 * particular point onto a stream.
 * 
 * 
 */
public class StreamSend extends DataElement {


	/**
	 * Write a StreamSend for the given handle and position.
	 */
	public static void write(Stream stream, byte handle, long position) throws Exception {
		new StreamSend(handle, position).write(stream);
	}

	/**
	 * Create an StreamSend from a byte array
	 */
	StreamSend(byte streamId, ByteBuffer data) {
		super(ElementType.STREAM_SEND, streamId, data);
	}

	/**
	 * Create an StreamSend with a stream handle for
	 * creating the response stream.
	 */
	public StreamSend(byte handle, long position) {
		super(ElementType.STREAM_SEND, handle);
		setPosition(position);
	}

	/**
	 * Get the initial position of the file stream.
	 * 
	 */
	public long getPosition() {
		// The payload is the decimal text of the position, so a non-numeric payload throws
		// NumberFormatException.
		return Long.parseLong(getStringData());
	}

	/**
	 * Set the intial position for the file stream.
	 * 
	 */
	public void setPosition(long position) {
		setStringData(Long.toString(position));
	}

}
