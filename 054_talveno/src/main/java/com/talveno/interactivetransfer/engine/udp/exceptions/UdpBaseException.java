package com.talveno.interactivetransfer.engine.udp.exceptions;

import com.talveno.interactivetransfer.engine.exceptions.TransferException;

/**
 * This is the base class for close match of errno type exception, for a UDP connection. It contains a string describing
 * likely cause of the exception.
 */
public class UdpBaseException extends TransferException
{
    private static final long serialVersionUID = 0L;

    /**
     * Kept separately so getReason returns exactly the text passed in, whatever the superclass
     * does with its message.
     */
    protected String reason;

    /**
     * Create the UdpBaseException with a descriptive message.
     */
    public UdpBaseException(String reason)
    {
        // The same text goes to the superclass message and to reason, so both report one
        // description.
        super(reason);
        this.reason = reason;
    }

    /* (non-Javadoc)
     * @see com.talveno.interactivetransfer.engine.exceptions.TransferException#getReason()
     */
    @Override
    public String getReason()
    {
        return this.reason;
    }
}
