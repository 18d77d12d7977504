package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * PrivateError type of Problem Event
 *
 * This is an internal error and should NOT interact with the client side of the connection!
 */
public class PrivateError extends BaseEvent {
    /**
     * SEVERE is the highest severity any event in this package declares.
     */
    public static final Event.Type type = Event.Type.PROBLEM;
    public static final Event.Severity severity = Event.Severity.SEVERE;
}
