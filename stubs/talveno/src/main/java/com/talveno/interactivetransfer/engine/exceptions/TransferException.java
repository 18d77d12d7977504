// Stand-in for TransferException of the Talveno transfer library, which is not in the tree:
// the base of the library's transfer errors, as its subclasses and callers use it.
package com.talveno.interactivetransfer.engine.exceptions;

import java.io.IOException;

/**
 * Base exception for errors that stop a transfer or a file of it. The library's connection code
 * throws its subclasses where an IOException is declared, so it is one.
 */
public class TransferException extends IOException {

	private static final long serialVersionUID = 0L;

	/**
	 * @param reason the reason for the error
	 */
	public TransferException(String reason) {
		super(reason);
	}

	/**
	 * @return the reason given when the exception was made
	 */
	public String getReason() {
		return getMessage();
	}
}
