package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.StringJoiner;

/**
 * The internal beta release relationship of a background asset version.
 */
@JsonPropertyOrder({
        // data is the only property, so its query string is the whole result.
        BackgroundAssetVersionRelationshipsInternalBetaRelease.JSON_PROPERTY_DATA
})
public class BackgroundAssetVersionRelationshipsInternalBetaRelease {
    public static final String JSON_PROPERTY_DATA = "data";
    private BackgroundAssetVersionRelationshipsInternalBetaReleaseData data;

    public BackgroundAssetVersionRelationshipsInternalBetaRelease() {
    }

    /**
     * Get data
     * @return data
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_DATA)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public BackgroundAssetVersionRelationshipsInternalBetaReleaseData getData() {
        // This is null when unset or absent from the JSON.
        return data;
    }

    @JsonProperty(JSON_PROPERTY_DATA)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setData(BackgroundAssetVersionRelationshipsInternalBetaReleaseData data) {
        this.data = data;
    }

    /**
     * Convert the instance into URL query string.
     *
     * @param prefix prefix of the query string
     * @return URL query string
     */
    public String toUrlQueryString(String prefix) {
        String suffix = "";
        String containerSuffix = "";
        String containerPrefix = "";
        // With prefix "rel" the nested keys become "rel[data][type]" and "rel[data][id]"; a null
        // prefix gives "data[type]" and "data[id]".
        if (prefix == null) {
            // style=form, explode=true, e.g. /pet?name=cat&type=manx
            prefix = "";
        } else {
            // deepObject style e.g. /pet?id[name]=cat&id[type]=manx
            prefix = prefix + "[";
            suffix = "]";
            containerSuffix = "]";
            containerPrefix = "[";
        }

        StringJoiner joiner = new StringJoiner("&");

        // add `data` to the URL query string
        if (getData() != null) {
            // When data has neither field set, this adds an empty string and the result stays "".
            joiner.add(getData().toUrlQueryString(prefix + "data" + suffix));
        }

        return joiner.toString();
    }
}
