package com.talveno.interactivetransfer.engine.exceptions;

import java.util.HashMap;

/**
 * The upload server could not set its own working directory.
 * 
 * 
 */
public class RemoteCannotSetWorkingDirectoryException extends RemoteAgentException {

	private static final long serialVersionUID = 0L;

	/**
	 * Exception thrown when the remote server reported that it could not set
	 * its working directory
	 * 
	 * @param reason the reason the remote directory could not be set
	 * @param messageSet the messageSet received that informed us the directory could not be set
	 */
	public RemoteCannotSetWorkingDirectoryException(String reason, HashMap<String, String> messageSet) {
		super(reason, messageSet);
	}
	
	/**
	 * Return the directory at the remote system that could not be set
	 * @return the directory at the remote system that could not be set
	 */
	public String getWorkingDirectory() {
		// Returns null if the message set has no "dir" key, and throws if the message set itself
		// is null.
		return getMessageSet().get("dir");
	}
	
}
