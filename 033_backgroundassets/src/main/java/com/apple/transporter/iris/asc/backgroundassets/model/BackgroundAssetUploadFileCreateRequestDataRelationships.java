/*
 * Holds the relationships part of a create request, which here is a single backgroundAssetVersion
 * entry written under that key. The entry is set by a chainable method that returns this and is
 * read through the annotated getter Jackson uses for serialisation.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The relationships of a new background asset upload file.
 */
@JsonPropertyOrder({
        BackgroundAssetUploadFileCreateRequestDataRelationships.JSON_PROPERTY_BACKGROUND_ASSET_VERSION
})
public class BackgroundAssetUploadFileCreateRequestDataRelationships {
    public static final String JSON_PROPERTY_BACKGROUND_ASSET_VERSION = "backgroundAssetVersion";
    private BackgroundAssetUploadFileCreateRequestDataRelationshipsBackgroundAssetVersion backgroundAssetVersion;

    public BackgroundAssetUploadFileCreateRequestDataRelationships() {
    }

    // Overwrites any earlier value and returns this same object, so it can be chained inside the
    // relationships(...) call on the request data.
    public BackgroundAssetUploadFileCreateRequestDataRelationships backgroundAssetVersion(BackgroundAssetUploadFileCreateRequestDataRelationshipsBackgroundAssetVersion backgroundAssetVersion) {
        this.backgroundAssetVersion = backgroundAssetVersion;
        return this;
    }

    /**
     * Get backgroundAssetVersion
     * @return backgroundAssetVersion
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_BACKGROUND_ASSET_VERSION)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public BackgroundAssetUploadFileCreateRequestDataRelationshipsBackgroundAssetVersion getBackgroundAssetVersion() {
        return backgroundAssetVersion;
    }

}
