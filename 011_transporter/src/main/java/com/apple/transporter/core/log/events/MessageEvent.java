/*
 * Describes a leveled text message with an optional source, numeric code and help. In XML,
 * everything but the text becomes an attribute and the text is element content.
 * ImmutableMessageEvent implements it and requires level and text.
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
@JsonPropertyOrder({"timestamp", "level", "source", "code", "help", "text"})
@JacksonXmlRootElement(namespace = "http://content-delivery.example/transporter/events", localName = "msg")
public interface MessageEvent extends EventLogger.Event {
    default @JacksonXmlProperty(isAttribute = true, localName = "ts") @Value.Default Instant timestamp() {
        return Instant.now();
    }

    @JacksonXmlProperty(isAttribute = true)
    String level();

    // An empty Optional here, as for code and help, leaves the field null, so toString omits it
    // and equality treats two absent values as equal.
    @JacksonXmlProperty(isAttribute = true)
    Optional<String> source();

    @JacksonXmlProperty(isAttribute = true)
    Optional<Integer> code();

    @JacksonXmlProperty(isAttribute = true)
    Optional<String> help();

    @JacksonXmlText
    String text();
}
