/*
 * Names the app a new background asset belongs to, as the single member app inside relationships
 * in the create request.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The relationships of a new background asset.
 */
@JsonPropertyOrder({
        BackgroundAssetCreateRequestDataRelationships.JSON_PROPERTY_APP
})
public class BackgroundAssetCreateRequestDataRelationships {
    public static final String JSON_PROPERTY_APP = "app";
    private BackgroundAssetCreateRequestDataRelationshipsApp app;

    public BackgroundAssetCreateRequestDataRelationships() {
    }

    // Stores the app link and returns this. There is no annotated setter, so this method is the
    // only way shown to fill the field, and Jackson writes it through getApp.
    public BackgroundAssetCreateRequestDataRelationships app(BackgroundAssetCreateRequestDataRelationshipsApp app) {
        this.app = app;
        return this;
    }

    /**
     * Get app
     * @return app
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_APP)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public BackgroundAssetCreateRequestDataRelationshipsApp getApp() {
        return app;
    }

}
