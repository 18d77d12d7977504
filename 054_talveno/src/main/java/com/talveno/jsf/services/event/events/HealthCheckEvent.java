package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * HealthCheckEvent - used to send health check info that might not otherwise be visible in logs.
 */
public class HealthCheckEvent extends BaseEvent {
    /**
     * Same type and severity as BaseEvent, declared so the class states its own values.
     */
    public static final Event.Type type = Event.Type.STATUS;
    public static final Event.Severity severity = Event.Severity.INFO;
}
