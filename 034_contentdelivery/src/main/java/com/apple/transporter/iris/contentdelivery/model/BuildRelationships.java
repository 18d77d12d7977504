/*
 * Holds six optional relationship links of a build, each null until set. Values can be set by
 * fluent methods that return this for chaining, or by plain setters, and Jackson binds the getters
 * and setters to the JSON keys held in the constants. Three of the links share the type
 * BuildRelationshipsBuildAssetDescription. equals, hashCode and toString cover all six fields, and
 * toUrlQueryString joins the query strings of the fields that are set.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * BuildRelationships
 */
@JsonPropertyOrder({
  // Fixes the order in which the fields are written to JSON, matching the order of the field
  // declarations.
  BuildRelationships.JSON_PROPERTY_APP,
  BuildRelationships.JSON_PROPERTY_BUILD_DELIVERY_FILES,
  BuildRelationships.JSON_PROPERTY_DELIVERY_NOTIFICATIONS,
  BuildRelationships.JSON_PROPERTY_BUILD_ASSET_DESCRIPTION,
  BuildRelationships.JSON_PROPERTY_BUILD_ASSET,
  BuildRelationships.JSON_PROPERTY_BUILD_ASSET_SPI
})

public class BuildRelationships {
  // Each key constant is used in both the getter and the setter annotations and in the property
  // order, so a JSON key is changed in one place.
  public static final String JSON_PROPERTY_APP = "app";
  private BuildRelationshipsApp app;

  public static final String JSON_PROPERTY_BUILD_DELIVERY_FILES = "buildDeliveryFiles";
  private BuildRelationshipsBuildDeliveryFiles buildDeliveryFiles;

  public static final String JSON_PROPERTY_DELIVERY_NOTIFICATIONS = "deliveryNotifications";
  private BuildRelationshipsDeliveryNotifications deliveryNotifications;

  public static final String JSON_PROPERTY_BUILD_ASSET_DESCRIPTION = "buildAssetDescription";
  private BuildRelationshipsBuildAssetDescription buildAssetDescription;

  public static final String JSON_PROPERTY_BUILD_ASSET = "buildAsset";
  // buildAsset and buildAssetSpi reuse the asset description type, so one kind of object can
  // appear under three different keys.
  private BuildRelationshipsBuildAssetDescription buildAsset;

  public static final String JSON_PROPERTY_BUILD_ASSET_SPI = "buildAssetSpi";
  private BuildRelationshipsBuildAssetDescription buildAssetSpi;

  // Fluent setter that returns this, so calls can chain, for example new
  // BuildRelationships().app(a).buildAsset(b); passing null clears the link.
  public BuildRelationships app(BuildRelationshipsApp app) {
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

  public BuildRelationshipsApp getApp() {
    return app;
  }


  // The setter carries the same property name as the getter, so Jackson uses the key for reading
  // as well as writing; USE_DEFAULTS leaves null inclusion to the ObjectMapper's configuration.
  @JsonProperty(JSON_PROPERTY_APP)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setApp(BuildRelationshipsApp app) {
    this.app = app;
  }

  // Same fluent pattern as app; the other link setters below follow it as well.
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

  // Takes the same type as buildAsset and buildAssetDescription, so a value of that type can be
  // set under any of the three keys.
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
    if (this == o) {
      return true;
    }
    // Comparing classes instead of using instanceof means an instance of a subclass is never equal
    // to a plain BuildRelationships, even with the same fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BuildRelationships buildRelationships = (BuildRelationships) o;
    // Objects.equals treats two nulls as equal, so two instances with no links set compare equal.
    return Objects.equals(this.app, buildRelationships.app) &&
        Objects.equals(this.buildDeliveryFiles, buildRelationships.buildDeliveryFiles) &&
        Objects.equals(this.deliveryNotifications, buildRelationships.deliveryNotifications) &&
        Objects.equals(this.buildAssetDescription, buildRelationships.buildAssetDescription) &&
        Objects.equals(this.buildAsset, buildRelationships.buildAsset) &&
        Objects.equals(this.buildAssetSpi, buildRelationships.buildAssetSpi);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, keeping the two consistent; every setter
    // call changes the result, so an instance should not be mutated while it is a key in a
    // hash-based collection.
    return Objects.hash(app, buildDeliveryFiles, deliveryNotifications, buildAssetDescription, buildAsset, buildAssetSpi);
  }


  @Override
  public String toString() {
    // Each field gets its own line, and unset fields print as "null"; for example, with only app
    // set, the other five lines read like "buildAsset: null".
    StringBuilder sb = new StringBuilder();
    sb.append("class BuildRelationships {\n");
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
    if (o == null) {
      return "null";
    }
    // Adds four spaces after every newline, so a nested multi-line toString sits indented under
    // its field name while its first line stays next to the label.
    return o.toString().replace("\n", "\n    ");
  }

  public String toUrlQueryString() {
    return toUrlQueryString(null);
  }

  public String toUrlQueryString(String prefix) {
    String suffix = "";
    String containerSuffix = "";
    String containerPrefix = "";
    // Example: prefix "rel" turns the key for app into "rel[app]", and each child prepends that to
    // its own keys; a null prefix passes "app" down bare.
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

    // add `app` to the URL query string
    if (getApp() != null) {
      // Each child builds its own key=value text under the key given here, and fields that are
      // null are skipped entirely.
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

    // When no field is set, nothing is added and the joiner returns an empty string rather than
    // null.
    return joiner.toString();
  }

}
