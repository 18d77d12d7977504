package com.talveno.interactivetransfer.engine.elements;

import com.talveno.mobilize.ddsclient.connection.AcknowledgeFeedback;
import com.talveno.mobilize.ddsclient.connection.Stream;

import java.nio.ByteBuffer;

/**
 * Provide stream data for a stream onto which the client
 * has written.
 * 
 * 
 */
public class StreamData extends DataElement {

	/**
	 * Write a stream data element
	 * 
	 * @param stream the stream to write on
	 * @param streamId the stream id to write to
	 * @param data the data to write
	 * @param listener the upload feedback listener
	 * @throws Exception
	 */
	public static void write(Stream stream, byte streamId, ByteBuffer data, AcknowledgeFeedback listener) throws Exception {
		// Unlike the other elements, this one is written with a listener that gets acknowledgement
		// feedback.
		new StreamData(streamId, data).write(stream, listener);
	}

	/**
	 * Create an StreamData from a byte array
	 */
	StreamData(byte streamId, ByteBuffer data) {
		super(ElementType.DATA, streamId, data);
	}


	/**
	 * @return the data
	 */
	public ByteBuffer getData() {
		return data;
	}


	/**
	 * @param data the data to set
	 */
	public void setData(ByteBuffer data) {
		// The buffer is stored without copying, so later changes to it by the caller show up in
		// this element.
		this.data = data;
	}
	
}
