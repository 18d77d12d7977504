/*
 * Describes one file's upload progress as an immutable event that Jackson writes as an XML
 * file-progress element in the transporter events namespace, with every value as an attribute in
 * the listed order. Immutables generates the implementation from these accessors, and every value
 * except the timestamp is required.
 */
package com.apple.transporter.core.transport.log.event;

import com.apple.transporter.core.api.EventLogger;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.time.Instant;

import org.immutables.value.Value;

@Value.Immutable(builder = true)
@JacksonXmlRootElement(localName =  "file-progress",namespace = "http://content-delivery.itunes.apple.com/transporter/events")
@JsonPropertyOrder({"timestamp", "package", "file", "previouslySent", "retransmitted", "sent", "size", "percentage"})
public interface FileProgressEvent extends EventLogger.Event {

    // Called only when the builder was given no timestamp, so the event records the instant it was
    // built.
    @Value.Default
    @JacksonXmlProperty(isAttribute = true, localName = "ts")
    default Instant timestamp() {
        return Instant.now();
    }

    @JacksonXmlProperty(isAttribute = true, localName = "package")
    String packageName();

    @JacksonXmlProperty(isAttribute = true)
    String file();

    @JacksonXmlProperty(isAttribute = true)
    long previouslySent();

    @JacksonXmlProperty(isAttribute = true)
    long retransmitted();

    @JacksonXmlProperty(isAttribute = true)
    long sent();

    @JacksonXmlProperty(isAttribute = true)
    long size();

    @JacksonXmlProperty(isAttribute = true)
    double percentage();
}
