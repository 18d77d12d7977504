package com.apple.transporter.credential.api;

/**
 * 
 * Wrapper for exceptions encountered within credential providers.
 *
 */
public class CredentialProviderException extends Exception {

	/**
	 * Fixed so serialized instances stay compatible across builds of this class.
	 */
	private static final long serialVersionUID = -3327875176801377828L;
	
	/**
	 * Creates the {@code CredentialProviderException} with a detailed message body and optional exception that caused the exception
	 * 
	 * @param message The detailed message associated with the exception that was thrown
	 * @param originatingException The exception that that caused this exception to be thrown
	 */
	public CredentialProviderException(String message, Throwable originatingException) {
		super(message, originatingException);
	}
	
	/**
	 * Creates the {@code CredentialProviderException} with a detailed message
	 * 
	 * @param message The detailed message associated with the exception that was thrown
	 */
	public CredentialProviderException(String message) {
		// Null cause means getCause returns null for exceptions built with only a message.
		this(message, null);
	}

}
