/*
 * Checked exception pairing a message with the TransportInterface it concerns, which callers can
 * read back or replace after construction.
 */
package com.apple.transporter.core.transport;

public class ServerConnectionException  extends Exception {
	  /**
	   * Package-private and not final, so code in the same package can also reassign it directly.
	   */
	  TransportInterface transportObject;

	private static final long serialVersionUID = -1644989603891221224L;
	
	public ServerConnectionException (String message, TransportInterface anObj) {
		super(message);
		transportObject = anObj;
	}
	
	public TransportInterface transportObject() { return transportObject;}

	public void setTransportObject(TransportInterface value) { 
		transportObject = value;
	}
}
