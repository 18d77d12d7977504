package com.talveno.interactivetransfer.engine;

import java.util.EventObject;

/**
 * This class represents statuses that TransferEngine instances
 * publish to events listeners.  The listeners must be interested
 * in the status messages published by the engine that fired the
 * event to receive the notification.
 */
public class StatusEvent extends EventObject
{
    static final long serialVersionUID = 0;

    /**
     * The status string is not checked; it is stored exactly as given.
     */
    String status;

    /**
     * Constructs a status event that has a status message
     * which corresponds to one of the STATUS_* messages specified by the
     * TransferEngine implementation.
     *
     * @param source Firing transfer engine object
     * @param status Status message
     */
    public StatusEvent(TransferEngine source, String status)
    {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        this.status = status;
    }

    public String getStatus()
    {
        return this.status;
    }
}
