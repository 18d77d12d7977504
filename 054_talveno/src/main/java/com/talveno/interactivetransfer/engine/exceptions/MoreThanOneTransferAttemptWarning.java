package com.talveno.interactivetransfer.engine.exceptions;

public class MoreThanOneTransferAttemptWarning extends TransferWarning {
	/**
	 * Warning explaining that there was more than one attempt as this is an unusual behavior
	 */
	private static final long serialVersionUID = 4513446638637551497L;
	
	public MoreThanOneTransferAttemptWarning(String reason, int numberOfAttempts) {
		super(reason);
		// There is no setter, so the count is fixed once the warning is built.
		this.numberOfAttempts = numberOfAttempts;
	}

	// The number of attempts on this transfer
	private int numberOfAttempts;
	
	/**
	 * Retrieve the number of recorded attempts on this transfer
	 * 
	 * @return numberOfAttempts the number of attempts recorded
	 */
	public int getNumberOfAttempts() {
		return numberOfAttempts;
	}
}
