package com.talveno.interactivetransfer.engine.udp.exceptions;

/**
 * An exception which indicates that the same packet was resent too many times without acknowledgement.
 */
public class PacketResentCountExceededException extends UdpBaseException
{
    private static final long serialVersionUID = 0L;

    /**
     * Create a PacketResentCountExceededException
     */
    public PacketResentCountExceededException()
    {
        // Fixed message; the resend limit that triggers this is not carried in the exception.
        super("The same packet was resent too many times without acknowledgement.");
    }
}
