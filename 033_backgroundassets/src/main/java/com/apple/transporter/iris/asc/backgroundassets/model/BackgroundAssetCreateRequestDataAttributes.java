/*
 * Holds the asset pack identifier of a new background asset, the single member written under
 * attributes in the create request.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The attributes of a new background asset.
 */
@JsonPropertyOrder({
        BackgroundAssetCreateRequestDataAttributes.JSON_PROPERTY_ASSET_PACK_IDENTIFIER
})
public class BackgroundAssetCreateRequestDataAttributes {
    public static final String JSON_PROPERTY_ASSET_PACK_IDENTIFIER = "assetPackIdentifier";
    private String assetPackIdentifier;

    public BackgroundAssetCreateRequestDataAttributes() {
    }

    // Stores the identifier and returns this, so it can be built inline inside a call to
    // BackgroundAssetCreateRequestData.attributes. The value is passed on unchanged, with no check
    // for null or blank text.
    public BackgroundAssetCreateRequestDataAttributes assetPackIdentifier(String assetPackIdentifier) {
        this.assetPackIdentifier = assetPackIdentifier;
        return this;
    }

    /**
     * Get assetPackIdentifier
     * @return assetPackIdentifier
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_ASSET_PACK_IDENTIFIER)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public String getAssetPackIdentifier() {
        return assetPackIdentifier;
    }

}
