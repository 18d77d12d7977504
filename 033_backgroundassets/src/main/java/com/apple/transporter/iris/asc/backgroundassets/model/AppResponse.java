/*
 * Wraps a single App under the JSON key data, as a bean that Jackson fills through setData and
 * writes through getData.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * A single app resource.
 */
@JsonPropertyOrder({
        AppResponse.JSON_PROPERTY_DATA
})
public class AppResponse {
    public static final String JSON_PROPERTY_DATA = "data";
    // Stays null when the document has no data key or sets it to null, so callers of getData must
    // check for that.
    private App data;

    public AppResponse() {
    }

    /**
     * Get data
     * @return data
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_DATA)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public App getData() {
        return data;
    }

    @JsonProperty(JSON_PROPERTY_DATA)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setData(App data) {
        this.data = data;
    }

}
