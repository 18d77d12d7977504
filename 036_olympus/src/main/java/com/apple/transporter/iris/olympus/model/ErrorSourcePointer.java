package com.apple.transporter.iris.olympus.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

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

    /**
     * Convert the instance into URL query string.
     *
     * @param prefix prefix of the query string
     * @return URL query string
     */
    public String toUrlQueryString(String prefix) {
        String suffix = "";
        String containerSuffix = "";
        String containerPrefix = "";
        if (prefix == null) {
            // style=form, explode=true, e.g. /pet?name=cat&type=manx
            prefix = "";
        } else {
            // deepObject style e.g. /pet?id[name]=cat&id[type]=manx
            prefix = prefix + "[";
            suffix = "]";
            containerSuffix = "]";
            containerPrefix = "[";
        }

        StringJoiner joiner = new StringJoiner("&");

        // add `pointer` to the URL query string
        if (getPointer() != null) {
            joiner.add(String.format("%spointer%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getPointer()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        return joiner.toString();
    }
}
