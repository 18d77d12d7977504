/*
 * Wraps one background asset version in data and its related resources in included, so Jackson can
 * read or write them as JSON. The two properties are independent, and either may be null. Setters
 * keep the object or list they are given as-is, without checks.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * A single background asset version, with its included releases.
 */
@JsonPropertyOrder({
        // Serialization writes data before included.
        BackgroundAssetVersionResponse.JSON_PROPERTY_DATA,
        BackgroundAssetVersionResponse.JSON_PROPERTY_INCLUDED
})
public class BackgroundAssetVersionResponse {
    // The JSON key names are constants so that the order annotation and each accessor share one
    // spelling.
    public static final String JSON_PROPERTY_DATA = "data";
    private BackgroundAssetVersion data;

    public static final String JSON_PROPERTY_INCLUDED = "included";
    private List<BackgroundAssetVersionResponseIncludedInner> included;

    public BackgroundAssetVersionResponse() {
    }

    /**
     * Get data
     * @return data
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_DATA)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public BackgroundAssetVersion getData() {
        return data;
    }

    @JsonProperty(JSON_PROPERTY_DATA)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setData(BackgroundAssetVersion data) {
        this.data = data;
    }

    /**
     * Get included
     * @return included
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_INCLUDED)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public List<BackgroundAssetVersionResponseIncludedInner> getIncluded() {
        return included;
    }

    @JsonProperty(JSON_PROPERTY_INCLUDED)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setIncluded(List<BackgroundAssetVersionResponseIncludedInner> included) {
        // Stores the caller's list itself, not a copy, so later edits to that list show up here.
        this.included = included;
    }

}
