/*
 * Transfer security failure that keeps the triggering exception in its own field and returns it
 * from getCause instead of the cause inherited from Throwable.
 */
package com.talveno.interactivetransfer.engine.exceptions;

public class ServerEncryptionNotFoundException extends TransferSecurityException
{
	private static final long serialVersionUID = 0L;
	private Exception cause;

	public ServerEncryptionNotFoundException(String reason, Exception cause)
	{
		super(reason);
		setCause(cause);
	}

	public Exception getCause()
	{
		return this.cause;
	}

	public void setCause(Exception cause)
	{
		this.cause = cause;
	}
}
