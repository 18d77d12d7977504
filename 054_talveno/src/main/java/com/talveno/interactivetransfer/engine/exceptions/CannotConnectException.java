package com.talveno.interactivetransfer.engine.exceptions;

/**
 * Exception thrown when the engine is unable to establish a connection to the remote server
 * 
 * 
 */
public class CannotConnectException extends ConnectionException {

	private static final long serialVersionUID = 0L;

	/**
	 * Exception at the networking layer
	 * @param reason
	 */
	public CannotConnectException(String reason, Exception exceptionHistory[]) {
		super(reason);
		// The array is stored as given, so it may be null or shared with the caller.
		setExceptionHistory(exceptionHistory);
	}

	// History of exceptions received by the client while attempting to connect
	private Exception exceptionHistory[];

	/**
	 * Return a history of exceptions received while trying to connect to a remote agent
	 * @return the exceptionHistory
	 */
	public Exception[] getExceptionHistory() {
		return exceptionHistory;
	}

	/**
	 * Set a history of exceptions received while trying to connect to a remote agent
	 * @param exceptionHistory the exceptionHistory to set
	 */
	public void setExceptionHistory(Exception[] exceptionHistory) {
		this.exceptionHistory = exceptionHistory;
	}
}
