package com.talveno.interactivetransfer.engine.udp.exceptions;

/**
 * An exception which indicates that the connection was refused by the agent.
 */
public class ConnectionRefusedException extends UdpBaseException
{
    private static final long serialVersionUID = 0L;

    /**
     * Create the ConnectionRefusedException
     */
    public ConnectionRefusedException()
    {
        // Fixed message; callers cannot tell from this exception why the agent refused.
        super("The connection has been refused by the agent.");
    }
}
