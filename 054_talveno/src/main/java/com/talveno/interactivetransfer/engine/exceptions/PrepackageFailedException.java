package com.talveno.interactivetransfer.engine.exceptions;

/**
 * Exception for a remote package problem
 * 
 * 
 */
public class PrepackageFailedException extends PackageException {

	private static final long serialVersionUID = 0L;

	/**
	 * Exception was thrown because a prepackaging operation
	 * failed on the remote server
	 * 
	 * @param reason the reason the operation failed
	 */
	public PrepackageFailedException(String reason) {
		// A subtype of PackageException for prepackaging failures on the server.
		super(reason);
	}
	
}
