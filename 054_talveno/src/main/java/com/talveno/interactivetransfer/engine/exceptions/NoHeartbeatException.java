package com.talveno.interactivetransfer.engine.exceptions;

public class NoHeartbeatException extends TransferException {

	private static final long serialVersionUID = 0L;

	/**
	 * The remote agent failed to report heartbeat after specifically requesting it
	 * 
	 */
	public NoHeartbeatException() {
		// The message is fixed because there is no detail to carry.
		super("Remote system did not report heartbeat");
	}
	
}
