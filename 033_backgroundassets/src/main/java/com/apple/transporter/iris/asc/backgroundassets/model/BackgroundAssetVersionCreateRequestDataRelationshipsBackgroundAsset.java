/*
 * Links a new version to its parent background asset by wrapping an identifier object under the
 * "data" key. It is filled by the chained data(...) call and placed inside the relationships
 * object of the create request.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The background asset a new version belongs to.
 */
@JsonPropertyOrder({
        BackgroundAssetVersionCreateRequestDataRelationshipsBackgroundAsset.JSON_PROPERTY_DATA
})
public class BackgroundAssetVersionCreateRequestDataRelationshipsBackgroundAsset {
    public static final String JSON_PROPERTY_DATA = "data";
    private AppBackgroundAssetsLinkagesResponseDataInner data;

    public BackgroundAssetVersionCreateRequestDataRelationshipsBackgroundAsset() {
    }

    // Returns this, so the link can be built inline, e.g. backgroundAsset(new
    // BackgroundAssetVersionCreateRequestDataRelationshipsBackgroundAsset().data(ref)).
    public BackgroundAssetVersionCreateRequestDataRelationshipsBackgroundAsset data(AppBackgroundAssetsLinkagesResponseDataInner data) {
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
    public AppBackgroundAssetsLinkagesResponseDataInner getData() {
        return data;
    }

}
