/*
 * Holds the three relationship linkages sent when a build is created and maps them to JSON through
 * Jackson under the property names held in the constants. The fluent methods and the setters write
 * the same three fields, and the getters read them for equality, hashing, text output and
 * query-string output. The app linkage is always written to JSON, while the other two follow the
 * mapper's default inclusion rules. toUrlQueryString passes each non-null linkage a key built from
 * the caller's prefix, and each linkage produces its own part of the query.
 */
package com.apple.transporter.iris.asc.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * Resource linkages for the build to create.
 */
@JsonPropertyOrder({
        // Fixes the JSON field order as preReleaseVersion, app, deliveryNotifications, whatever
        // order the fields or getters are declared in.
        BuildCreateRequestDataRelationships.JSON_PROPERTY_PRE_RELEASE_VERSION,
        BuildCreateRequestDataRelationships.JSON_PROPERTY_APP,
        BuildCreateRequestDataRelationships.JSON_PROPERTY_DELIVERY_NOTIFICATIONS
})

public class BuildCreateRequestDataRelationships {
    public static final String JSON_PROPERTY_PRE_RELEASE_VERSION = "preReleaseVersion";
    private BuildCreateRequestDataRelationshipsPreReleaseVersion preReleaseVersion;

    // Its getter and setter use Include.ALWAYS, so a null app is still written as "app": null
    // rather than dropped.
    public static final String JSON_PROPERTY_APP = "app";
    private BuildCreateRequestDataRelationshipsApp app;

    public static final String JSON_PROPERTY_DELIVERY_NOTIFICATIONS = "deliveryNotifications";
    private BuildCreateRequestDataRelationshipsDeliveryNotifications deliveryNotifications;

    public BuildCreateRequestDataRelationships() {
    }

    // Returns this so calls can be chained, for example new
    // BuildCreateRequestDataRelationships().app(a).preReleaseVersion(p).
    public BuildCreateRequestDataRelationships preReleaseVersion(BuildCreateRequestDataRelationshipsPreReleaseVersion preReleaseVersion) {
        this.preReleaseVersion = preReleaseVersion;
        return this;
    }

    /**
     * Get preReleaseVersion
     *
     * @return preReleaseVersion
     **/
    @Nullable
    @JsonProperty(JSON_PROPERTY_PRE_RELEASE_VERSION)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public BuildCreateRequestDataRelationshipsPreReleaseVersion getPreReleaseVersion() {
        return preReleaseVersion;
    }


    @JsonProperty(JSON_PROPERTY_PRE_RELEASE_VERSION)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setPreReleaseVersion(BuildCreateRequestDataRelationshipsPreReleaseVersion preReleaseVersion) {
        this.preReleaseVersion = preReleaseVersion;
    }

    public BuildCreateRequestDataRelationships app(BuildCreateRequestDataRelationshipsApp app) {
        this.app = app;
        return this;
    }

    /**
     * Get app
     *
     * @return app
     **/
    @Nonnull
    @JsonProperty(JSON_PROPERTY_APP)
    @JsonInclude(value = JsonInclude.Include.ALWAYS)

    public BuildCreateRequestDataRelationshipsApp getApp() {
        return app;
    }


    @JsonProperty(JSON_PROPERTY_APP)
    @JsonInclude(value = JsonInclude.Include.ALWAYS)
    public void setApp(BuildCreateRequestDataRelationshipsApp app) {
        this.app = app;
    }

    public BuildCreateRequestDataRelationships deliveryNotifications(BuildCreateRequestDataRelationshipsDeliveryNotifications deliveryNotifications) {
        this.deliveryNotifications = deliveryNotifications;
        return this;
    }

    /**
     * Get deliveryNotifications
     *
     * @return deliveryNotifications
     **/
    @Nullable
    @JsonProperty(JSON_PROPERTY_DELIVERY_NOTIFICATIONS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public BuildCreateRequestDataRelationshipsDeliveryNotifications getDeliveryNotifications() {
        return deliveryNotifications;
    }

    @JsonProperty(JSON_PROPERTY_DELIVERY_NOTIFICATIONS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setDeliveryNotifications(BuildCreateRequestDataRelationshipsDeliveryNotifications deliveryNotifications) {
        this.deliveryNotifications = deliveryNotifications;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact runtime classes, so an instance of a subclass never equals an instance of
        // this class, even when all three fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BuildCreateRequestDataRelationships buildCreateRequestDataRelationships = (BuildCreateRequestDataRelationships) o;
        // Objects.equals treats two null fields as equal, so two empty instances are equal.
        return Objects.equals(this.preReleaseVersion, buildCreateRequestDataRelationships.preReleaseVersion) &&
                Objects.equals(this.app, buildCreateRequestDataRelationships.app) &&
                Objects.equals(this.deliveryNotifications, buildCreateRequestDataRelationships.deliveryNotifications);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps equal objects' hash codes
        // equal.
        return Objects.hash(preReleaseVersion, app, deliveryNotifications);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BuildCreateRequestDataRelationships {\n");
        sb.append("    preReleaseVersion: ").append(toIndentedString(preReleaseVersion)).append("\n");
        sb.append("    app: ").append(toIndentedString(app)).append("\n");
        sb.append("    deliveryNotifications: ").append(toIndentedString(deliveryNotifications)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        // Indents each line after the first by four spaces, so a nested object's multi-line
        // toString stays indented under its field label.
        return o.toString().replace("\n", "\n    ");
    }


    /**
     * Convert the instance into an instance of URL query string.
     *
     * @return URL query string
     */
    public String toUrlQueryString() {
        return toUrlQueryString(null);
    }

    /**
     * Convert the instance into an instance of URL query string.
     *
     * @param prefix prefix of the query string
     * @return URL query string
     */
    public String toUrlQueryString(String prefix) {
        String suffix = "";
        String containerSuffix = "";
        String containerPrefix = "";
        // A null prefix gives bare top-level keys such as "app". A prefix such as "data" is
        // wrapped instead, so "app" becomes "data[app]".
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

        // add `preReleaseVersion` to the URL query string
        if (getPreReleaseVersion() != null) {
            // The nested object gets the full key as its own prefix, for example
            // "data[preReleaseVersion]" when the caller passed "data", and builds its own keys
            // from it.
            joiner.add(getPreReleaseVersion().toUrlQueryString(prefix + "preReleaseVersion" + suffix));
        }

        // add `app` to the URL query string
        if (getApp() != null) {
            joiner.add(getApp().toUrlQueryString(prefix + "app" + suffix));
        }

        // add `deliveryNotifications` to the URL query string
        if (getDeliveryNotifications() != null) {
            joiner.add(getDeliveryNotifications().toUrlQueryString(prefix + "deliveryNotifications" + suffix));
        }

        // Joins the parts with "&" in the same order as the JSON fields. When all three fields are
        // null it returns an empty string rather than null.
        return joiner.toString();
    }
}
