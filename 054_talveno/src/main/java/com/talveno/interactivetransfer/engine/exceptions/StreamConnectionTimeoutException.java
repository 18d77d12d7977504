/*
 * Connection failure that carries, next to its reason, the number of the stream it concerns, set
 * by the constructor and kept in a settable field.
 */
package com.talveno.interactivetransfer.engine.exceptions;

public class StreamConnectionTimeoutException extends ConnectionException
{
	private static final long serialVersionUID = 0L;
	private int streamNumber;

	public StreamConnectionTimeoutException(String reason, int streamNum)
	{
		super(reason);

		setStreamNumber(streamNum);
	}

	public int getStreamNumber()
	{
		return streamNumber;
	}

	public void setStreamNumber(int streamNumber)
	{
		this.streamNumber = streamNumber;
	}
}
