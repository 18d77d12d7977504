package com.talveno.interactivetransfer.engine.exceptions;

/**
 * Exception describing the file list being too large
 * 
 * 
 */
public class FileListTooLargeException extends ConfigurationException {

	private static final long serialVersionUID = 0L;
	
	/**
	 * Exception that is used to indicate that more files
	 * have been added to the file list than is permitted
	 * 
	 * @param what Reason the exception is being thrown
	 */
	public FileListTooLargeException(String what) {
		// Raised when the file list holds more files than are allowed.
		super(what);
	}
}
