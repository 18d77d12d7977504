/*
 * Top-level body of an update request for a build delivery file: the caller builds a
 * BuildDeliveryFileUpdateRequestData, passes it to data(...), and Jackson writes it under "data"
 * through the annotated getter.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * The request body to update a build delivery file.
 */
@JsonPropertyOrder({
  BuildDeliveryFileUpdateRequest.JSON_PROPERTY_DATA
})

public class BuildDeliveryFileUpdateRequest {
  public static final String JSON_PROPERTY_DATA = "data";
  private BuildDeliveryFileUpdateRequestData data;

  // Returns this so the whole request can be built in one expression.
  public BuildDeliveryFileUpdateRequest data(BuildDeliveryFileUpdateRequestData data) {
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

  public BuildDeliveryFileUpdateRequestData getData() {
    return data;
  }
}
