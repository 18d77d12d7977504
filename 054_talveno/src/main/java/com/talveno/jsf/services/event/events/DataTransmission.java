package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * DataTransmission
 *
 * Event published by AcceptedConnection on receipt or transmission of data.
 *
 */
public class DataTransmission  extends BaseEvent {
    /**
     * Data-type event at FINEST, so per-transfer records stay below normal log levels.
     */
    public static final Event.Type type = Event.Type.DATA;
    public static final Event.Severity severity = Event.Severity.FINEST;
    /**
     * RECEIVE for bytes read from the socket, TRANSMIT for bytes written.
     */
    public enum Direction { RECEIVE, TRANSMIT };
}
