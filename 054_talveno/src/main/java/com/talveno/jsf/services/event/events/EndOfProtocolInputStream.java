package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * EndOfProtocolInputStream - the stream for a protocol has reached its EOF
 */
public class EndOfProtocolInputStream extends BaseEvent {
    /**
     * FINER severity: reaching end of stream is routine, not a problem.
     */
    public static final Event.Type type = Event.Type.STATUS;
    public static final Event.Severity severity = Event.Severity.FINER;
}
