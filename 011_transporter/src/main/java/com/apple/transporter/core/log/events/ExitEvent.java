/*
 * Defines the exit event written as an XML exit element, holding a timestamp attribute and a
 * required integer code.
 */
package com.apple.transporter.core.log.events;

import com.apple.transporter.core.api.EventLogger;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.time.Instant;

import org.immutables.value.Value;

@JacksonXmlRootElement(namespace = "http://content-delivery.itunes.apple.com/transporter/events", localName="exit")
@JsonPropertyOrder({"timestamp","code"})
@Value.Immutable(builder = true)
public interface ExitEvent extends EventLogger.Event {

    // Defaults to Instant.now() at build time when no timestamp is given.
    @JacksonXmlProperty(isAttribute = true, localName="ts")
    @Value.Default
    public default Instant timestamp()
    {
        // defaults when not set
        return Instant.now();
    }

    // A primitive with no absent state, so the builder requires it.
    @JacksonXmlProperty(isAttribute = true)
    public int code();

}
