package com.apple.transporter.core.auth;

import com.apple.transporter.core.api.UnrecoverableOperationException;

/**
 * Represents a failure in authentication that includes an op-convenient error
 * message.
 *
 */
public class AuthenticationFailedException extends UnrecoverableOperationException {

	/**
	 * Fixed serial version for serialization compatibility.
	 */
	private static final long serialVersionUID = 2079950695378086511L;

	/**
	 * Constructor.
	 * @param message the error message representing the authentication failure,
	 *                  that may be reported to an operator as the result of the
	 *                  authentication failure.
	 */
	public AuthenticationFailedException(String message) {
		// A null message falls back to a generic text, so callers may pass an unset server
		// message.
		super( (null != message)
				? message
				: "Authentication failed. The web service could not validate the supplied credentials.");
	}
}
