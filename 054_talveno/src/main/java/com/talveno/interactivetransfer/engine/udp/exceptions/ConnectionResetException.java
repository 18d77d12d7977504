package com.talveno.interactivetransfer.engine.udp.exceptions;

/**
 * An exception which indicates that the connection was reset.
 */
public class ConnectionResetException extends UdpBaseException
{
    private static final long serialVersionUID = 0L;

    /**
     * Create the ConnectionResetException.
     */
    public ConnectionResetException()
    {
        // Fixed message, returned unchanged by getReason through the base class.
        super("The connection has been reset.");
    }
}
