package com.talveno.interactivetransfer.engine.udp.exceptions;

/**
 * An exception which indicates that the specified operation timed out.
 */
public class TimedOutException extends UdpBaseException
{
    private static final long serialVersionUID = 0L;

    /**
     * Create the TimedOutException
     */
    public TimedOutException()
    {
        // Fixed message; the timeout length is not recorded here.
        super("The operation timed out.");
    }
}
