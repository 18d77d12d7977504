/*
 * Wraps the identifying data of the background asset version that a new upload file is linked to,
 * serialised under a data key. The data type is the one declared for internal beta release
 * relationships, used here as is.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The background asset version a new upload file belongs to.
 */
@JsonPropertyOrder({
        BackgroundAssetUploadFileCreateRequestDataRelationshipsBackgroundAssetVersion.JSON_PROPERTY_DATA
})
public class BackgroundAssetUploadFileCreateRequestDataRelationshipsBackgroundAssetVersion {
    public static final String JSON_PROPERTY_DATA = "data";
    private BackgroundAssetVersionInternalBetaReleaseRelationshipsBackgroundAssetVersionData data;

    public BackgroundAssetUploadFileCreateRequestDataRelationshipsBackgroundAssetVersion() {
    }

    // Returns this, so the wrapper can be built inline while filling in the relationships object.
    public BackgroundAssetUploadFileCreateRequestDataRelationshipsBackgroundAssetVersion data(BackgroundAssetVersionInternalBetaReleaseRelationshipsBackgroundAssetVersionData data) {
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
    public BackgroundAssetVersionInternalBetaReleaseRelationshipsBackgroundAssetVersionData getData() {
        return data;
    }

}
