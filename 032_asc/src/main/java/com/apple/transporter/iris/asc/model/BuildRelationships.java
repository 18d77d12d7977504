/*
 * Holds the relationship links of a build as a JSON model that Jackson reads and writes, with
 * seven nullable fields. Each field is reached three ways: a chaining setter that returns this, a
 * getter, and a plain setter, and only the getter and plain setter carry the JSON key. equals and
 * hashCode cover all seven fields, and toString prints them as an indented block. toUrlQueryString
 * turns the non-null fields into an ampersand-joined query string, and each field object encodes
 * its own part under a key built here. The fields are the only state, and no call order is
 * required.
 */
package com.apple.transporter.iris.asc.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * Jackson writes the keys in this listed order, and the name constants are reused here so each key
 * string is spelled in one place.
 */
@JsonPropertyOrder({
  BuildRelationships.JSON_PROPERTY_PRE_RELEASE_VERSION,
  BuildRelationships.JSON_PROPERTY_APP,
  BuildRelationships.JSON_PROPERTY_BUILD_DELIVERY_FILES,
  BuildRelationships.JSON_PROPERTY_DELIVERY_NOTIFICATIONS,
  BuildRelationships.JSON_PROPERTY_BUILD_ASSET_DESCRIPTION,
  BuildRelationships.JSON_PROPERTY_BUILD_ASSET,
  BuildRelationships.JSON_PROPERTY_BUILD_ASSET_SPI
})
public class BuildRelationships {
  public static final String JSON_PROPERTY_PRE_RELEASE_VERSION = "preReleaseVersion";
  private BuildRelationshipsPreReleaseVersion preReleaseVersion;

  public static final String JSON_PROPERTY_APP = "app";
  private AppAvailabilityRelationshipsApp app;

  public static final String JSON_PROPERTY_BUILD_DELIVERY_FILES = "buildDeliveryFiles";
  private BuildRelationshipsBuildDeliveryFiles buildDeliveryFiles;

  public static final String JSON_PROPERTY_DELIVERY_NOTIFICATIONS = "deliveryNotifications";
  private BuildRelationshipsDeliveryNotifications deliveryNotifications;

  public static final String JSON_PROPERTY_BUILD_ASSET_DESCRIPTION = "buildAssetDescription";
  private BuildRelationshipsBuildAssetDescription buildAssetDescription;

  public static final String JSON_PROPERTY_BUILD_ASSET = "buildAsset";
  // buildAsset and buildAssetSpi have the same type as buildAssetDescription, so in JSON the three
  // are told apart only by their key.
  private BuildRelationshipsBuildAssetDescription buildAsset;

  public static final String JSON_PROPERTY_BUILD_ASSET_SPI = "buildAssetSpi";
  private BuildRelationshipsBuildAssetDescription buildAssetSpi;

  // Returns this so calls can chain, for example new BuildRelationships().app(a).buildAsset(b);
  // Jackson's key mapping is on the annotated getter and setter, not on this method.
  public BuildRelationships preReleaseVersion(BuildRelationshipsPreReleaseVersion preReleaseVersion) {
    this.preReleaseVersion = preReleaseVersion;
    return this;
  }

