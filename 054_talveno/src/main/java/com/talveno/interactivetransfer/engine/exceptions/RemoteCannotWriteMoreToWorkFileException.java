/*
 * Reports a remote failure to write to a work file, reading the path from the message set's "name"
 * entry and the operating system's reason from its "err" entry.
 */
package com.talveno.interactivetransfer.engine.exceptions;

import java.io.File;
import java.util.HashMap;

public class RemoteCannotWriteMoreToWorkFileException extends RemoteAgentException {
	private static final long serialVersionUID = 0L;

	public RemoteCannotWriteMoreToWorkFileException(String reason, HashMap<String, String> messageSet) {
		super(reason, messageSet);
	}

	public String getFilename() {
		// Keeps only the last path component of the "name" entry.
		String filename = new File(getMessageSet().get("name")).getName();
		return filename;
	}

	public String getFullPathFilename() {
		String filename = getMessageSet().get("name");
		return filename;
	}

	public String getOSReason() {
		return getMessageSet().get("err");
	}
}
