package com.talveno.interactivetransfer.engine.exceptions;

/**
 * Exception to use when there is an issue with the way the user has configured
 * the logfile
 * 
 * 
 */
public class LogfileConfigurationException extends ConfigurationException {

	private static final long serialVersionUID = 0L;
	
	private Exception cause;

	/**
	 * @return the cause
	 */
	@Override
	public Exception getCause() {
		return cause;
	}

	/**
	 * @param cause the cause to set
	 */
	public void setCause(Exception cause) {
		this.cause = cause;
	}
	
	/**
	 * Exception to use when there is an issue with the way the user has configured
	 * the logfile
	 * 
	 * @param what message describing the exception issue
	 * @param cause the underlying cause
	 */
	public LogfileConfigurationException(String what, Exception cause) {
		super(what);
		// getCause returns the field set here.
		setCause(cause);
	}

}
