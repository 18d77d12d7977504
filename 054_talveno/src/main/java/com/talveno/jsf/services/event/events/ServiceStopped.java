package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * ServiceStopped
 *
 * The Protocol Tunnel Service Has Stopped
 */
public class ServiceStopped extends BaseEvent {
    /**
     * INFO, matching ServiceStarted so both ends of the service lifetime log together.
     */
    public static final Event.Type type = Event.Type.STATUS;
    public static final Event.Severity severity = Event.Severity.INFO;
}
