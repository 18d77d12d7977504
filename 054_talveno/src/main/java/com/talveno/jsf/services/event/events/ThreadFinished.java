package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * ThreadFinished
 *
 * A protocol client thread has finished
 */
public class ThreadFinished  extends BaseEvent {
    /**
     * FINER, the same level as ThreadStarted so both ends of a thread pair appear together.
     */
    public static final Event.Type type = Event.Type.STATUS;
    public static final Event.Severity severity = Event.Severity.FINER;
}
