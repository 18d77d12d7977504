package com.talveno.interactivetransfer.engine.exceptions;

/**
 * Initial connection message failed to send.
 * 
 * 
 */
public class InitialConnectMessageFailedException extends ConnectionException {

	private static final long serialVersionUID = 0L;
	
	/**
	 * Constructor with a message describing the exception, plus the cause
	 *  of the exception.
	 *  
	 * @param reason Message describing the problem
	 * @param cause Underlying cause of the problem, often an IOException
	 */
	public InitialConnectMessageFailedException(String reason,
			Exception cause) {
		super(reason);
		// Callers get the underlying cause, often an IOException, through getCause.
		setCause(cause);
	}

	// Underlying cause of the problem
	private Exception cause;

	/**
	 * @return Underlying cause of the exception (often an IOException)
	 */
	@Override
	public Exception getCause() {
		return cause;
	}

	/**
	 * Set the underlying cause of the exception.
	 *  
	 * @param cause the cause to set
	 */
	public void setCause(Exception cause) {
		this.cause = cause;
	}
	
}
