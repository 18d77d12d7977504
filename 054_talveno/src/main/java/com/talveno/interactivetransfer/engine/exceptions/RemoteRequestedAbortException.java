/*
 * A data transmission failure raised when the remote side requests an abort.
 */
package com.talveno.interactivetransfer.engine.exceptions;

public class RemoteRequestedAbortException extends DataTransmissionException
{
	private static final long serialVersionUID = 0L;

	public RemoteRequestedAbortException(String reason)
	{
		super(reason);
	}

}
