package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * ThreadStarted
 *
 * A protocol client thread has started
 */
public class ThreadStarted  extends BaseEvent {
    /**
     * FINER, paired with ThreadFinished.
     */
    public static final Event.Type type = Event.Type.STATUS;
    public static final Event.Severity severity = Event.Severity.FINER;
}
