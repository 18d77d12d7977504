package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * InactivityTimeoutExpired - No data has been transmitted nor has a thread been started or stopped for a client
 * session.
 */
public class InactivityTimeoutExpired extends BaseEvent {
    /**
     * Treated as a PROBLEM at ERROR level, not as a routine status change.
     */
    public static final Event.Type type = Event.Type.PROBLEM;
    public static final Event.Severity severity = Event.Severity.ERROR;
}
