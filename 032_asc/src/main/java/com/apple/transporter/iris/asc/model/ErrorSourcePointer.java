package com.apple.transporter.iris.asc.model;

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

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class ErrorSourcePointer {\n");
        // A null pointer prints as "null", not as an empty value.
        sb.append("    pointer: ").append(toIndentedString(pointer)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        // Indents continuation lines so that a multi-line value stays inside this block.
        return o.toString().replace("\n", "\n    ");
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
        // A null prefix gives top-level keys. A non-null prefix wraps the key in brackets, e.g.
        // prefix "source" gives "source[pointer]=...".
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
            // '/' is encoded too. Example: pointer "/data/attributes" with prefix "source" gives
            // "source[pointer]=%2Fdata%2Fattributes".
            joiner.add(String.format("%spointer%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getPointer()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // Empty string when pointer is null.
        return joiner.toString();
    }
}
