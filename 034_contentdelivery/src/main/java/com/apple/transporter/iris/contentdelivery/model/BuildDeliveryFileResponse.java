/*
 * Holds the body of a response that carries one build delivery file under "data"; Jackson fills it
 * through setData when reading the response, and callers read it back through getData.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * A response that contains a single BuildDeliveryFile resource.
 */
@JsonPropertyOrder({
  BuildDeliveryFileResponse.JSON_PROPERTY_DATA
})

public class BuildDeliveryFileResponse {
  public static final String JSON_PROPERTY_DATA = "data";
  private BuildDeliveryFile data;

   /**
   * Get data
   * @return data
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public BuildDeliveryFile getData() {
    // Null if the response had no "data" key or carried JSON null there.
    return data;
  }


  @JsonProperty(JSON_PROPERTY_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setData(BuildDeliveryFile data) {
    this.data = data;
  }
}
