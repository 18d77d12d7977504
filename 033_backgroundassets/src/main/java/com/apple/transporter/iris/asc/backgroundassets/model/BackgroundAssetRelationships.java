/*
 * Holds the four optional relationship links of a background asset as a mutable Jackson-bound
 * bean, and can also render them as a URL query string. The fluent methods and the plain setters
 * write the same four fields. The getters feed both the JSON mapping and toUrlQueryString, which
 * hands each non-null field to that field's own toUrlQueryString under a key built from the
 * caller's prefix. equals, hashCode and toString each use the same four fields, so a field added
 * later must be added to all of them.
 */
package com.apple.transporter.iris.asc.backgroundassets.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * Fixes the order of keys in serialized JSON to this list of constants, independent of how fields
 * or getters are declared.
 */
@JsonPropertyOrder({
        BackgroundAssetRelationships.JSON_PROPERTY_VERSIONS,
        BackgroundAssetRelationships.JSON_PROPERTY_APP_STORE_VERSION,
        BackgroundAssetRelationships.JSON_PROPERTY_EXTERNAL_BETA_VERSION,
        BackgroundAssetRelationships.JSON_PROPERTY_INTERNAL_BETA_VERSION
})
public class BackgroundAssetRelationships {
    // Used as the key in the @JsonProperty annotations and the ordering above; toUrlQueryString
    // writes its key as a separate literal, so changing only this constant leaves query keys
    // unchanged.
    public static final String JSON_PROPERTY_VERSIONS = "versions";
    private AppRelationshipsAppAvailability versions;
    public static final String JSON_PROPERTY_APP_STORE_VERSION = "appStoreVersion";
    // The three version links below share one type, so each differs from the others only by its
    // JSON key.
    private BackgroundAssetVersionInternalBetaReleaseRelationshipsBackgroundAssetVersion appStoreVersion;
    public static final String JSON_PROPERTY_EXTERNAL_BETA_VERSION = "externalBetaVersion";
    private BackgroundAssetVersionInternalBetaReleaseRelationshipsBackgroundAssetVersion externalBetaVersion;
    public static final String JSON_PROPERTY_INTERNAL_BETA_VERSION = "internalBetaVersion";
    private BackgroundAssetVersionInternalBetaReleaseRelationshipsBackgroundAssetVersion internalBetaVersion;

    // No-argument constructor leaves every field null; Jackson needs it to build an instance
    // before calling the setters.
    public BackgroundAssetRelationships() {
    }

    // Fluent setter that returns this so calls chain, e.g. new
    // BackgroundAssetRelationships().versions(v).appStoreVersion(a) sets two fields in one
    // expression.
    public BackgroundAssetRelationships versions(AppRelationshipsAppAvailability versions) {
        this.versions = versions;
        return this;
    }

