/*
 * Holds the body of a response that carries a single build under "data"; Jackson fills it through
 * setData, and callers read it back through getData.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

/**
 * A response that contains a single Build resource.
 */
@JsonPropertyOrder({
  BuildResponse.JSON_PROPERTY_DATA
})

public class BuildResponse {
  public static final String JSON_PROPERTY_DATA = "data";
  private Build data;

   /**
   * Get data
   * @return data
  **/
  @Nullable
  @JsonProperty(JSON_PROPERTY_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Build getData() {
    // Null until setData runs, for example when the response body lacked a "data" key.
    return data;
  }


  @JsonProperty(JSON_PROPERTY_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setData(Build data) {
    this.data = data;
  }
}
