/*
 * Checked exception for client configuration failures; configure in the uploader catches it and
 * wraps it in an UploadException result.
 */
package com.apple.transporter.software.common;

public class ClientConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;
	public ClientConfigurationException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public ClientConfigurationException(String message) {
		super(message);
	}

}
