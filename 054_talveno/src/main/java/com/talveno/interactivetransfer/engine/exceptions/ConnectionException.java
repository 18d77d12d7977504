/*
 * Connection-level failure carrying only a reason; several more specific exceptions extend it.
 */
package com.talveno.interactivetransfer.engine.exceptions;

public class ConnectionException extends TransferException {

	private static final long serialVersionUID = 0L;

	public ConnectionException(String reason) {
		super(reason);
	}

}
