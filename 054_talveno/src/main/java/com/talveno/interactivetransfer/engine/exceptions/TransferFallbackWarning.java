/*
 * Transfer warning carrying two URL arrays, from and to, stored as the references passed in, and
 * whose toString prefixes the inherited reason.
 */
package com.talveno.interactivetransfer.engine.exceptions;

public class TransferFallbackWarning extends TransferWarning
{
	private String[] from;
	private String[] to;

	private static final long serialVersionUID = 0L;

	public TransferFallbackWarning(String reason, String[] from, String[] to)
	{
		super(reason);

		this.from = from;
		this.to = to;
	}

	public String toString()
	{
		return("Transfer fallback warning: " + getReason());
	}

	public String[] getFromUrls()
	{
		return from;
	}

	public String[] getToUrls()
	{
		return to;
	}
}
