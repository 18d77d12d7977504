package com.talveno.interactivetransfer.engine.udp.exceptions;

/**
 * An exception which indicates that the UDP session was terminated.
 */
public class UdpSessionTerminatedException extends UdpBaseException
{
    private static final long serialVersionUID = 0L;

    /**
     * Create the UdpSessionTerminatedException
     */
    public UdpSessionTerminatedException(String reason)
    {
        // The reason text is passed through unchanged, so it may be null or empty.
        super(reason);
    }
}
