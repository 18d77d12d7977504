package com.apple.transporter.transport.s3.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * The XML error body an object store sends with a failed part request, e.g.
 * {@code <Error><Code>SlowDown</Code><Message>Please reduce your request rate.</Message></Error>}.
 * The HTTP status is not in the body; the uploader sets it from the response.
 */
@JacksonXmlRootElement(localName = "Error")
@JsonIgnoreProperties(ignoreUnknown = true)
public class S3Error {
    /**
     * Any element other than Code and Message, such as a request id, is skipped by the class-level
     * setting rather than failing the parse.
     */
    @JsonProperty("Code")
    public String code;

    @JsonProperty("Message")
    public String message;

    /**
     * Not part of the body, so parsing leaves it at 0 until the uploader sets it from the
     * response.
     */
    @JsonIgnore
    public int httpStatusCode;
}
