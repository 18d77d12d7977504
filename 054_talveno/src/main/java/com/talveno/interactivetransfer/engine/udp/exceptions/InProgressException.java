package com.talveno.interactivetransfer.engine.udp.exceptions;

/**
 * An exception which indicates that an operation is still in progress.
 */
public class InProgressException extends UdpBaseException
{
    private static final long serialVersionUID = 0L;

    /**
     * Create the InProgressException
     */
    public InProgressException()
    {
        // Fixed message; the exception itself holds no detail about which operation is pending.
        super("The operation is still in progress.");
    }
}
