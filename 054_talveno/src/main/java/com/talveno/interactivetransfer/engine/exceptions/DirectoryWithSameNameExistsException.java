package com.talveno.interactivetransfer.engine.exceptions;

public class DirectoryWithSameNameExistsException extends TransferException {

	private static final long serialVersionUID = 0L;

	/**
	 * Exception that is used to indicate that a download path has been
	 * requested, but a directory already exists with the same name
	 * 
	 * @param what Reason the exception is being thrown
	 */
	public DirectoryWithSameNameExistsException(String what) {
		// Raised when a download path is already taken by a directory.
		super(what);
	}
}
