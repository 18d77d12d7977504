package com.talveno.interactivetransfer.engine.exceptions;

import java.util.HashMap;

public class RemoteAgentException extends TransferException {

	private static final long serialVersionUID = 0L;

	/**
	 * Create a remote agent exception to be thrown
	 * when the remote agent reports an error response
	 * 
	 * @param reason the reason for the error
	 * @param messageSet the tagged data received with the error
	 */
	public RemoteAgentException(String reason, HashMap<String, String> messageSet) {
		super(reason);
		// The map is stored as given, so it may be null or shared with the caller.
		setMessageSet(messageSet);
	}

	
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