    /**
     * Get versions
     * @return versions 
    **/
    @Nullable
    @JsonProperty(JSON_PROPERTY_VERSIONS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public AppRelationshipsAppAvailability getVersions() {
        return versions;
    }


    // Jackson calls this setter when reading the versions key; USE_DEFAULTS leaves null handling
    // on output to the mapper's configured inclusion.
    @JsonProperty(JSON_PROPERTY_VERSIONS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setVersions(AppRelationshipsAppAvailability versions) {
        this.versions = versions;
    }


    // Same fluent pattern as versions; passing null clears the field.
    public BackgroundAssetRelationships appStoreVersion(BackgroundAssetVersionInternalBetaReleaseRelationshipsBackgroundAssetVersion appStoreVersion) {
        this.appStoreVersion = appStoreVersion;
        return this;
    }

    /**
     * Get appStoreVersion
     * @return appStoreVersion 
     **/
    @Nullable
    @JsonProperty(JSON_PROPERTY_APP_STORE_VERSION)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public BackgroundAssetVersionInternalBetaReleaseRelationshipsBackgroundAssetVersion getAppStoreVersion() {
        return appStoreVersion;
    }


    @JsonProperty(JSON_PROPERTY_APP_STORE_VERSION)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setAppStoreVersion(BackgroundAssetVersionInternalBetaReleaseRelationshipsBackgroundAssetVersion appStoreVersion) {
        this.appStoreVersion = appStoreVersion;
    }


    public BackgroundAssetRelationships externalBetaVersion(BackgroundAssetVersionInternalBetaReleaseRelationshipsBackgroundAssetVersion externalBetaVersion) {
        this.externalBetaVersion = externalBetaVersion;
        return this;
    }

    /**
     * Get externalBetaVersion
     * @return externalBetaVersion 
     **/
    @Nullable
    @JsonProperty(JSON_PROPERTY_EXTERNAL_BETA_VERSION)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public BackgroundAssetVersionInternalBetaReleaseRelationshipsBackgroundAssetVersion getExternalBetaVersion() {
        return externalBetaVersion;
    }


    @JsonProperty(JSON_PROPERTY_EXTERNAL_BETA_VERSION)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setExternalBetaVersion(BackgroundAssetVersionInternalBetaReleaseRelationshipsBackgroundAssetVersion externalBetaVersion) {
        this.externalBetaVersion = externalBetaVersion;
    }


    public BackgroundAssetRelationships internalBetaVersion(BackgroundAssetVersionInternalBetaReleaseRelationshipsBackgroundAssetVersion internalBetaVersion) {
        this.internalBetaVersion = internalBetaVersion;
        return this;
    }

    /**
     * Get internalBetaVersion
     * @return internalBetaVersion 
     **/
    @Nullable
    @JsonProperty(JSON_PROPERTY_INTERNAL_BETA_VERSION)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public BackgroundAssetVersionInternalBetaReleaseRelationshipsBackgroundAssetVersion getInternalBetaVersion() {
        return internalBetaVersion;
    }


    @JsonProperty(JSON_PROPERTY_INTERNAL_BETA_VERSION)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setInternalBetaVersion(BackgroundAssetVersionInternalBetaReleaseRelationshipsBackgroundAssetVersion internalBetaVersion) {
        this.internalBetaVersion = internalBetaVersion;
    }


    @Override
    public boolean equals(Object o) {
        // Identity shortcut avoids comparing fields when both references are the same object.
        if (this == o) {
            return true;
        }
        // The getClass comparison means an instance of a subclass is never equal to an instance of
        // this class, even with identical fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BackgroundAssetRelationships backgroundAssetRelationships = (BackgroundAssetRelationships) o;
        // Objects.equals treats two null fields as equal, so two freshly constructed instances
        // compare equal.
        return Objects.equals(this.versions, backgroundAssetRelationships.versions) &&
                Objects.equals(this.appStoreVersion, backgroundAssetRelationships.appStoreVersion) &&
                Objects.equals(this.externalBetaVersion, backgroundAssetRelationships.externalBetaVersion) &&
                Objects.equals(this.internalBetaVersion, backgroundAssetRelationships.internalBetaVersion);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, keeping equal objects in the same hash
        // bucket.
        return Objects.hash(versions, appStoreVersion, externalBetaVersion, internalBetaVersion);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class BackgroundAssetRelationships {\n");
        sb.append("    versions: ").append(toIndentedString(versions)).append("\n");
        sb.append("    appStoreVersion: ").append(toIndentedString(appStoreVersion)).append("\n");
        sb.append("    externalBetaVersion: ").append(toIndentedString(externalBetaVersion)).append("\n");
        sb.append("    internalBetaVersion: ").append(toIndentedString(internalBetaVersion)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // Prints a missing field as the word null instead of throwing.
        if (o == null) {
            return "null";
        }
        // Indents every line after the first by four spaces, so a nested object's multi-line
        // toString output lines up under its field label.
        return o.toString().replace("\n", "\n    ");
    }

    public String toUrlQueryString() {
        return toUrlQueryString(null);
    }

    public String toUrlQueryString(String prefix) {
        String suffix = "";
        String containerSuffix = "";
        String containerPrefix = "";
        // With no prefix, keys are bare, e.g. versions; with prefix rel, keys become
        // rel[versions], so nested objects build deepObject-style paths.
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

        // Joins each non-null field's output with ampersands; if all four fields are null, the
        // result is the empty string, not null.
        StringJoiner joiner = new StringJoiner("&");

        // add `versions` to the URL query string
        if (getVersions() != null) {
            // The nested object receives the full key, e.g. rel[versions], and builds its own
            // deeper keys from it.
            joiner.add(getVersions().toUrlQueryString(prefix + "versions" + suffix));
        }

        if (getAppStoreVersion() != null) {
            joiner.add(getAppStoreVersion().toUrlQueryString(prefix + "appStoreVersion" + suffix));
        }

        if (getExternalBetaVersion() != null) {
            joiner.add(getExternalBetaVersion().toUrlQueryString(prefix + "externalBetaVersion" + suffix));
        }

        if (getInternalBetaVersion() != null) {
            joiner.add(getInternalBetaVersion().toUrlQueryString(prefix + "internalBetaVersion" + suffix));
        }

        // Returns the joined pairs in a fixed order: versions, appStoreVersion,
        // externalBetaVersion, internalBetaVersion.
        return joiner.toString();
	}
}
