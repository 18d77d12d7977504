/*
 * Defines the error event that Jackson writes as an XML error element in the events namespace,
 * with an Immutables-built implementation. The timestamp, source, code, correlation keys and help
 * link become short-named attributes, while message and stacktrace become child elements. Only
 * message is required; the rest are optional. getStackTrace turns a throwable into text for the
 * stacktrace field.
 */
package com.apple.transporter.core.log.events;

import com.apple.transporter.core.api.EventLogger;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.Optional;

import org.immutables.value.Value;

/**
 * Error event, serialized as an {@code error} element.
 * <p>
 * Elements in the error node:
 * ATTRIBUTES:
 * ts: timestamp
 * source
 * code
 * tck: correlationKey
 * jck: jingleCorrelationKey
 * help: helpLink
 * <p>
 * CHILD ELEMENTS:
 * message
 * stacktrace
 */
@JsonPropertyOrder({"timestamp","source","code","correlationKey","jingleCorrelationKey","help","message","stacktrace"})
@JacksonXmlRootElement(namespace = "http://content-delivery.itunes.apple.com/transporter/events", localName="error")
@Value.Immutable(builder = true)
public interface ErrorEvent extends EventLogger.Event {

    // Evaluated when the builder leaves timestamp unset, so the default is the build time, not the
    // serialization time.
    @JacksonXmlProperty(isAttribute = true, localName="ts")
    @Value.Default
    public default Instant timestamp()
    {
        // defaults when not set
        return Instant.now();
    }

    @JacksonXmlProperty(isAttribute = true)
    public Optional<String> source();

    @JacksonXmlProperty(isAttribute = true)
    public Optional<Integer> code();

    @JacksonXmlProperty(isAttribute = true, localName="tck")
    public Optional<String> correlationKey();

    @JacksonXmlProperty(isAttribute = true, localName="jck")
    public Optional<String> jingleCorrelationKey();

    @JacksonXmlProperty(isAttribute = true, localName="help")
    public Optional<String> helpLink();

    // The only non-Optional value, so building without it throws IllegalStateException.
    @JacksonXmlProperty(namespace = "http://content-delivery.itunes.apple.com/transporter/events", localName="message")
    public String message();

    @JacksonXmlProperty(namespace = "http://content-delivery.itunes.apple.com/transporter/events", localName="stacktrace")
    public Optional<String> stacktrace();

	// A null throwable gives an empty string, not an absent value; the writer is closed before the
	// buffer is read, so the whole trace is flushed into it.
	static String getStackTrace(final Throwable aThrowable) {
		if (null == aThrowable) {
			return "";
		}
		final StringWriter stackTraceSW = new StringWriter();
		try (PrintWriter printWriter = new PrintWriter(stackTraceSW)) {
			aThrowable.printStackTrace( printWriter );
		}

		return stackTraceSW.toString();
	}
}
