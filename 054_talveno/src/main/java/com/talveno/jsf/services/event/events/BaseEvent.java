package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * BaseEvent - base for all Protocol Tunnel events.
 */
public abstract class BaseEvent {
    /**
     * These static fields are hidden, not overridden, by each subclass, so they must be read
     * through the concrete class, never through a BaseEvent reference.
     */
    public static final Event.Type type = Event.Type.STATUS;
    public static final Event.Severity severity = Event.Severity.INFO;

}
