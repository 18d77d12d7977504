package com.talveno.interactivetransfer.engine.exceptions;

public class InvalidFilePathException extends ConfigurationException {
	
	private static final long serialVersionUID = 0L;

	/**
	 * Thrown to indicate that a list of files provided contains an invalid file path
	 * (contains invalid characters or format)
	 * 
	 * @param what the reason for the exception
	 * @param fileName the name of the file to report
	 */
	public InvalidFilePathException(String what, String fileName) {
		super(what);
		// Holds the offending path, separate from the message.
		setInvalidFilePath(fileName);
	}

	private String invalidFilePath;
	
	/**
	 * Retrieve name of the invalid file path
	 * 
	 * @return String representing name of the invalid file path
	 */
	public String getInvalidFilePath() {
		return invalidFilePath;
	}

	/**
	 * Set the name of the invalid file path
	 * 
	 * @param invalidFilePath name of the invalid file path
	 */
	public void setInvalidFilePath(String invalidFilePath) {
		this.invalidFilePath = invalidFilePath;
	}
}
