/*
 * Top-level body for creating a build: it wraps one BuildCreateRequestData under the "data" key,
 * set with the fluent data method and read by Jackson through getData.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The request body to create a build.
 */
@JsonPropertyOrder({
  BuildCreateRequest.JSON_PROPERTY_DATA
})

public class BuildCreateRequest {
  public static final String JSON_PROPERTY_DATA = "data";
  private BuildCreateRequestData data;

  // Returns this so the call can chain off the constructor, e.g. new BuildCreateRequest().data(d).
  public BuildCreateRequest data(BuildCreateRequestData data) {
    this.data = data;
    return this;
  }

   /**
   * Get data
   * @return data
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public BuildCreateRequestData getData() {
    return data;
  }
}
