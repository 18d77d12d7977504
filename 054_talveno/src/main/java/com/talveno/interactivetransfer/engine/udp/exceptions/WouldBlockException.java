package com.talveno.interactivetransfer.engine.udp.exceptions;

/**
 * An exception which indicates that the requested operation would block the connection.
 */
public class WouldBlockException extends UdpBaseException
{
    private static final long serialVersionUID = 0L;

    /**
     * Create the WouldBlockException.
     */
    public WouldBlockException()
    {
        // Fixed message, the same for every instance.
        super("This operation would cause the connection to block.");
    }
}
