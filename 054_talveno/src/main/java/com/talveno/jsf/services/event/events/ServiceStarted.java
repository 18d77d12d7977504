package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * ServiceStarted
 *
 * The Protocol Tunnel Service Has Started, Ready to receive client connections
 */
public class ServiceStarted extends BaseEvent {
    /**
     * INFO so service start is visible at default log levels.
     */
    public static final Event.Type type = Event.Type.STATUS;
    public static final Event.Severity severity = Event.Severity.INFO;
}
