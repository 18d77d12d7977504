package com.talveno.jsf.services.event;

/**
 * The listeners must implement this interface to receive events
 *
 */
public interface EventListener
{
    /**
     * This method receive events out of the event service
     *
     * @param event the event
     */
    void eventOccured(Event event);
}
