/*
 * Wraps an exception as a transfer warning, prefixing its message (or its toString when the
 * message is null) with "Warning: " and copying its stack trace.
 */
package com.talveno.interactivetransfer.engine.exceptions;

public class RetryableSituationWarning extends TransferWarning {
	private static final long serialVersionUID = 0L;
	private Exception cause;
	
	public RetryableSituationWarning(Exception cause) {
		super("Warning: " + (cause.getMessage() == null ? cause.toString() : cause.getMessage()));
		setCause(cause); 
		setStackTrace(cause.getStackTrace());
	}
	
	public Exception getCause() {
		return this.cause;
	}
	
	public void setCause(Exception cause) {
		this.cause = cause;
	}
}
