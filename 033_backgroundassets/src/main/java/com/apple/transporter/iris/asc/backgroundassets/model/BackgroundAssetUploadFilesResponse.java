/*
 * Holds a list of upload files, read and written under the data key through a getter and setter
 * pair that Jackson binds to.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * A page of background asset upload files.
 */
@JsonPropertyOrder({
        BackgroundAssetUploadFilesResponse.JSON_PROPERTY_DATA
})
public class BackgroundAssetUploadFilesResponse {
    public static final String JSON_PROPERTY_DATA = "data";
    private List<BackgroundAssetUploadFile> data;

    public BackgroundAssetUploadFilesResponse() {
    }

    /**
     * Get data
     * @return data
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_DATA)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public List<BackgroundAssetUploadFile> getData() {
        return data;
    }

    // Stores the list reference itself, so later changes to the caller's list show through
    // getData; passing null leaves data absent.
    @JsonProperty(JSON_PROPERTY_DATA)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setData(List<BackgroundAssetUploadFile> data) {
        this.data = data;
    }

}
