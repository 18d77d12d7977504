/*
 * Holds the body of a response listing builds under "data"; Jackson fills it through setData, and
 * callers read the list through getData.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * A response that contains a list of Build resources.
 */
@JsonPropertyOrder({
  BuildsResponse.JSON_PROPERTY_DATA
})

public class BuildsResponse {
  public static final String JSON_PROPERTY_DATA = "data";
  private List<Build> data;

   /**
   * Get data
   * @return data
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public List<Build> getData() {
    // Returns the stored list itself; it is null rather than empty when the response had no "data"
    // key.
    return data;
  }


  @JsonProperty(JSON_PROPERTY_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setData(List<Build> data) {
    this.data = data;
  }
}
