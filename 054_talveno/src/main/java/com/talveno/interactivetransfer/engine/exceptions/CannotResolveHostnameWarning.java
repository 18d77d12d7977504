package com.talveno.interactivetransfer.engine.exceptions;

/**
 * Warning for host issue
 */
public class CannotResolveHostnameWarning extends TransferWarning {

	private static final long serialVersionUID = 0L;

	/**
	 * Exception to report we could not resolve a hostname
	 * @param reason
	 * @param host host that could not be resolved
	 * @param cause exception that caused the warning
	 */
	public CannotResolveHostnameWarning(String reason, String host, Exception cause) {
		super(reason);
		setHost(host);
		// The cause is held in a private field that getCause returns; initCause is not used.
		setCause(cause);
	}
	
	// Cause of the warning
	private Exception cause;
	
	// The host that could not be resolved
	private String host;

	/**
	 * Retrieve the cause of the warning
	 * @return the cause
	 */
	@Override
	public Exception getCause() {
		return cause;
	}

	/**
	 * Set the cause of the warning
	 * @param cause the cause to set
	 */
	public void setCause(Exception cause) {
		this.cause = cause;
	}

	/**
	 * Retrieve the host that could not be resolved
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Set the host that could not be resolved
	 * @param host the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}
	
}
