package com.apple.transporter.iris.session.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import javax.annotation.Nullable;

/**
 * The error source given as a JSON pointer into the request document.
 */
@JsonPropertyOrder({
        ErrorSourcePointer.JSON_PROPERTY_POINTER
})
public class ErrorSourcePointer {
    public static final String JSON_PROPERTY_POINTER = "pointer";
    private String pointer;

    public ErrorSourcePointer() {
    }

    /**
     * Get pointer
     * @return pointer
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_POINTER)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public String getPointer() {
        return pointer;
    }

    @JsonProperty(JSON_PROPERTY_POINTER)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setPointer(String pointer) {
        this.pointer = pointer;
    }

}
