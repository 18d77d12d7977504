package com.talveno.interactivetransfer.engine.exceptions;

import java.util.HashMap;

/**
 * Class informing the caller of an unrecoverable 
 * error that occurred at the remote server and has
 * been reported via the DDS upload mechanism
 * 
 * 
 */
public class RemoteAgentWarning extends TransferWarning {

	private static final long serialVersionUID = 0L;

	/**
	 * Exception informing the caller an error occurred that
	 * could not be recovered by the application, for instance,
	 * the remote server cannot create the requested file and we must
	 * stop trying to transfer the file.
	 */
	public RemoteAgentWarning(String reason, HashMap<String, String> messageSet) {
		super(reason);
		// The map is stored as given; subclasses read fields from it by key.
		setMessageSet(messageSet);
	}

	/**
	 * Data set describing the error received.
	 */
	private HashMap<String, String> messageSet;
	
	/**
	 * The tagged data that was received when 
	 * the remote agent threw this error
	 * 
	 * @return a HashMap representing keys and values at the error
	 */
	public HashMap<String, String> getMessageSet() {
		return messageSet;
	}

	/**
	 * Set a full tagged message set from the upload agent
	 * 
	 * @param message
	 */
	public void setMessageSet(HashMap<String, String> message) {
		messageSet = message;
	}
	
}
