package com.talveno.interactivetransfer.engine.exceptions;

public class MaximumRetriesExceededException extends TransferException {

	private static final long serialVersionUID = 0L;

	/**
	 * Exception thrown to indicate that more than the allowed number of retries for a given file have occurred
	 * 
	 * @param numberOfRetries The number of retries that would have occurred
	 * @param cause The previous exception that occurred during transfer
	 */
	public MaximumRetriesExceededException(int numberOfRetries, Exception cause) {
		// The retry count appears both in the message and in its own field.
		super("Maximum number of retries exceeded: " + numberOfRetries);
		// The cause is the exception from the last attempt.
		setCause(cause);
		setNumberOfRetries(numberOfRetries);
	}
	
	private int numberOfRetries;
	
	// Exception that was thrown previously when the last attempt occurred
	private Exception cause;

	/**
	 * Retrieve the cause of this exception
	 * 
	 * @return The throwable that previously occurred
	 */
	@Override
	public Exception getCause() {
		return cause;
	}

	/**
	 * Set the exception that occurred and caused this error
	 * 
	 * @param cause The exception that occurred and caused this error
	 */
	public void setCause(Exception cause) {
		this.cause = cause;
	}

	/**
	 * Get the number of retries that were attempted
	 * before this exception was thrown
	 * 
	 * @return The number of retries
	 */
	public int getNumberOfRetries() {
		return numberOfRetries;
	}

	/**
	 * Set the number of retries attempted before the MaximumRetriesExceededException
	 * was thrown
	 * 
	 * @param numberOfRetries the number of retries attempted
	 */
	public void setNumberOfRetries(int numberOfRetries) {
		this.numberOfRetries = numberOfRetries;
	}
	
}
