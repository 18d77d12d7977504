/*
 * Wraps the link to the owning app under the key data, which gives the create request its
 * relationships, app, data path.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The app a new background asset belongs to.
 */
@JsonPropertyOrder({
        BackgroundAssetCreateRequestDataRelationshipsApp.JSON_PROPERTY_DATA
})
public class BackgroundAssetCreateRequestDataRelationshipsApp {
    public static final String JSON_PROPERTY_DATA = "data";
    private PrereleaseVersionRelationshipsAppData data;

    public BackgroundAssetCreateRequestDataRelationshipsApp() {
    }

    // Stores the link object and returns this for chaining. The object is held by reference, so
    // changing the argument later also changes what is written.
    public BackgroundAssetCreateRequestDataRelationshipsApp data(PrereleaseVersionRelationshipsAppData data) {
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
    public PrereleaseVersionRelationshipsAppData getData() {
        return data;
    }

}
