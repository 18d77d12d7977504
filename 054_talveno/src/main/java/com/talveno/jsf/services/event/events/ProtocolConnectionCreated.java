package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * ProtocolConnectionCreated
 *
 * A new protocol connection has been created
 */
public class ProtocolConnectionCreated  extends BaseEvent {
    /**
     * FINE severity, one step above the thread start and finish events.
     */
    public static final Event.Type type = Event.Type.STATUS;
    public static final Event.Severity severity = Event.Severity.FINE;
}
