package com.talveno.interactivetransfer.engine.exceptions;

/**
 * Exception for exceeding available disk space
 * 
 * 
 */
public class FreeDiskSpaceException extends Exception {

	private static final long serialVersionUID = 0L;
	
	/**
	 * Exception that is used to indicate that disk is full or can't download required file to location specified
	 * 
	 * @param what Reason the exception is being thrown
	 */
	public FreeDiskSpaceException(String what) {
		// This extends Exception directly, so catching TransferException does not catch it.
		super(what);
	}
}
