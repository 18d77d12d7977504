/*
 * Holds one entry of an error document: an id, a status, a code, a title, a detail and a source.
 * Jackson reads and writes each of these through the paired getters and setters. The JSON_PROPERTY
 * constants give the property names, and both the annotations and the ordering list use them, so
 * renaming a property means changing only its constant.
 */
package com.apple.transporter.iris.asc.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * One error of an error document.
 */
@JsonPropertyOrder({
        // Jackson writes the six properties in this order, whatever order the fields are declared
        // in below.
        ErrorResponseErrorsInner.JSON_PROPERTY_ID,
        ErrorResponseErrorsInner.JSON_PROPERTY_STATUS,
        ErrorResponseErrorsInner.JSON_PROPERTY_CODE,
        ErrorResponseErrorsInner.JSON_PROPERTY_TITLE,
        ErrorResponseErrorsInner.JSON_PROPERTY_DETAIL,
        ErrorResponseErrorsInner.JSON_PROPERTY_SOURCE
})
public class ErrorResponseErrorsInner {
    public static final String JSON_PROPERTY_ID = "id";
    private String id;

    public static final String JSON_PROPERTY_STATUS = "status";
    // The status is held as a string, so code that compares it with a numeric status must convert
    // it first.
    private String status;

    public static final String JSON_PROPERTY_CODE = "code";
    private String code;

    public static final String JSON_PROPERTY_TITLE = "title";
    private String title;

    public static final String JSON_PROPERTY_DETAIL = "detail";
    private String detail;

    public static final String JSON_PROPERTY_SOURCE = "source";
    // A nested object with a type of its own. It stays null when the error document carries no
    // source.
    private ErrorResponseErrorsInnerSource source;

    // Every field starts as null, so each getter may return null until Jackson or a setter fills
    // it, as the Nullable marks say.
    public ErrorResponseErrorsInner() {
    }

    /**
     * Get id
     * @return id
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_ID)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public String getId() {
        return id;
    }

    @JsonProperty(JSON_PROPERTY_ID)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setId(String id) {
        // Each setter stores the value as given without checks, so null and empty strings are kept
        // as they are.
        this.id = id;
    }

    /**
     * Get status
     * @return status
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_STATUS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public String getStatus() {
        return status;
    }

    @JsonProperty(JSON_PROPERTY_STATUS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Get code
     * @return code
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_CODE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public String getCode() {
        return code;
    }

    @JsonProperty(JSON_PROPERTY_CODE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Get title
     * @return title
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_TITLE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public String getTitle() {
        return title;
    }

    @JsonProperty(JSON_PROPERTY_TITLE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Get detail
     * @return detail
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_DETAIL)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public String getDetail() {
        return detail;
    }

    @JsonProperty(JSON_PROPERTY_DETAIL)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * Get source
     * @return source
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_SOURCE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public ErrorResponseErrorsInnerSource getSource() {
        return source;
    }

    @JsonProperty(JSON_PROPERTY_SOURCE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setSource(ErrorResponseErrorsInnerSource source) {
        this.source = source;
    }

}
