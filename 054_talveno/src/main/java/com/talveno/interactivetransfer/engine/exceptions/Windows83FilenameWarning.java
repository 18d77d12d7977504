/*
 * Filename warning that reads the remote path from the message set's "rfile" entry, returning the
 * whole path or, through File.getName, just its last component.
 */
package com.talveno.interactivetransfer.engine.exceptions;

import java.io.File;
import java.util.HashMap;

public class Windows83FilenameWarning extends RemoteCannotUseFilenameWarning {
	private static final long serialVersionUID = 0L;

	public Windows83FilenameWarning(String reason, HashMap<String, String> messageSet) {
		super(reason, messageSet);
	}

	@Override
	public String getFilename() {
		String filename = new File(getMessageSet().get("rfile")).getName();
		return filename;
	}

	public String getFullPathFilename() {
		String filename = getMessageSet().get("rfile");
		return filename;
	}
}
