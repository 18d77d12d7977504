package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * StdErrEvent - Error from stderr of a client protocol tunnel thread.
 */
public class StdErrEvent extends BaseEvent {
    /**
     * DATA type like StdOutEvent, but at ERROR instead of INFO.
     */
    public static final Event.Type type = Event.Type.DATA;
    public static final Event.Severity severity = Event.Severity.ERROR;
}
