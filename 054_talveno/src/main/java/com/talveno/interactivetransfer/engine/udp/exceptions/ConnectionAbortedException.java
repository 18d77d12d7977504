package com.talveno.interactivetransfer.engine.udp.exceptions;

/**
 * An exception which indicates that an unspecified problem with the connection occurred.
 */
public class ConnectionAbortedException extends UdpBaseException
{
    private static final long serialVersionUID = 0L;

    /**
     * Create the ConnectionAbortedException
     */
    public ConnectionAbortedException()
    {
        // The message is fixed, so every instance reports the same text and carries no cause.
        super("The connection was aborted.");
    }
}
