package com.talveno.interactivetransfer.engine.exceptions;

public class InvalidAuthenticationException extends AuthenticationException {

	private static final long serialVersionUID = 0L;

	/**
	 * Thrown when you have failed to authenticate
	 * successfully with the server.
	 * 
	 * @param reason the reason the authentication failed
	 */
	public InvalidAuthenticationException(String reason) {
		// A subtype of AuthenticationException for credentials the server rejected.
		super(reason);
	}
	
}
