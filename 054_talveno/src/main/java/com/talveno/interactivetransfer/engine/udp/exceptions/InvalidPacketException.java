package com.talveno.interactivetransfer.engine.udp.exceptions;

/**
 * An exception which indicates that an unknown packet was read from the channel and discarded.
 */
public class InvalidPacketException extends UdpBaseException
{
    private static final long serialVersionUID = 0L;

    /**
     * Create the InvalidPacketException
     */
    public InvalidPacketException(String why)
    {
        // The caller's text is appended after a fixed prefix; a null why appears as "null".
        super("Unknown packet read from channel - discarded: "+why);
    }
}
