/*
 * Base transfer failure type for security problems, carrying only a reason.
 */
package com.talveno.interactivetransfer.engine.exceptions;

public class TransferSecurityException extends TransferException
{
	private static final long serialVersionUID = 0L;

	public TransferSecurityException(String reason)
	{
		super(reason);
	}
}
