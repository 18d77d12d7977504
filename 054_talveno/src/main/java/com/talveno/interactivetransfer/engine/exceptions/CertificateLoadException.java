package com.talveno.interactivetransfer.engine.exceptions;

public class CertificateLoadException extends TransferSecurityException {
	
	private Exception cause;
	private static final long serialVersionUID = 0L;

	/**
	 * Exception for an attempt to start a transfer where the certificates
	 * could not be loaded.  For instance, there could be a File or I/O issue.
	 * 
	 * @param reason the reason we are unable to load certificates
	 * @param cause the thrown exception that prevented the certificates from loading
	 */
	public CertificateLoadException(String reason, Exception cause) {
		super(reason);
		setCause(cause);
	}

	/**
	 * The cause is returned from this class's own field, not from Throwable's cause.
	 */
	@Override
	public Exception getCause() {
		return cause;
	}

	public void setCause(Exception cause) {
		this.cause = cause;
	}
}
