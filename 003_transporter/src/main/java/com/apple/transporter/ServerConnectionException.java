/*
 * Checked exception for a failed server connection that also carries the transport object
 * involved, which callers can read or replace through the accessor pair.
 */
package com.apple.transporter;

import com.apple.transporter.transport.TransportInterface;

public class ServerConnectionException extends Exception {

    private static final long serialVersionUID = -1644989603891221224L;
    TransportInterface transportObject;
    
    public ServerConnectionException( String aMsg, TransportInterface anObj ) {
        super ( aMsg );
        transportObject = anObj;
    }
    
    public TransportInterface transportObject()
    {
        return transportObject;
    }

    public void setTransportObject( TransportInterface value )
    {
        transportObject = value;
    }
}
