/*
 * Arguments for reporting one log event on top of the authentication fields; the stack trace is
 * marked invisible for logging while the other event fields are logged.
 */
package com.apple.transporter.core.ws.dto.requests;

import com.apple.transporter.core.jackson.IsoInstantDeserializer;
import com.apple.transporter.core.jackson.IsoInstantSerializer;
import com.apple.transporter.core.util.Log;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.ZonedDateTime;

public class LogToSplunkArguments extends AuthenticationArguments {

    @JsonProperty("name")
    @Log
    public String name;

    @JsonProperty("type")
    @Log
    public String type;

    @JsonProperty("message")
    @Log
    public String message;

    /**
     * Written and read through the paired IsoInstant serializer classes rather than Jackson's
     * default date handling.
     */
    @JsonProperty("timestamp")
    @JsonSerialize(using = IsoInstantSerializer.class)
    @JsonDeserialize(using = IsoInstantDeserializer.class)
    @Log
    public ZonedDateTime timestamp;

    @JsonProperty("stacktrace")
    @Log(Log.Loggability.INVISIBLE)
    public String stacktrace;
}
