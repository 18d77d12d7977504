/*
 * Wraps one update-request data object under the top-level data key. It is set through a chainable
 * method that returns this and is read by the annotated getter when Jackson writes the request
 * body.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The request document that updates a background asset upload file.
 */
@JsonPropertyOrder({
        BackgroundAssetUploadFileUpdateRequest.JSON_PROPERTY_DATA
})
public class BackgroundAssetUploadFileUpdateRequest {
    public static final String JSON_PROPERTY_DATA = "data";
    private BackgroundAssetUploadFileUpdateRequestData data;

    public BackgroundAssetUploadFileUpdateRequest() {
    }

    // Replaces any earlier data on this same instance, so calling it twice keeps only the second
    // value.
    public BackgroundAssetUploadFileUpdateRequest data(BackgroundAssetUploadFileUpdateRequestData data) {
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
    public BackgroundAssetUploadFileUpdateRequestData getData() {
        return data;
    }

}
