package com.apple.transporter.commlink;

/**
 * The list of responses the server sends back to the clnt.  ERROR indicates an error.
 *
 */
public enum TCSResponseType {
	CONNECTED,
	DISCONNECTED,
	OK,
	ERROR;

	/**
	 * Status line on the wire, e.g. "OK\r\n". The names are ASCII, so the default charset encodes
	 * them as single bytes.
	 */
	public final byte[] bytes = (name() + "\r\n").getBytes();

	public boolean isError() {
		return this == ERROR;
	}
}
