package com.talveno.interactivetransfer.engine.exceptions;

public class DataTransmissionException extends TransferException {

	private static final long serialVersionUID = 0L;

	/**
	 * Exception at the data transmission layer describing a problem that occurred.
	 * For example, this might be thrown if a checksum mismatch occurred.
	 * 
	 * @param reason Reason the data transmission failed
	 */
	public DataTransmissionException(String reason) {
		// Raised for failures in data transmission, for example a checksum mismatch.
		super(reason);
	}
}
