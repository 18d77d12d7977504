/*
 * Connection failure carrying the remote server and the triggering throwable, both set by the
 * constructor; getCause returns the private cause field rather than the inherited one.
 */
package com.talveno.interactivetransfer.engine.exceptions;

public class ServerUnreachableException extends ConnectionException {
	private static final long serialVersionUID = 0L;
	private Throwable cause;
	private String remoteServer;

	public String getRemoteServer() {
		return remoteServer;
	}

	public void setRemoteServer(String remoteServer) {
		this.remoteServer = remoteServer;
	}

	public ServerUnreachableException(String reason, Throwable cause, String remoteServer) {
		super(reason);
		setCause(cause);
		setRemoteServer(remoteServer);
	}

	public Throwable getCause() {
		return this.cause;
	}

	public void setCause(Throwable cause) {
		this.cause = cause;
	}
}
