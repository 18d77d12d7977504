package com.talveno.interactivetransfer.engine.exceptions;

/**
 * For when a transfer relay cannot connect
 * to the destination server and reports
 * that.
 * 
 * 
 */
public class RelayedServerUnreachableException extends ServerUnreachableException {

	private static final long serialVersionUID = 0L;

	/**
	 * Supply the root cause and a reason for the error
	 * @param reason the reason the destination could not be reached
	 * @param throwable the exception encountered at the server
	 * @param destination the server that could not be reached
	 */
	public RelayedServerUnreachableException(String reason, java.lang.Throwable throwable, String destination) {
		// Uses the same fields as ServerUnreachableException; only the type shows the relay
		// reported it.
		super(reason, throwable, destination);
	}
	
}
