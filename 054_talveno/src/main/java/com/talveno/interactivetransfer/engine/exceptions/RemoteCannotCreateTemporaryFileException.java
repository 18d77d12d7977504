package com.talveno.interactivetransfer.engine.exceptions;

import java.util.HashMap;

/**
 * The server could not create a temporary 
 * file for the upload
 * 
 * 
 */
public class RemoteCannotCreateTemporaryFileException extends RemoteAgentException {

	private static final long serialVersionUID = 0L;

	/**
	 * Exception thrown when the remote server reported that
	 * is was unable to write a temporary file to the temporary files directory
	 * 
	 * @param reason the reason the temporary file could not be created
	 * @param messageSet the serialized set of error data
	 */
	public RemoteCannotCreateTemporaryFileException(String reason, HashMap<String, String> messageSet) {
		// The error data is kept in the parent class, reachable through getMessageSet.
		super(reason, messageSet);
	}
	
}
