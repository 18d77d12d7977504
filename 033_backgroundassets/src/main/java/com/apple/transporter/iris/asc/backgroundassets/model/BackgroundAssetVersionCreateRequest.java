/*
 * Wraps the data of a create request under a single "data" key for JSON output. The fluent
 * data(...) method sets the field and returns this, so a request can be built in one chained
 * expression; this class has no setter.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The request document that creates a background asset version.
 */
@JsonPropertyOrder({
        BackgroundAssetVersionCreateRequest.JSON_PROPERTY_DATA
})
public class BackgroundAssetVersionCreateRequest {
    public static final String JSON_PROPERTY_DATA = "data";
    private BackgroundAssetVersionCreateRequestData data;

    public BackgroundAssetVersionCreateRequest() {
    }

    // Returns this for chaining, e.g. new BackgroundAssetVersionCreateRequest().data(d) yields the
    // request holding d.
    public BackgroundAssetVersionCreateRequest data(BackgroundAssetVersionCreateRequestData data) {
        this.data = data;
        return this;
    }

    /**
     * Get data
     * @return data
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_DATA)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public BackgroundAssetVersionCreateRequestData getData() {
        return data;
    }

}
