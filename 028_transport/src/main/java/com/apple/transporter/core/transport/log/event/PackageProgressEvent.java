/*
 * Defines the attributes of one package-progress event and how Jackson writes it as XML, each
 * attribute on a package-progress root element in the listed order. The Immutables processor
 * generates ImmutablePackageProgressEvent from this interface, and its builder requires every
 * attribute except timestamp.
 */
package com.apple.transporter.core.transport.log.event;

import com.apple.transporter.core.api.EventLogger;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.time.Instant;

import org.immutables.value.Value;

@Value.Immutable(builder = true)
@JacksonXmlRootElement(localName = "package-progress",
    namespace = "http://content-delivery.itunes.apple.com/transporter/events")
@JsonPropertyOrder(value = { //
    "timestamp", //
    "package", //
    "fileCount", //
    "retransmitted", //
    "sent", //
    "size", //
    "percentage", //
    "throughput", //
    "throughputUnit", //
    "seconds" //
})
public interface PackageProgressEvent extends EventLogger.Event {
    // When the builder gets no timestamp, construction falls back to this default, so the event is
    // stamped with the current time at build.
    @Value.Default
    @JacksonXmlProperty(isAttribute = true, localName = "ts")
    default Instant timestamp() {
        return Instant.now();
    }
    // Serialized under the name "package", which is why the property order lists "package" instead
    // of packageName.
    @JacksonXmlProperty(isAttribute = true, localName = "package")
    String packageName();
    @JacksonXmlProperty(isAttribute = true)
    int fileCount();
    @JacksonXmlProperty(isAttribute = true)
    long retransmitted();
    @JacksonXmlProperty(isAttribute = true)
    long sent();
    @JacksonXmlProperty(isAttribute = true)
    long size();
    @JacksonXmlProperty(isAttribute = true)
    double percentage();
    @JacksonXmlProperty(isAttribute = true)
    double throughput();
    @JacksonXmlProperty(isAttribute = true)
    String throughputUnit();
    @JacksonXmlProperty(isAttribute = true)
    double seconds();
}