   /**
   * Get preReleaseVersion
   * @return preReleaseVersion
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_PRE_RELEASE_VERSION)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public BuildRelationshipsPreReleaseVersion getPreReleaseVersion() {
    return preReleaseVersion;
  }


  // USE_DEFAULTS leaves the inclusion rule to the class or mapper configuration, so whether a null
  // value is written depends on how the ObjectMapper is set up.
  @JsonProperty(JSON_PROPERTY_PRE_RELEASE_VERSION)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setPreReleaseVersion(BuildRelationshipsPreReleaseVersion preReleaseVersion) {
    this.preReleaseVersion = preReleaseVersion;
  }


  public BuildRelationships app(AppAvailabilityRelationshipsApp app) {
    this.app = app;
    return this;
  }

   /**
   * Get app
   * @return app
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_APP)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public AppAvailabilityRelationshipsApp getApp() {
    return app;
  }


  @JsonProperty(JSON_PROPERTY_APP)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setApp(AppAvailabilityRelationshipsApp app) {
    this.app = app;
  }


  public BuildRelationships buildDeliveryFiles(BuildRelationshipsBuildDeliveryFiles buildDeliveryFiles) {
    this.buildDeliveryFiles = buildDeliveryFiles;
    return this;
  }

   /**
   * Get buildDeliveryFiles
   * @return buildDeliveryFiles
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_BUILD_DELIVERY_FILES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public BuildRelationshipsBuildDeliveryFiles getBuildDeliveryFiles() {
    return buildDeliveryFiles;
  }


  @JsonProperty(JSON_PROPERTY_BUILD_DELIVERY_FILES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setBuildDeliveryFiles(BuildRelationshipsBuildDeliveryFiles buildDeliveryFiles) {
    this.buildDeliveryFiles = buildDeliveryFiles;
  }


  public BuildRelationships deliveryNotifications(BuildRelationshipsDeliveryNotifications deliveryNotifications) {
    this.deliveryNotifications = deliveryNotifications;
    return this;
  }

   /**
   * Get deliveryNotifications
   * @return deliveryNotifications
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_DELIVERY_NOTIFICATIONS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public BuildRelationshipsDeliveryNotifications getDeliveryNotifications() {
    return deliveryNotifications;
  }


  @JsonProperty(JSON_PROPERTY_DELIVERY_NOTIFICATIONS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setDeliveryNotifications(BuildRelationshipsDeliveryNotifications deliveryNotifications) {
    this.deliveryNotifications = deliveryNotifications;
  }


  public BuildRelationships buildAssetDescription(BuildRelationshipsBuildAssetDescription buildAssetDescription) {
    this.buildAssetDescription = buildAssetDescription;
    return this;
  }

   /**
   * Get buildAssetDescription
   * @return buildAssetDescription
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_BUILD_ASSET_DESCRIPTION)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public BuildRelationshipsBuildAssetDescription getBuildAssetDescription() {
    return buildAssetDescription;
  }


  @JsonProperty(JSON_PROPERTY_BUILD_ASSET_DESCRIPTION)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setBuildAssetDescription(BuildRelationshipsBuildAssetDescription buildAssetDescription) {
    this.buildAssetDescription = buildAssetDescription;
  }


  public BuildRelationships buildAsset(BuildRelationshipsBuildAssetDescription buildAsset) {
    this.buildAsset = buildAsset;
    return this;
  }

   /**
   * Get buildAsset
   * @return buildAsset
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_BUILD_ASSET)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public BuildRelationshipsBuildAssetDescription getBuildAsset() {
    return buildAsset;
  }


  @JsonProperty(JSON_PROPERTY_BUILD_ASSET)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setBuildAsset(BuildRelationshipsBuildAssetDescription buildAsset) {
    this.buildAsset = buildAsset;
  }


  public BuildRelationships buildAssetSpi(BuildRelationshipsBuildAssetDescription buildAssetSpi) {
    this.buildAssetSpi = buildAssetSpi;
    return this;
  }

   /**
   * Get buildAssetSpi
   * @return buildAssetSpi
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_BUILD_ASSET_SPI)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public BuildRelationshipsBuildAssetDescription getBuildAssetSpi() {
    return buildAssetSpi;
  }


  @JsonProperty(JSON_PROPERTY_BUILD_ASSET_SPI)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setBuildAssetSpi(BuildRelationshipsBuildAssetDescription buildAssetSpi) {
    this.buildAssetSpi = buildAssetSpi;
  }


  @Override
  public boolean equals(Object o) {
    // Same reference means equal, which skips the field comparisons.
    if (this == o) {
      return true;
    }
    // Comparing getClass instead of using instanceof means an instance of a subclass is never
    // equal to a plain BuildRelationships, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BuildRelationships buildRelationships = (BuildRelationships) o;
    // Objects.equals treats two nulls as equal, so two instances with no fields set compare equal.
    return Objects.equals(this.preReleaseVersion, buildRelationships.preReleaseVersion) &&
        Objects.equals(this.app, buildRelationships.app) &&
        Objects.equals(this.buildDeliveryFiles, buildRelationships.buildDeliveryFiles) &&
        Objects.equals(this.deliveryNotifications, buildRelationships.deliveryNotifications) &&
        Objects.equals(this.buildAssetDescription, buildRelationships.buildAssetDescription) &&
        Objects.equals(this.buildAsset, buildRelationships.buildAsset) &&
        Objects.equals(this.buildAssetSpi, buildRelationships.buildAssetSpi);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, so equal objects get equal hashes;
    // changing a field after storing the object in a hash-based collection changes its hash.
    return Objects.hash(preReleaseVersion, app, buildDeliveryFiles, deliveryNotifications, buildAssetDescription, buildAsset, buildAssetSpi);
  }

  @Override
  public String toString() {
    // With only app set, the output is "class BuildRelationships {" followed by one line per
    // field, such as "    app: " plus the app's text and "    buildAsset: null", then a closing
    // brace.
    StringBuilder sb = new StringBuilder();
    sb.append("class BuildRelationships {\n");
    sb.append("    preReleaseVersion: ").append(toIndentedString(preReleaseVersion)).append("\n");
    sb.append("    app: ").append(toIndentedString(app)).append("\n");
    sb.append("    buildDeliveryFiles: ").append(toIndentedString(buildDeliveryFiles)).append("\n");
    sb.append("    deliveryNotifications: ").append(toIndentedString(deliveryNotifications)).append("\n");
    sb.append("    buildAssetDescription: ").append(toIndentedString(buildAssetDescription)).append("\n");
    sb.append("    buildAsset: ").append(toIndentedString(buildAsset)).append("\n");
    sb.append("    buildAssetSpi: ").append(toIndentedString(buildAssetSpi)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Unset fields print as the literal text null instead of throwing.
    if (o == null) {
      return "null";
    }
    // A nested value printing as "class X {\n  a: 1\n}" gets four extra spaces after each line
    // break, so its inner lines sit below the key that introduces it.
    return o.toString().replace("\n", "\n    ");
  }


  public  String toUrlQueryString() {
    // A null prefix selects the flat form style, where top-level keys appear without brackets.
    return toUrlQueryString(null);
  }

  public  String toUrlQueryString(String prefix) {
    String suffix = "";
    String containerSuffix = "";
    String containerPrefix = "";
    // Example: with a null prefix the key for app is just "app"; with prefix "data" the prefix
    // becomes "data[" and the suffix "]", so the key is "data[app]".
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

    // If every field is null, nothing is added and the result is an empty string.
    StringJoiner joiner = new StringJoiner("&");

    // add `preReleaseVersion` to the URL query string
    if (getPreReleaseVersion() != null) {
      // The child object gets the full key and builds its own name=value pairs under it, so this
      // method does no encoding of its own.
      joiner.add(getPreReleaseVersion().toUrlQueryString(prefix + "preReleaseVersion" + suffix));
    }

    // add `app` to the URL query string
    if (getApp() != null) {
      joiner.add(getApp().toUrlQueryString(prefix + "app" + suffix));
    }

    // add `buildDeliveryFiles` to the URL query string
    if (getBuildDeliveryFiles() != null) {
      joiner.add(getBuildDeliveryFiles().toUrlQueryString(prefix + "buildDeliveryFiles" + suffix));
    }

    // add `deliveryNotifications` to the URL query string
    if (getDeliveryNotifications() != null) {
      joiner.add(getDeliveryNotifications().toUrlQueryString(prefix + "deliveryNotifications" + suffix));
    }

    // add `buildAssetDescription` to the URL query string
    if (getBuildAssetDescription() != null) {
      joiner.add(getBuildAssetDescription().toUrlQueryString(prefix + "buildAssetDescription" + suffix));
    }

    // add `buildAsset` to the URL query string
    if (getBuildAsset() != null) {
      joiner.add(getBuildAsset().toUrlQueryString(prefix + "buildAsset" + suffix));
    }

    // add `buildAssetSpi` to the URL query string
    if (getBuildAssetSpi() != null) {
      joiner.add(getBuildAssetSpi().toUrlQueryString(prefix + "buildAssetSpi" + suffix));
    }

    // Pairs come out in the order of the checks above, and null fields add nothing.
    return joiner.toString();
  }
}
