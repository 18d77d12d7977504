/*
 * Carries the two fields an update may change, a source file checksum and an uploaded flag. Each
 * is settable by a chainable method and read through an annotated getter for Jackson.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The changed attributes of a background asset upload file.
 */
@JsonPropertyOrder({
        BackgroundAssetUploadFileUpdateRequestDataAttributes.JSON_PROPERTY_SOURCE_FILE_CHECKSUM,
        BackgroundAssetUploadFileUpdateRequestDataAttributes.JSON_PROPERTY_UPLOADED
})
public class BackgroundAssetUploadFileUpdateRequestDataAttributes {
    public static final String JSON_PROPERTY_SOURCE_FILE_CHECKSUM = "sourceFileChecksum";
    private String sourceFileChecksum;

    public static final String JSON_PROPERTY_UPLOADED = "uploaded";
    // Boxed Boolean, so it has three states: true, false, and null for not set.
    private Boolean uploaded;

    public BackgroundAssetUploadFileUpdateRequestDataAttributes() {
    }

    // The checksum string is stored as given, with no format check.
    public BackgroundAssetUploadFileUpdateRequestDataAttributes sourceFileChecksum(String sourceFileChecksum) {
        this.sourceFileChecksum = sourceFileChecksum;
        return this;
    }

    /**
     * Get sourceFileChecksum
     * @return sourceFileChecksum
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_SOURCE_FILE_CHECKSUM)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public String getSourceFileChecksum() {
        return sourceFileChecksum;
    }

    // Returns this, so the checksum and the flag can be set together in one chained expression.
    public BackgroundAssetUploadFileUpdateRequestDataAttributes uploaded(Boolean uploaded) {
        this.uploaded = uploaded;
        return this;
    }

    /**
     * Get uploaded
     * @return uploaded
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_UPLOADED)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public Boolean getUploaded() {
        return uploaded;
    }

}
