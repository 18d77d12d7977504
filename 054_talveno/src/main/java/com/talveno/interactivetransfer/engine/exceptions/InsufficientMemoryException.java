package com.talveno.interactivetransfer.engine.exceptions;

public class InsufficientMemoryException extends TransferException {

	private static final long serialVersionUID = 0L;

	/**
	 * Create an insufficient memory exception to be thrown
	 * when there is not enough memory available for the data to be transferred
	 * 
	 * @param reason the reason for the exception
	 * @param free the amount of memory free when the exception was thrown
	 */
	public InsufficientMemoryException(String reason, long free) {
		super(reason);
		// Holds the free memory in bytes measured when the exception was raised.
		setFree(free);
	}

	
	private long free;
	
	/**
	 * Retrieve the free memory in bytes reported 
	 * when the exception was thrown
	 * 
	 * @return free memory in bytes
	 */
	public long getFree() {
		return free;
	}

	/**
	 * Set the free memory when the exception was thrown
	 * 
	 * @param free free memory in bytes
	 */
	public void setFree(long free) {
		this.free = free;
	}
	
}
