// Stand-in for SecurityManagerInitializationException of the Talveno transfer library, which is not in the tree.
package com.talveno.interactivetransfer.engine.exceptions;

/**
 * Exception for a failure to set up the SSL trust material of a connection. The failure is not
 * made the cause here; the caller sets it with initCause.
 */
public class SecurityManagerInitializationException extends TransferSecurityException {

	private static final long serialVersionUID = 0L;

	/**
	 * @param reason the reason for the error
	 * @param failure the failure that prevented the set-up
	 */
	public SecurityManagerInitializationException(String reason, Throwable failure) {
		super(reason);
	}
}
