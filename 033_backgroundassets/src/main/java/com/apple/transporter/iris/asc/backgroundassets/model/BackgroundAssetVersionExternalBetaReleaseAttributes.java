package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

/**
 * Attributes of an external beta release of a background asset version.
 */
@JsonPropertyOrder({
        BackgroundAssetVersionExternalBetaReleaseAttributes.JSON_PROPERTY_STATE
})
public class BackgroundAssetVersionExternalBetaReleaseAttributes {
    public static final String JSON_PROPERTY_STATE = "state";
    private BackgroundAssetVersionExternalBetaReleaseState state;

    public BackgroundAssetVersionExternalBetaReleaseAttributes() {
    }

    /**
     * Get state
     * @return state
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_STATE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public BackgroundAssetVersionExternalBetaReleaseState getState() {
        return state;
    }

    @JsonProperty(JSON_PROPERTY_STATE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setState(BackgroundAssetVersionExternalBetaReleaseState state) {
        this.state = state;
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
        // When nested, this is called with a non-null prefix such as "attributes", which yields
        // attributes[state]=READY_FOR_TESTING. A null prefix gives state=READY_FOR_TESTING.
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

        // add `state` to the URL query string
        if (getState() != null) {
            // The enum's toString supplies the wire value. Encoded spaces become %20 rather than
            // "+".
            joiner.add(String.format("%sstate%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getState()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // Empty string when state is null.
        return joiner.toString();
    }
}
