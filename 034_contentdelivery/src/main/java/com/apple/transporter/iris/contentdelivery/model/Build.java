/*
 * Holds one build resource as a mutable bean: a string id plus a nested BuildAttributes object,
 * which Jackson reads and writes through the annotated getter and setter pairs under the keys "id"
 * and "attributes".
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The data structure that represents the builds resource.
 */
@JsonPropertyOrder({
  // Fixes the serialized key order so "id" is written before "attributes", whatever order the
  // fields are declared in.
  Build.JSON_PROPERTY_ID,
  Build.JSON_PROPERTY_ATTRIBUTES
})

public class Build {
  public static final String JSON_PROPERTY_ID = "id";
  private String id;

  public static final String JSON_PROPERTY_ATTRIBUTES = "attributes";
  // Stays null until it is set or filled from JSON, so callers reading the version or state
  // through it must check for null first.
  private BuildAttributes attributes;

   /**
   * Get id
   * @return id
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getId() {
    return id;
  }


  @JsonProperty(JSON_PROPERTY_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setId(String id) {
    this.id = id;
  }

   /**
   * Get attributes
   * @return attributes
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_ATTRIBUTES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public BuildAttributes getAttributes() {
    return attributes;
  }


  @JsonProperty(JSON_PROPERTY_ATTRIBUTES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAttributes(BuildAttributes attributes) {
    this.attributes = attributes;
  }
}
