/*
 * A transfer warning that only passes its message to the parent.
 */
package com.talveno.interactivetransfer.engine.exceptions;

public class TransferCancelledWarning extends TransferWarning
{
	private static final long serialVersionUID = 4513446638637551497L;

	public TransferCancelledWarning(String s)
	{
		super(s);
	}

}
