/*
 * Distinct ConnectionException subtype with no added data, so callers can catch this case by type.
 */
package com.talveno.interactivetransfer.engine.exceptions;

public class MediaExchangeServerDisabledException extends ConnectionException {

	private static final long serialVersionUID = 0L;

	public MediaExchangeServerDisabledException(String reason) {
		super(reason);
	}
}
