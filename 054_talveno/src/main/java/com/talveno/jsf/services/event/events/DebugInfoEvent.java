package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * DebugInfoEvent
 *
 * Publish debugging info that would otherwise be hidden.
 */
public class DebugInfoEvent extends BaseEvent {
    /**
     * Marked DATA at FINEST so debugging detail only shows when the finest level is enabled.
     */
    public static final Event.Type type = Event.Type.DATA;
    public static final Event.Severity severity = Event.Severity.FINEST;
}
