/*
 * A ServerUnreachableException subtype that passes reason, cause and remote server straight to its
 * parent.
 */
package com.talveno.interactivetransfer.engine.exceptions;

public class TCPConnectException extends ServerUnreachableException {
	private static final long serialVersionUID = 0L;

	public TCPConnectException(String reason, Throwable cause, String remoteServer) {
		super(reason, cause, remoteServer);
	}
}
