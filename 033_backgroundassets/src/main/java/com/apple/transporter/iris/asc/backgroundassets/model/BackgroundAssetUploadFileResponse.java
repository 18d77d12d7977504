/*
 * Holds the single upload file returned for one resource, read and written under the data key
 * through a plain getter and setter pair that Jackson binds to.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * A single background asset upload file.
 */
@JsonPropertyOrder({
        BackgroundAssetUploadFileResponse.JSON_PROPERTY_DATA
})
public class BackgroundAssetUploadFileResponse {
    public static final String JSON_PROPERTY_DATA = "data";
    private BackgroundAssetUploadFile data;

    public BackgroundAssetUploadFileResponse() {
    }

    /**
     * Get data
     * @return data
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_DATA)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public BackgroundAssetUploadFile getData() {
        return data;
    }

    // Annotated with the same key as the getter, so Jackson uses it to fill data when reading a
    // response body.
    @JsonProperty(JSON_PROPERTY_DATA)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setData(BackgroundAssetUploadFile data) {
        this.data = data;
    }

}
