/*
 * Top-level body for creating a build delivery file: it wraps one
 * BuildDeliveryFileCreateRequestData under "data", filled with the fluent data method and
 * serialized by Jackson through getData.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The request body to create a build delivery file.
 */
@JsonPropertyOrder({
  BuildDeliveryFileCreateRequest.JSON_PROPERTY_DATA
})

public class BuildDeliveryFileCreateRequest {
  public static final String JSON_PROPERTY_DATA = "data";
  private BuildDeliveryFileCreateRequestData data;

  // Returns this so the call chains off the constructor, e.g. new
  // BuildDeliveryFileCreateRequest().data(d).
  public BuildDeliveryFileCreateRequest data(BuildDeliveryFileCreateRequestData data) {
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

  public BuildDeliveryFileCreateRequestData getData() {
    return data;
  }
}
