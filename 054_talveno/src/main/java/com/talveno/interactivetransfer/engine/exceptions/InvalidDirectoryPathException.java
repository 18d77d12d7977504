package com.talveno.interactivetransfer.engine.exceptions;

/**
 * Exception describing an invalid directory path
 * 
 * 
 */
public class InvalidDirectoryPathException extends ConfigurationException {

	private static final long serialVersionUID = 0L;

	/**
	 * Exception to use when a directory path provided by the user is not 
	 * acceptable
	 * 
	 * @param what the reason for the exception
	 * @param invalidCharacters the characters that invalidated the directory path
	 */
	public InvalidDirectoryPathException(String what, String invalidCharacters) {
		super(what);
		// Holds the characters that made the path invalid so callers can report them.
		setInvalidCharacters(invalidCharacters);
	}

	private String invalidCharacters;
	
	/**
	 * Retrieve the invalid characters that invalidated the directory path
	 * specified
	 * 
	 * @return a String with the invalid characters
	 */
	public String getInvalidCharacters() {
		return invalidCharacters;
	}

	/**
	 * Set the invalid characters in the directory path
	 * 
	 * @param invalidCharacters
	 */
	public void setInvalidCharacters(String invalidCharacters) {
		this.invalidCharacters = invalidCharacters;
	}

}
