/*
 * Checked exception for a transport that failed and was aborted; the no-argument form supplies a
 * default message asking the user to retry.
 */
package com.apple.transporter.transport;

public class TransportFailedException extends Exception {
	private static final long serialVersionUID = -2934292107066372580L;
	
	public TransportFailedException() {
		super("The transport has been detected as having failed and has been aborted.  Please try again.");
	}
	
	public TransportFailedException(String msg) {
		super(msg);
	}
}
