/*
 * Wraps a single BackgroundAsset under the key data. Jackson fills it through setData when reading
 * a response, after which getData gives the asset with its id, attributes and relationships.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * A single background asset resource.
 */
@JsonPropertyOrder({
        BackgroundAssetResponse.JSON_PROPERTY_DATA
})
public class BackgroundAssetResponse {
    public static final String JSON_PROPERTY_DATA = "data";
    // Null when the response has no data member, so callers must check it before reading the
    // asset.
    private BackgroundAsset data;

    public BackgroundAssetResponse() {
    }

    /**
     * Get data
     * @return data
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_DATA)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public BackgroundAsset getData() {
        return data;
    }

    @JsonProperty(JSON_PROPERTY_DATA)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setData(BackgroundAsset data) {
        this.data = data;
    }

}
