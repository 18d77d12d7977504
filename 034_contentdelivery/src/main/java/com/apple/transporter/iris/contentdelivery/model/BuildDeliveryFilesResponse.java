/*
 * Holds the body of a response listing build delivery files under "data"; Jackson fills it through
 * setData, and callers read it through getData.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * A response that contains a list of BuildDeliveryFile resources.
 */
@JsonPropertyOrder({
  BuildDeliveryFilesResponse.JSON_PROPERTY_DATA
})

public class BuildDeliveryFilesResponse {
  public static final String JSON_PROPERTY_DATA = "data";
  private List<BuildDeliveryFile> data;

   /**
   * Get data
   * @return data
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public List<BuildDeliveryFile> getData() {
    // Returns the stored list itself, so changes made through it show in this object; it is null
    // rather than empty when no list was set.
    return data;
  }


  @JsonProperty(JSON_PROPERTY_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setData(List<BuildDeliveryFile> data) {
    this.data = data;
  }
}
