package com.talveno.interactivetransfer.engine.exceptions;

/**
 * Base type for every authentication failure, so callers can catch all of them together.
 */
public class AuthenticationException extends TransferException {

	private static final long serialVersionUID = 0L;

	/**
	 * Create an authentication exception to be thrown
	 * when something is wrong with any part of the 
	 * authentication process
	 * 
	 * @param reason the reason the authentication failed
	 */
	public AuthenticationException(String reason) {
		super(reason);
	}
	
}
