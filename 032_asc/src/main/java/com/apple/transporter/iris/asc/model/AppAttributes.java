package com.apple.transporter.iris.asc.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

/**
 * Attributes of an app resource.
 */
@JsonPropertyOrder({
        AppAttributes.JSON_PROPERTY_BUNDLE_ID
})
public class AppAttributes {
    public static final String JSON_PROPERTY_BUNDLE_ID = "bundleId";
    private String bundleId;

    public AppAttributes() {
    }

    /**
     * Get bundleId
     * @return bundleId
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_BUNDLE_ID)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public String getBundleId() {
        return bundleId;
    }

    @JsonProperty(JSON_PROPERTY_BUNDLE_ID)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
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

        // add `bundleId` to the URL query string
        if (getBundleId() != null) {
            // Without a prefix this is bundleId=value; "my app" is sent as my%20app rather than
            // my+app.
            joiner.add(String.format("%sbundleId%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getBundleId()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // The empty string when bundleId is null, which a parent joiner still adds as an empty
        // part.
        return joiner.toString();
    }
}
