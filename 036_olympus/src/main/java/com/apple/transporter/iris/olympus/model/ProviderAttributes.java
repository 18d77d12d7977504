/*
 * Holds a provider's shortName and developerTeamId as a Jackson bean and can also render them as
 * URL query parameters. toUrlQueryString encodes each non-null field as key=value and joins the
 * pairs with &. It uses bare keys when called with a null prefix and bracketed keys under the
 * prefix otherwise.
 */
package com.apple.transporter.iris.olympus.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

/**
 * Attributes of a content provider.
 */
@JsonPropertyOrder({
        ProviderAttributes.JSON_PROPERTY_SHORT_NAME,
        ProviderAttributes.JSON_PROPERTY_DEVELOPER_TEAM_ID
})
public class ProviderAttributes {
    public static final String JSON_PROPERTY_SHORT_NAME = "shortName";
    private String shortName;

    public static final String JSON_PROPERTY_DEVELOPER_TEAM_ID = "developerTeamId";
    private String developerTeamId;

    public ProviderAttributes() {
    }

    /**
     * Get shortName
     * @return shortName
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_SHORT_NAME)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public String getShortName() {
        return shortName;
    }

    @JsonProperty(JSON_PROPERTY_SHORT_NAME)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    /**
     * Get developerTeamId
     * @return developerTeamId
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_DEVELOPER_TEAM_ID)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public String getDeveloperTeamId() {
        return developerTeamId;
    }

    @JsonProperty(JSON_PROPERTY_DEVELOPER_TEAM_ID)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setDeveloperTeamId(String developerTeamId) {
        this.developerTeamId = developerTeamId;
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
        // A null prefix gives form-style keys such as shortName=...; any other prefix, even an
        // empty one, wraps each key in brackets after it.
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

        // If both fields are null, nothing is added and the joiner returns an empty result.
        StringJoiner joiner = new StringJoiner("&");

        // add `shortName` to the URL query string
        if (getShortName() != null) {
            // URLEncoder uses form encoding, turning a space into + and a literal + into %2B, so
            // replacing + afterwards rewrites only spaces. For example, shortName "A B" under
            // prefix "attributes" becomes attributes[shortName]=A%20B.
            joiner.add(String.format("%sshortName%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getShortName()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `developerTeamId` to the URL query string
        if (getDeveloperTeamId() != null) {
            // Written after shortName, so with both set the output is
            // shortName=...&developerTeamId=... in that fixed order.
            joiner.add(String.format("%sdeveloperTeamId%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getDeveloperTeamId()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        return joiner.toString();
    }
}
