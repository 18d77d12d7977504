/*
 * Wraps one create-request data object so that Jackson serialises it under the top-level data key.
 * data(...) sets it and returns this so construction can be chained, and getData exposes it for
 * serialisation.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The request document that creates a background asset upload file.
 */
@JsonPropertyOrder({
        BackgroundAssetUploadFileCreateRequest.JSON_PROPERTY_DATA
})
public class BackgroundAssetUploadFileCreateRequest {
    public static final String JSON_PROPERTY_DATA = "data";
    private BackgroundAssetUploadFileCreateRequestData data;

    public BackgroundAssetUploadFileCreateRequest() {
    }

    // Returns this instance rather than a copy, so chained calls all change the same request.
    public BackgroundAssetUploadFileCreateRequest data(BackgroundAssetUploadFileCreateRequestData data) {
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
    public BackgroundAssetUploadFileCreateRequestData getData() {
        return data;
    }

}
