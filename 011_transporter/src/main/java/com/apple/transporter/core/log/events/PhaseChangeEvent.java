/*
 * Describes a named phase-change event with an optional type and text. In XML, name and type are
 * attributes and text is element content. ImmutablePhaseChangeEvent implements it, and name is its
 * only required value.
 */
package com.apple.transporter.core.log.events;

import com.apple.transporter.core.api.EventLogger;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import java.time.Instant;
import java.util.Optional;

import org.immutables.value.Value;

@Value.Immutable(builder = true)
@JsonPropertyOrder({"timestamp", "name", "format", "text"})
@JacksonXmlRootElement(namespace = "http://content-delivery.example/transporter/events", localName = "phase-change")
public interface PhaseChangeEvent extends EventLogger.Event {
    // A builder with no timestamp falls back to Instant.now() when build() runs.
    default @JacksonXmlProperty(isAttribute = true, localName = "ts") @Value.Default Instant timestamp() {
        return Instant.now();
    }

    // If this is never set, build() throws IllegalStateException naming it.
    @JacksonXmlProperty(isAttribute = true)
    String name();

    @JacksonXmlProperty(isAttribute = true)
    Optional<String> type();

    @JacksonXmlText
    Optional<String> text();
}
