/*
 * Filename warning that reads the path from the message set's "name" entry, returning it whole or
 * reduced by File.getName to its last path component.
 */
package com.talveno.interactivetransfer.engine.exceptions;

import java.io.File;
import java.util.HashMap;

public class WindowsCannotCreateFilenameWarning extends RemoteCannotUseFilenameWarning {
	private static final long serialVersionUID = 0L;

	public WindowsCannotCreateFilenameWarning(String reason, HashMap<String, String> messageSet) {
		super(reason, messageSet);
	}

	@Override
	public String getFilename() {
		String filename = new File(getMessageSet().get("name")).getName();
		return filename;
	}

	public String getFullPathFilename() {
		String filename = getMessageSet().get("name");
		return filename;
	}
}
