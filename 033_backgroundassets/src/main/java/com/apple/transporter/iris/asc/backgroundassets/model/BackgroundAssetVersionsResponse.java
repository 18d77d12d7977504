/*
 * Carries one page of background asset versions for Jackson. The versions are a list in data,
 * related resources are in included, and paging details are in meta. Each property is a plain
 * field with a getter and a setter that stores the given reference. Any of them may be null, for
 * instance when the JSON lacks that key.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * A page of background asset versions, with their included releases.
 */
@JsonPropertyOrder({
        // Serialization writes data, then included, then meta.
        BackgroundAssetVersionsResponse.JSON_PROPERTY_DATA,
        BackgroundAssetVersionsResponse.JSON_PROPERTY_INCLUDED,
        BackgroundAssetVersionsResponse.JSON_PROPERTY_META
})
public class BackgroundAssetVersionsResponse {
    public static final String JSON_PROPERTY_DATA = "data";
    private List<BackgroundAssetVersion> data;

    public static final String JSON_PROPERTY_INCLUDED = "included";
    private List<BackgroundAssetVersionResponseIncludedInner> included;

    public static final String JSON_PROPERTY_META = "meta";
    // meta holds a PagingInformation whose nested paging object carries the total, the limit and
    // the next-page cursor.
    private PagingInformation meta;

    public BackgroundAssetVersionsResponse() {
    }

    /**
     * Get data
     * @return data
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_DATA)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public List<BackgroundAssetVersion> getData() {
        return data;
    }

    @JsonProperty(JSON_PROPERTY_DATA)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setData(List<BackgroundAssetVersion> data) {
        // Keeps the caller's list, not a copy, so adding to that list later also changes data
        // here.
        this.data = data;
    }

    /**
     * Get included
     * @return included
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_INCLUDED)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public List<BackgroundAssetVersionResponseIncludedInner> getIncluded() {
        return included;
    }

    @JsonProperty(JSON_PROPERTY_INCLUDED)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setIncluded(List<BackgroundAssetVersionResponseIncludedInner> included) {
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
        // Passing null clears meta. Under USE_DEFAULTS, whether a null is then written depends on
        // the mapper's default inclusion.
        this.meta = meta;
    }

}
