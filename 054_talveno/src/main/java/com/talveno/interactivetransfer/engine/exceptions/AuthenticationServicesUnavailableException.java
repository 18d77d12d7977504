package com.talveno.interactivetransfer.engine.exceptions;

/**
 * Thrown when the remote server reports that
 * it was unable to authenticate you because the
 * authentication servers were unavailable (i.e. you
 * failed authentication because they could not
 * communicate
 * 
 * 
 */
public class AuthenticationServicesUnavailableException extends AuthenticationException {

	private static final long serialVersionUID = 0L;

	/**
	 * Exception explaining what happened and providing the resulting fault code
	 * 
	 * @param reason
	 * @param fault
	 */
	public AuthenticationServicesUnavailableException(String reason, String fault) {
		super(reason);
		// The fault code from the server is kept apart from the human-readable reason.
		setFault(fault);
	}

	// The fault provided from the remote server
	private String fault;

	/**
	 * Retrieve the fault code provided by the remote server
	 * @return the fault
	 */
	public String getFault() {
		return fault;
	}

	/**
	 * Set the fault code provided by the remote server.
	 * 
	 * @param fault the fault to set
	 */
	public void setFault(String fault) {
		this.fault = fault;
	}


}
