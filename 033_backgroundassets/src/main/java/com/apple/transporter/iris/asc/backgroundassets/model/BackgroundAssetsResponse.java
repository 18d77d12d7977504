/*
 * Carries one page of background assets for Jackson. The assets are in data, related background
 * asset versions are in included, and paging details are in meta. Each accessor pair stores and
 * returns its field unchanged, and any field may be null.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * A page of background assets, with the versions they name included.
 */
@JsonPropertyOrder({
        // Output order is data, then included, then meta.
        BackgroundAssetsResponse.JSON_PROPERTY_DATA,
        BackgroundAssetsResponse.JSON_PROPERTY_INCLUDED,
        BackgroundAssetsResponse.JSON_PROPERTY_META
})
public class BackgroundAssetsResponse {
    public static final String JSON_PROPERTY_DATA = "data";
    private List<BackgroundAsset> data;

    public static final String JSON_PROPERTY_INCLUDED = "included";
    // Entries here are BackgroundAssetVersion objects, the same type that
    // BackgroundAssetVersionsResponse uses for its data.
    private List<BackgroundAssetVersion> included;

    public static final String JSON_PROPERTY_META = "meta";
    // meta holds a PagingInformation whose paging object carries total, limit and nextCursor.
    private PagingInformation meta;

    public BackgroundAssetsResponse() {
    }

    /**
     * Get data
     * @return data
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_DATA)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public List<BackgroundAsset> getData() {
        return data;
    }

    @JsonProperty(JSON_PROPERTY_DATA)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setData(List<BackgroundAsset> data) {
        this.data = data;
    }

    /**
     * Get included
     * @return included
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_INCLUDED)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public List<BackgroundAssetVersion> getIncluded() {
        return included;
    }

    @JsonProperty(JSON_PROPERTY_INCLUDED)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setIncluded(List<BackgroundAssetVersion> included) {
        // Stores the list reference it is given, with no copy or null check.
        this.included = included;
    }

    /**
     * Get meta
     * @return meta
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_META)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public PagingInformation getMeta() {
        return meta;
    }

    @JsonProperty(JSON_PROPERTY_META)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setMeta(PagingInformation meta) {
        this.meta = meta;
    }

}
