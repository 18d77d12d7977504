/*
 * Marks an encountered IOException as an event with PROBLEM type and ERROR severity.
 */
package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * IOExceptionEvent - An IOException has been encountered.
 */
public class IOExceptionEvent extends BaseEvent {
    /**
     * These static fields hide BaseEvent's STATUS and INFO values, so read them through this
     * class.
     */
    public static final Event.Type type = Event.Type.PROBLEM;
    public static final Event.Severity severity = Event.Severity.ERROR;
}
