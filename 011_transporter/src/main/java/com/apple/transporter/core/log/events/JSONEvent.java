/*
 * Describes a log event that wraps a JSON string. In XML, the timestamp and type become attributes
 * and the JSON becomes element text. ImmutableJSONEvent implements it, and its build() fails
 * unless type and json are both set.
 */
package com.apple.transporter.core.log.events;

import com.apple.transporter.core.api.EventLogger;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import java.time.Instant;

import org.immutables.value.Value;

@Value.Immutable(builder = true)
@JsonPropertyOrder({"timestamp", "type", "json"})
@JacksonXmlRootElement(namespace = "http://content-delivery.example/transporter/events", localName = "json")
public interface JSONEvent extends EventLogger.Event {
	// Called only when the builder was given no timestamp, so the event is stamped at the moment
	// build() runs.
	default @JacksonXmlProperty(isAttribute = true, localName = "ts") @Value.Default Instant timestamp() {
		return Instant.now();
	}

	@JacksonXmlProperty(isAttribute = true)
	String type();

	@JacksonXmlText
	String json();
}
