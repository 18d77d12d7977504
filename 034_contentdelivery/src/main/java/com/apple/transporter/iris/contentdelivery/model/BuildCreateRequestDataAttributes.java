/*
 * Holds the version and platform fields for a new build: two version strings and a Platform value,
 * each set with a chaining method that returns this and read by Jackson through annotated getters.
 * Keys go out in the order "cfBundleShortVersionString", "cfBundleVersion", "platform".
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The version and platform of the build to create.
 */
@JsonPropertyOrder({
  BuildCreateRequestDataAttributes.JSON_PROPERTY_CF_BUNDLE_SHORT_VERSION_STRING,
  BuildCreateRequestDataAttributes.JSON_PROPERTY_CF_BUNDLE_VERSION,
  BuildCreateRequestDataAttributes.JSON_PROPERTY_PLATFORM
})

public class BuildCreateRequestDataAttributes {
  public static final String JSON_PROPERTY_CF_BUNDLE_SHORT_VERSION_STRING = "cfBundleShortVersionString";
  // Stored as given; no check here ties it to cfBundleVersion or to any version format.
  private String cfBundleShortVersionString;

  public static final String JSON_PROPERTY_CF_BUNDLE_VERSION = "cfBundleVersion";
  private String cfBundleVersion;

  public static final String JSON_PROPERTY_PLATFORM = "platform";
  // Serialized in whatever form the Platform type defines.
  private Platform platform;

  // Each fluent setter overwrites the previous value and returns this, so a chain such as
  // cfBundleShortVersionString(a).cfBundleVersion(b).platform(p) fills all three fields.
  public BuildCreateRequestDataAttributes cfBundleShortVersionString(String cfBundleShortVersionString) {
    this.cfBundleShortVersionString = cfBundleShortVersionString;
    return this;
  }

   /**
   * Get cfBundleShortVersionString
   * @return cfBundleShortVersionString
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_CF_BUNDLE_SHORT_VERSION_STRING)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getCfBundleShortVersionString() {
    return cfBundleShortVersionString;
  }

  public BuildCreateRequestDataAttributes cfBundleVersion(String cfBundleVersion) {
    this.cfBundleVersion = cfBundleVersion;
    return this;
  }

   /**
   * Get cfBundleVersion
   * @return cfBundleVersion
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_CF_BUNDLE_VERSION)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getCfBundleVersion() {
    return cfBundleVersion;
  }

  // Passing null clears the field.
  public BuildCreateRequestDataAttributes platform(Platform platform) {
    this.platform = platform;
    return this;
  }

   /**
   * Get platform
   * @return platform
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_PLATFORM)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Platform getPlatform() {
    return platform;
  }
}
