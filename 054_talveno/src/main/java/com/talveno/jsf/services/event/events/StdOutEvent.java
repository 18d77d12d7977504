package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * StdOutEvent - Output from stdout of a client protocol tunnel thread.
 */
public class StdOutEvent  extends BaseEvent {
    /**
     * DATA type at INFO, so captured stdout shows at normal log levels.
     */
    public static final Event.Type type = Event.Type.DATA;
    public static final Event.Severity severity = Event.Severity.INFO;
}
