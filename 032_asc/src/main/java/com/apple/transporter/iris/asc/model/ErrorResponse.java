/*
 * Holds the list of errors returned by a failed call. Jackson reads and writes it under the
 * property name in JSON_PROPERTY_ERRORS.
 */
package com.apple.transporter.iris.asc.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * The error document of a failed call.
 */
@JsonPropertyOrder({
        ErrorResponse.JSON_PROPERTY_ERRORS
})
public class ErrorResponse {
    public static final String JSON_PROPERTY_ERRORS = "errors";
    // Stays null until it is set or filled by Jackson. The getter returns this same list
    // reference, so changes made through it show in this object.
    private List<ErrorResponseErrorsInner> errors;

    public ErrorResponse() {
    }

    /**
     * Get errors
     * @return errors
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_ERRORS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public List<ErrorResponseErrorsInner> getErrors() {
        return errors;
    }

    @JsonProperty(JSON_PROPERTY_ERRORS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setErrors(List<ErrorResponseErrorsInner> errors) {
        this.errors = errors;
    }

}
