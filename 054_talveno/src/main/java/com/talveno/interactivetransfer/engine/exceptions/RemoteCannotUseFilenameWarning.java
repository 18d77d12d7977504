package com.talveno.interactivetransfer.engine.exceptions;

import java.util.HashMap;

/**
 * The upload server failed to use the filename supplied
 * for a single or multiple file upload
 * 
 * 
 */
public class RemoteCannotUseFilenameWarning extends RemoteAgentWarning {

	private static final long serialVersionUID = 0L;

	/**
	 * Exception thrown when the remote server reported that
	 * is was unable to write a single file due to an included
	 * filename
	 * 
	 * @param reason the reason the illegal filename was included
	 * @param messageSet the serialized set of error data
	 */
	public RemoteCannotUseFilenameWarning(String reason, HashMap<String, String> messageSet) {
		super(reason, messageSet);
	}
	
	/**
	 * Get the filename associated with this warning
	 * @return either the "name" or "rfile" value
	 */
	public String getFilename() {
		// "name" takes priority over "rfile"; null comes back when neither key is present.
		if( getMessageSet().containsKey("name") ) {
			return getMessageSet().get("name");
		}
		return getMessageSet().get("rfile");
	}
	
}
