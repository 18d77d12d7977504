package com.talveno.interactivetransfer.engine.exceptions;

/**
 * Exception for a remote package problem
 * 
 * 
 */
public class PackageException extends TransferException {

	private static final long serialVersionUID = 0L;

	/**
	 * Exception with a packaging process being done
	 * on the remote server.
	 * 
	 * @param reason the reason
	 */
	public PackageException(String reason) {
		// Base type for failures in packaging on the remote server.
		super(reason);
	}
	
}
