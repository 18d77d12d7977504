/*
 * IOException that carries an FTP reply code along with the message and stack trace copied from
 * the wrapped throwable.
 */
package com.talveno.interactivetransfer.engine;

import java.io.IOException;

public class FTPException extends IOException {
	static final long serialVersionUID = 0L;

	private int code;

	public FTPException(Throwable t, int code) {
		super(t.getLocalizedMessage());
		this.code = code;
		this.setStackTrace(t.getStackTrace());
	}

	public int getCode() {
		return code;
	}
}
