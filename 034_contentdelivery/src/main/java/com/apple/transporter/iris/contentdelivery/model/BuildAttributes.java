/*
 * Carries the descriptive fields of a build, a version string and a BuildProcessingState, as a
 * plain mutable bean that Jackson fills and writes through annotated accessors under "version" and
 * "processingState".
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * Attributes that describe a build.
 */
@JsonPropertyOrder({
  // Serialization writes "version" before "processingState".
  BuildAttributes.JSON_PROPERTY_VERSION,
  BuildAttributes.JSON_PROPERTY_PROCESSING_STATE
})

public class BuildAttributes {
  public static final String JSON_PROPERTY_VERSION = "version";
  // Kept as a free-form string; nothing here parses or validates its format.
  private String version;

  public static final String JSON_PROPERTY_PROCESSING_STATE = "processingState";
  // Null when the JSON omits the key, so getProcessingState can return null, as its Nullable mark
  // warns.
  private BuildProcessingState processingState;

   /**
   * Get version
   * @return version
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_VERSION)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getVersion() {
    return version;
  }


  @JsonProperty(JSON_PROPERTY_VERSION)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setVersion(String version) {
    this.version = version;
  }

   /**
   * Get processingState
   * @return processingState
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_PROCESSING_STATE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public BuildProcessingState getProcessingState() {
    return processingState;
  }


  @JsonProperty(JSON_PROPERTY_PROCESSING_STATE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setProcessingState(BuildProcessingState processingState) {
    this.processingState = processingState;
  }
}
