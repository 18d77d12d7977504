/*
 * Holds the relationships of a new background asset version, here a single backgroundAsset link
 * written under the "backgroundAsset" key. The fluent backgroundAsset(...) method stores the link
 * and returns this for chaining, and the annotated getter supplies the value when Jackson writes
 * the object.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The relationships of a new background asset version.
 */
@JsonPropertyOrder({
        BackgroundAssetVersionCreateRequestDataRelationships.JSON_PROPERTY_BACKGROUND_ASSET
})
public class BackgroundAssetVersionCreateRequestDataRelationships {
    public static final String JSON_PROPERTY_BACKGROUND_ASSET = "backgroundAsset";
    private BackgroundAssetVersionCreateRequestDataRelationshipsBackgroundAsset backgroundAsset;

    public BackgroundAssetVersionCreateRequestDataRelationships() {
    }

    // Replaces any link set before. Passing null leaves the field null, and the mapper's inclusion
    // settings then decide whether the key is written.
    public BackgroundAssetVersionCreateRequestDataRelationships backgroundAsset(BackgroundAssetVersionCreateRequestDataRelationshipsBackgroundAsset backgroundAsset) {
        this.backgroundAsset = backgroundAsset;
        return this;
    }

    /**
     * Get backgroundAsset
     * @return backgroundAsset
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_BACKGROUND_ASSET)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public BackgroundAssetVersionCreateRequestDataRelationshipsBackgroundAsset getBackgroundAsset() {
        return backgroundAsset;
    }

}
